/*
 * Shows a FisheyeSearchResult as a flat tree with one line per match. setInput moves the result
 * listener from the previous result to the new one and sets the viewer input. After that, each
 * MatchEvent is posted to the UI thread, where the match is added to the viewer unless it is
 * already shown, and the view's label is refreshed. createControl must run before setInput, and
 * setViewPart before the first event, because the listener uses both the viewer and the part.
 */
package com.elbelix.fisheye.internal.ui.search;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.part.Page;

public class FisheyeSearchResultPage extends Page implements ISearchResultPage {
    private String id;
    private FisheyeSearchResult searchResult;
    private ISearchResultViewPart part;
    private TreeViewer resultsViewer;
    private ISearchResultListener searchListener;


    public FisheyeSearchResultPage() {
    }


    public void createControl(Composite parent) {

        resultsViewer = new TreeViewer(parent, SWT.NONE);
        // For example, path a/B.java at revision 1.4 with 10 added and 3 removed lines, not new,
        // shows as "a/B.java 1.4 (+10 -3)". A new file at 1.1 with 25 added lines shows as
        // "a/B.java 1.1 (+25) new", since the removed count is omitted for new files.
        resultsViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                QueryMatch match = (QueryMatch) element;
                StringBuilder sb = new StringBuilder();
                sb.append(match.getPath());
                sb.append(" ");
                sb.append(match.getRevision());
                sb.append(" ");
                sb.append("(");
                sb.append("+");
                sb.append(match.getLinesAdded());
                if (!match.isNew()) {
                    sb.append(" -");
                    sb.append(match.getLinesRemoved());
                }
                sb.append(")");
                if (match.isNew()) {
                    sb.append(" new");
                }
                return sb.toString();
            }
        });

        // The content is flat: the top-level elements are the result's matches, and hasChildren is
        // always false, so no element is expanded.
        resultsViewer.setContentProvider(new ITreeContentProvider() {

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            public void dispose() {
            }

            public Object[] getElements(Object inputElement) {
                FisheyeSearchResult results = (FisheyeSearchResult) inputElement;

                // toArray on the synchronized list copies it under the list's lock, so the viewer
                // gets a stable snapshot while matches keep arriving.
                return results.getMatches().toArray();
            }

            public boolean hasChildren(Object element) {
                return false;
            }

            public Object getParent(Object element) {
                return null;
            }

            public Object[] getChildren(Object parentElement) {
                return null;
            }
        });
    }

    public Control getControl() {
        return resultsViewer.getControl();
    }

    public void setFocus() {
        resultsViewer.getControl().setFocus();
    }

    public String getID() {
        return id;
    }

    public String getLabel() {
        return searchResult.getLabel();
    }

    /**
     * No viewer state is kept, so switching between results always starts from a fresh view of the
     * matches.
     */
    public Object getUIState() {
        return null;
    }

    public void restoreState(IMemento memento) {
    }

    public void saveState(IMemento memento) {
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setInput(ISearchResult search, Object uiState) {
        // Detaching the old listener stops a previous result from pushing its matches into this
        // viewer.
        if (this.searchResult != null && this.searchListener != null) {
            this.searchResult.removeListener(this.searchListener);
            this.searchListener = null;
        }

        // A null search clears the field and skips the rest, leaving the viewer's input as it was.
        this.searchResult = (FisheyeSearchResult) search;

        if (this.searchResult != null) {
            this.searchListener = new ISearchResultListener() {

                public void searchResultChanged(final SearchResultEvent e) {
                    // matchData runs on the background query thread, and SWT widgets may only be
                    // touched on the display thread, hence asyncExec.
                    getControl().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            MatchEvent event = (MatchEvent) e;
                            // Only the new match is appended under the input, instead of
                            // refreshing the whole viewer, unless setInput already showed it.
                            if (resultsViewer.testFindItem(event.getMatch()) == null) {
                                resultsViewer.add(searchResult, event.getMatch());
                            }
                            // Refreshes the view's title so the match count in the result label
                            // stays current.
                            part.updateLabel();
                        }
                    });
                }
            };
            this.searchResult.addListener(this.searchListener);

            resultsViewer.setInput(this.searchResult);
        }
    }

    public void setViewPart(ISearchResultViewPart part) {
        this.part = part;
    }
}
