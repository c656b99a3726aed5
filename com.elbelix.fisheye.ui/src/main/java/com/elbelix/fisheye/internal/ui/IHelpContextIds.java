/*
 * String constants naming the help contexts for the search page, the search result page and the
 * history view, shared by implementing or referencing this interface.
 */
package com.elbelix.fisheye.internal.ui;

/**
 * Helper file to store context ids.
 */
public interface IHelpContextIds {

    public static final String SEARCH_PAGE = "com.elbelix.fisheye.ui.search_page";
    public static final String SEARCH_RESULT_PAGE = "com.elbelix.fisheye.ui.search_result_page";
    public static final String HISTORY_VIEW = "com.elbelix.fisheye.ui.history_view";

}
