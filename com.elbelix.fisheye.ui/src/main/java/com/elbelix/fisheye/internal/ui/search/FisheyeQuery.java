/*
 * Wraps a built query, a connection and a repository name as an Eclipse search query that the
 * search framework may rerun and run in the background. getSearchResult lazily creates one result
 * object per query instance. run hands that same field to the connection's service as the receiver
 * of matches, so the result object must exist before run is called. Service failures come back as
 * an error status rather than as a thrown exception.
 */
package com.elbelix.fisheye.internal.ui.search;

import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.domain.query.Query;
import com.elbelix.fisheye.service.FisheyeException;
import com.elbelix.fisheye.service.FisheyeService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class FisheyeQuery implements ISearchQuery {
    private final Query query;
    private final FisheyeConnection connection;
    private FisheyeSearchResult fisheyeSearchResult;
    private final String repository;

    public FisheyeQuery(FisheyeConnection connection, String repository, Query query) {
        this.connection = connection;
        this.repository = repository;
        this.query = query;
    }

    public boolean canRerun() {
        return true;
    }

    public boolean canRunInBackground() {
        return true;
    }

    public String getLabel() {
        // The same text heads the result label, which appends the current match count.
        return connection.getName() + " - " + query.generateEyeQl();
    }

    public ISearchResult getSearchResult() {
        if (fisheyeSearchResult == null) {
            fisheyeSearchResult = new FisheyeSearchResult(this);
        }
        
        return fisheyeSearchResult;
    }

    public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
        FisheyeService service = connection.getService();
        try {
            // The field is passed as it stands, so matches reach whatever result getSearchResult
            // created earlier.
            service.query(null, repository, query, fisheyeSearchResult);
            return Status.OK_STATUS;
        }
        catch (FisheyeException e) {
            return new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", "Error executing query", e);
        }
    }
}
