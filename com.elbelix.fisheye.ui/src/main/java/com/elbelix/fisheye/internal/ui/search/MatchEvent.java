/*
 * Search result event that carries the single QueryMatch just produced, so a listener can add that
 * one match instead of rereading every match.
 */
package com.elbelix.fisheye.internal.ui.search;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

public class MatchEvent extends SearchResultEvent {

    private static final long serialVersionUID = 1L;
    private QueryMatch match;

    MatchEvent(ISearchResult result, QueryMatch match) {
        super(result);
        this.match = match;
    }

    public QueryMatch getMatch() {
        return match;
    }

}
