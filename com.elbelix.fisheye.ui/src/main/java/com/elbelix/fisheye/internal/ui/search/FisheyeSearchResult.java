/*
 * Collects the matches of one FisheyeQuery as the service reports them and tells registered
 * listeners about each one. matchData turns each row of columns and values into a QueryMatch. It
 * then fires a MatchEvent to every listener while holding the listener list's lock, and only after
 * that appends the match to the synchronized match list. The label reports the query's label plus
 * the current match count.
 */
package com.elbelix.fisheye.internal.ui.search;

import com.elbelix.fisheye.domain.RevisionKey;
import com.elbelix.fisheye.domain.query.IQueryMatchListener;
import com.elbelix.fisheye.domain.query.Query.ReturnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class FisheyeSearchResult implements ISearchResult, IQueryMatchListener {

    private final FisheyeQuery query;
    private List<ISearchResultListener> listeners;
    /**
     * The list is synchronized because matches are added from the background query while the UI
     * reads them. getMatches returns this live list, not a copy.
     */
    private List<QueryMatch> matches = Collections.synchronizedList(new ArrayList<QueryMatch>());

    public FisheyeSearchResult(FisheyeQuery query) {
        this.query = query;
        this.listeners = new ArrayList<ISearchResultListener>();
    }

    public void addListener(ISearchResultListener l) {
        synchronized (this.listeners) {
            this.listeners.add(l);
        }
    }

    public void removeListener(ISearchResultListener l) {
        synchronized (this.listeners) {
            this.listeners.remove(l);
        }
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public String getLabel() {
        return query.getLabel() + " - " + matches.size() + " matches";
    }

    public ISearchQuery getQuery() {
        return query;
    }

    public String getTooltip() {
        return getLabel();
    }

    /**
     * @return The matches we found so far.
     */
    public List<QueryMatch> getMatches() {
        return matches;
    }

    /**
     * columns and values are parallel arrays, so values[i] belongs to columns[i]. Any attribute
     * without a case, such as REVIEWS, is skipped. The casts expect the service to supply String,
     * Date, Integer or Boolean to match each attribute.
     */
    public void matchData(ReturnValue[] columns, Object[] values) {
        QueryMatch match = new QueryMatch();
        for (int i = 0; i < columns.length; i++) {
            ReturnValue column = columns[i];
            Object value = values[i];

            switch (column.getAttribute()) {
                case PATH:
                    match.setPath((String) value);
                    break;
                case REVISION:
                    match.setRevision((String) value);
                    break;
                case AUTHOR:
                    match.setAuthor((String) value);
                    break;
                case DATE:
                    match.setDate((Date) value);
                    break;
                case LINES_ADDED:
                    match.setLinesAdded((Integer) value);
                    break;
                case LINES_REMOVED:
                    match.setLinesRemoved((Integer) value);
                    break;
                // The match is new when the revision added the file.
                case IS_ADDED:
                    match.setNew((Boolean) value);
                    break;
            }
        }
        // Listeners are notified before the match is appended, so a listener reading getMatches
        // during the event may not see it yet.
        synchronized (this.listeners) {
            SearchResultEvent event = new MatchEvent(this, match);
            for (ISearchResultListener listener : this.listeners) {
                listener.searchResultChanged(event);
            }
        }

        matches.add(match);
    }

    /**
     * Revision-key callbacks are accepted and ignored; only matchData builds matches.
     */
    public void matchRevisionKey(RevisionKey revisionKey) {
    }


}
