/*
 * Team history page that lists the revisions of one FishEye path in a table with version, date,
 * author and first comment line columns. The input must be a PathModel; inputSet hands it to the
 * table viewer. The viewer's content provider then fetches the path's history from the
 * repository's service whenever it is asked for elements. The viewer is created in createControl,
 * so that must run before inputSet, getControl, setFocus or the column labels are used.
 */
package com.elbelix.fisheye.internal.ui.history;

import com.elbelix.fisheye.domain.PathHistory;
import com.elbelix.fisheye.domain.Revision;
import com.elbelix.fisheye.internal.ui.connection.model.PathModel;
import com.elbelix.fisheye.service.FisheyeException;

import java.text.DateFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.team.ui.history.HistoryPage;
import org.eclipse.ui.statushandlers.StatusManager;

public class FisheyeHistoryPage extends HistoryPage {

    private TableViewer viewer;
    /**
     * Default-locale date and time format shared by every row of the Date column.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance();

    @Override
    public boolean inputSet() {
        // isValidInput accepts only PathModel objects, matching this cast.
        PathModel input = (PathModel) getInput();
        viewer.setInput(input);
        // Returning true reports that the input was accepted.
        return true;
    }

    @Override
    public void createControl(Composite parent) {

        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        // Exposes the selected revision rows, which can be several, through the page site's
        // selection provider.
        getSite().setSelectionProvider(viewer);

        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);

        // setup the content provider
        viewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                // Nothing to do
            }

            @Override
            public void dispose() {
                // Nothing to do
            }

            // Makes one listPathHistory call for the path's absolute path in its repository and
            // shows the returned revisions in that order.
            @Override
            public Object[] getElements(Object inputElement) {

                PathModel path = (PathModel) inputElement;

                // load all revisions
                try {
                    PathHistory pathHistory = path.getRepo().getConnection().getService().listPathHistory(null, path.getRepo().getName(),
                                                                                                          path.getPathInfo().getAbsolutePath());
                    return pathHistory.getRevisions();
                } catch (FisheyeException e) {
                    // On failure the error is shown and logged, and the table is left empty.
                    StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", e.getMessage(), e),
                                                      StatusManager.SHOW | StatusManager.LOG);
                }

                return new Object[0];
            }
        });

        // the version column
        TableViewerColumn version = new TableViewerColumn(viewer, SWT.NONE);
        version.getColumn().setWidth(75);
        version.getColumn().setText("Version");
        // Right-aligned so revision identifiers of different lengths line up at their ends.
        version.getColumn().setAlignment(SWT.RIGHT);
        version.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                Revision revision = (Revision) element;
                return revision.getKey().getRev();
            }
        });

        // the date column
        TableViewerColumn date = new TableViewerColumn(viewer, SWT.NONE);
        date.getColumn().setWidth(100);
        date.getColumn().setText("Date");
        date.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                Revision revision = (Revision) element;
                // Formats each revision date with the shared default-locale format.
                return dateFormat.format(revision.getDate());
            }
        });

        // the author column
        TableViewerColumn author = new TableViewerColumn(viewer, SWT.NONE);
        author.getColumn().setWidth(100);
        author.getColumn().setText("Author");
        author.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                Revision revision = (Revision) element;
                return revision.getAuthor();
            }
        });

        // the comment column
        TableViewerColumn comment = new TableViewerColumn(viewer, SWT.NONE);
        comment.getColumn().setWidth(500);
        comment.getColumn().setText("Comment");
        comment.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                Revision revision = (Revision) element;
                String log = revision.getLog();
                // Only the first line of a multi-line log is shown: "Fix bug\nDetails" gives "Fix
                // bug"; a log without a newline is shown whole.
                if (log.indexOf('\n') != -1) {
                    log = log.substring(0, log.indexOf('\n'));
                }
                return log;
            }
        });

    }

    @Override
    public Control getControl() {
        return viewer.getControl();
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public String getDescription() {
        // Names the path and its repository; path "/src" in repository "main" gives "History of
        // /src (main)".
        PathModel pathModel = (PathModel) getInput();
        return "History of " + pathModel.getPathInfo().getAbsolutePath() + " (" + pathModel.getRepo().getName() + ")";
    }

    @Override
    public String getName() {
        PathModel pathModel = (PathModel) getInput();
        // The page name is the path's absolute path alone, without the repository.
        return pathModel.getPathInfo().getAbsolutePath();
    }

    @Override
    public boolean isValidInput(Object object) {
        return object instanceof PathModel;
    }

    /**
     * No reload happens here; history is only fetched when the content provider is asked for
     * elements.
     */
    @Override
    public void refresh() {
        // Nothing to do
    }

    /**
     * No adapters are offered; every request gets null.
     */
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }
}
