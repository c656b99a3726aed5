/*
 * Builds the search dialog page and turns its inputs into a background Fisheye query. The page is
 * a two-column grid with these controls: a connection combo, a repository combo filled from the
 * chosen connection, a latest-versions checkbox, free-text filters, an order-by-date checkbox and
 * a group-by combo. Selecting a connection resets the repository combo's input. The combo
 * listeners and setVisible keep the container's Search action enabled only while both a connection
 * and a repository are selected. performAction reads the widgets into a Query, adds a fixed set of
 * return columns and starts a FisheyeQuery. createControl must run before performAction,
 * setVisible or canSearch, since all of them read the widget fields.
 */
package com.elbelix.fisheye.internal.ui.search;

import com.elbelix.fisheye.core.Activator;
import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;
import com.elbelix.fisheye.domain.DateConverter;
import com.elbelix.fisheye.domain.query.AuthorInRestriction;
import com.elbelix.fisheye.domain.query.AuthorRestriction;
import com.elbelix.fisheye.domain.query.BranchChangeRestriction;
import com.elbelix.fisheye.domain.query.CommentRestriction;
import com.elbelix.fisheye.domain.query.CommentRestriction.CommentRestrictionType;
import com.elbelix.fisheye.domain.query.ContentMatchesRestriction;
import com.elbelix.fisheye.domain.query.DateRangeRestriction;
import com.elbelix.fisheye.domain.query.LatestOnRestriction;
import com.elbelix.fisheye.domain.query.PathRestriction;
import com.elbelix.fisheye.domain.query.Query;
import com.elbelix.fisheye.domain.query.Query.AttributeType;
import com.elbelix.fisheye.domain.query.Query.GroupByType;
import com.elbelix.fisheye.domain.query.Query.OrderByType;
import com.elbelix.fisheye.domain.query.Query.ReturnValue;
import com.elbelix.fisheye.internal.ui.IHelpContextIds;
import com.elbelix.fisheye.service.FisheyeException;

import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public class FisheyeSearchPage extends DialogPage implements ISearchPage {

    /**
     * Dialog container given through setContainer; it is used only to switch the perform action on
     * and off.
     */
    private ISearchPageContainer container;
    private Button head;
    private Text authors;
    private Text path;
    private Text contents;
    private Text comments;
    private Text branch;
    private Text after;
    private Text before;
    /**
     * Holds FisheyeConnection elements taken from the connection manager, while the repository
     * combo holds plain repository name strings.
     */
    private ComboViewer connection;
    private ComboViewer groupBy;
    private Button orderByDate;
    private ComboViewer repository;

    /**
     * Each filter field with text adds one restriction, and empty fields add nothing. With every
     * field empty and the checkbox clear, the query carries only return values, grouping and
     * ordering. Returns true as soon as the query is scheduled, so service errors show up in the
     * search job's status, not here.
     */
    public boolean performAction() {
        Query query = new Query();

        if (head.getSelection()) {
            query.addRestriction(new LatestOnRestriction());
        }

        // The length test counts whitespace-only text as input, and the text is passed on
        // untrimmed.
        if (contents.getText().length() > 0) {
            query.addRestriction(new ContentMatchesRestriction(contents.getText()));
        }

        if (comments.getText().length() > 0) {
            query.addRestriction(new CommentRestriction(comments.getText(), CommentRestrictionType.MATCHES));
        }

        if (branch.getText().length() > 0) {
            query.addRestriction(new BranchChangeRestriction(branch.getText()));
        }

        if (path.getText().length() > 0) {
            query.addRestriction(new PathRestriction(path.getText(), false));
        }

        // A comma switches to the multi-author form. For example, "ann,bob" gives ["ann","bob"],
        // and "ann, bob" keeps the leading space in " bob" because split does not trim. With
        // "ann," the result is just ["ann"], since String.split drops trailing empty strings.
        if (authors.getText().length() > 0) {
            if (authors.getText().indexOf(',') == -1) {
                query.addRestriction(new AuthorRestriction(authors.getText()));
            }
            else {
                query.addRestriction(new AuthorInRestriction(authors.getText().split(",")));
            }
        }

        // Both fields are converted even when only one holds text, so DateConverter.asDate also
        // receives the empty one.
        if (after.getText().length() > 0 || before.getText().length() > 0) {
            // The locals shadow the widget fields, which is why the widgets are reached through
            // this.before and this.after.
            Date before = DateConverter.asDate(this.before.getText());
            Date after = DateConverter.asDate(this.after.getText());
            query.addRestriction(new DateRangeRestriction(after, true, before, true));
        }

        // The column order does not matter to FisheyeSearchResult.matchData, which dispatches on
        // each column's attribute. REVIEWS has no case there, so its value never reaches a
        // QueryMatch.
        query.addReturnValue(new ReturnValue(AttributeType.PATH));
        query.addReturnValue(new ReturnValue(AttributeType.REVISION));
        query.addReturnValue(new ReturnValue(AttributeType.DATE));
        query.addReturnValue(new ReturnValue(AttributeType.AUTHOR));
        query.addReturnValue(new ReturnValue(AttributeType.REVIEWS));
        query.addReturnValue(new ReturnValue(AttributeType.LINES_ADDED));
        query.addReturnValue(new ReturnValue(AttributeType.LINES_REMOVED));
        query.addReturnValue(new ReturnValue(AttributeType.IS_ADDED));

        // createControl selects FILE and the combo is read-only, so a group-by value is always
        // present here.
        query.setGroupBy((GroupByType) ((IStructuredSelection) groupBy.getSelection()).getFirstElement());
        // When the box is unchecked, no order is set and the query keeps whatever default it has.
        if (orderByDate.getSelection()) {
            query.setOrderBy(OrderByType.DATE);
        }

        // Both casts rely on non-empty selections, which canSearch requires before the action is
        // enabled.
        FisheyeConnection connection = (FisheyeConnection) ((IStructuredSelection) this.connection.getSelection())
                .getFirstElement();
        String repository = (String) ((IStructuredSelection) this.repository.getSelection()).getFirstElement();

        FisheyeQuery fisheyeQuery = new FisheyeQuery(connection, repository, query);
        // From here the search framework owns the query, calling getSearchResult and run on it
        // outside this page.
        NewSearchUI.runQueryInBackground(fisheyeQuery);

        return true;
    }


    public void setContainer(ISearchPageContainer container) {
        this.container = container;
    }

    /**
     * Enablement is recomputed only when the page becomes visible; hiding it changes nothing.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            container.setPerformActionEnabled(canSearch());
        }
    }

    /**
     * A search needs both a chosen connection and a chosen repository; every other filter is
     * optional.
     */
    private boolean canSearch() {
        if (connection.getSelection().isEmpty() || repository.getSelection().isEmpty()) {
            return false;
        }
        
        return true;
    }

    public void createControl(Composite parent) {
        // Checkboxes use the spanning factory to fill both grid columns, and inputs use the
        // grabbing factory to stretch across the second column.
        GridDataFactory spanGridDataFactory = GridDataFactory.swtDefaults().span(2, 1);
        GridDataFactory grabGridDataFactory = GridDataFactory.fillDefaults().grab(true, false);

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Label lblConnection = new Label(container, SWT.NONE);
        lblConnection.setText("Connection:");
        
        // The input is the connection manager, and the content provider lists its connections each
        // time the viewer asks for elements.
        connection = new ComboViewer(container, SWT.READ_ONLY | SWT.BORDER);
        connection.setContentProvider(new IStructuredContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            public Object[] getElements(Object inputElement) {
                IFisheyeConnectionManager manager = (IFisheyeConnectionManager) inputElement;
                return manager.getConnections().toArray();
            }
        });
        connection.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                FisheyeConnection connection = (FisheyeConnection) element;
                return connection.getName();
            }
        });
        connection.setInput(Activator.getDefault().getConnectionManager());
        // Setting the selected connection as the repository input makes the repository content
        // provider fetch that connection's repositories.
        connection.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) connection.getSelection();
                repository.setInput(selection.getFirstElement());
                
                // The qualified form is needed because the local Composite named container shadows
                // the dialog container field inside this method.
                FisheyeSearchPage.this.container.setPerformActionEnabled(canSearch());
            }
        });
        grabGridDataFactory.applyTo(connection.getControl());

        Label lblRepository = new Label(container, SWT.NONE);
        lblRepository.setText("Repository:");
        
        repository = new ComboViewer(container, SWT.READ_ONLY | SWT.BORDER);
        repository.setContentProvider(new IStructuredContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            // The input is the selected connection, and repositories are fetched from its service
            // whenever elements are requested. A service error is shown and gives an empty list,
            // so no repository can be chosen and search stays disabled.
            public Object[] getElements(Object inputElement) {
                FisheyeConnection connection = (FisheyeConnection) inputElement;
                try {
                    return connection.getService().listRepositories(null);
                }
                catch (FisheyeException e) {
                    StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", e.getMessage(), e),
                                                      StatusManager.SHOW | StatusManager.LOG);
                    return new String[0];
                }
            }
        });
        // Elements are repository names, so the label is the element itself.
        repository.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return (String) element;
            }
        });
        repository.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // Choosing or clearing a repository re-evaluates whether a search can run.
                FisheyeSearchPage.this.container.setPerformActionEnabled(canSearch());
            }
        });
        grabGridDataFactory.applyTo(repository.getControl());

        // When checked, performAction adds a LatestOnRestriction.
        head = new Button(container, SWT.CHECK);
        head.setText("Only most recent versions");
        spanGridDataFactory.applyTo(head);

        Label lblAuthors = new Label(container, SWT.NONE);
        lblAuthors.setText("Author(s)");

        // performAction treats commas in this text as separators between several authors.
        authors = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.MULTI);
        grabGridDataFactory.applyTo(authors);

        Label lblPath = new Label(container, SWT.NONE);
        lblPath.setText("Path");

        path = new Text(container, SWT.BORDER);
        grabGridDataFactory.applyTo(path);

        Label lblContents = new Label(container, SWT.NONE);
        lblContents.setText("Contents");

        contents = new Text(container, SWT.BORDER);
        grabGridDataFactory.applyTo(contents);

        Label lblComments = new Label(container, SWT.NONE);
        lblComments.setText("Comments");

        comments = new Text(container, SWT.BORDER);
        grabGridDataFactory.applyTo(comments);

        Label lblBranch = new Label(container, SWT.NONE);
        lblBranch.setText("Branch");

        branch = new Text(container, SWT.SINGLE | SWT.BORDER);
        grabGridDataFactory.applyTo(branch);

        Label lblAfter = new Label(container, SWT.NONE);
        lblAfter.setText("After");

        // Text from this field and the Before field is parsed by DateConverter.asDate in
        // performAction, so the accepted format is whatever that method accepts.
        after = new Text(container, SWT.BORDER);
        grabGridDataFactory.applyTo(after);

        Label lblBefore = new Label(container, SWT.NONE);
        lblBefore.setText("Before");

        before = new Text(container, SWT.BORDER);
        grabGridDataFactory.applyTo(before);

        orderByDate = new Button(container, SWT.CHECK);
        orderByDate.setText("Order by date");
        spanGridDataFactory.applyTo(orderByDate);

        Label lblGroupBy = new Label(container, SWT.NONE);
        lblGroupBy.setText("Group By:");

        // Each entry is shown by the EyeQL keyword of its GroupByType.
        groupBy = new ComboViewer(container, SWT.BORDER | SWT.READ_ONLY);
        groupBy.setLabelProvider(new LabelProvider() {

            @Override
            public String getText(Object element) {
                GroupByType type = (GroupByType) element;
                return type.getEyeQl();
            }
        });
        groupBy.setContentProvider(new IStructuredContentProvider() {
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            public Object[] getElements(Object inputElement) {
                return (GroupByType[]) inputElement;
            }
        });
        // Every enum value is offered, and FILE is preselected so a grouping is always chosen.
        groupBy.setInput(GroupByType.values());
        groupBy.setSelection(new StructuredSelection(GroupByType.FILE));

        grabGridDataFactory.applyTo(groupBy.getControl());

        PlatformUI.getWorkbench().getHelpSystem().setHelp(container, IHelpContextIds.SEARCH_PAGE);

        // Registers the composite as this page's control, so the dialog can display it.
        setControl(container);
    }
}
