/*
 * Page source that accepts only PathModel objects and creates a new FisheyeHistoryPage for each
 * request, without giving the page the object it was created for.
 */
package com.elbelix.fisheye.internal.ui.history;

import com.elbelix.fisheye.internal.ui.connection.model.PathModel;

import org.eclipse.team.ui.history.IHistoryPageSource;
import org.eclipse.ui.part.Page;

public class FisheyeHistoryPageSource implements IHistoryPageSource {

    @Override
    public boolean canShowHistoryFor(Object object) {

        return object instanceof PathModel;
    }

    @Override
    public Page createPage(Object object) {
        return new FisheyeHistoryPage();
    }

}
