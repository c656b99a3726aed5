package com.elbelix.fisheye.service;

import com.elbelix.fisheye.domain.Changeset;
import com.elbelix.fisheye.domain.Changesets;
import com.elbelix.fisheye.domain.PathHistory;
import com.elbelix.fisheye.domain.PathInfo;
import com.elbelix.fisheye.domain.Revision;
import com.elbelix.fisheye.domain.Version;
import com.elbelix.fisheye.domain.query.IQueryMatchListener;
import com.elbelix.fisheye.domain.query.Query;

import java.util.Date;

/**
 * FishEye service interface that provides access to all user-relevant services within fisheye - at least those we have any understanding of.
 */
public interface FisheyeService {

    //
    // Service Methods
    //

    /**
     * Authenticates the user and obtains an authentication token to be included in all future API calls. The authentication token can be
     * invalidated using {@link #logout(String)}.
     *
     * @param username the username to authenticate.
     * @param password the plain-text password to authenticate.
     * @return an authentication token to be included in all future API calls.
     * @throws FisheyeException which might be caused by incorrect authentication credentials.
     */
    public String login(String username, String password) throws FisheyeException;

    /**
     * Invalidates the given authentication token. The authentication token will no longer be valid.
     *
     * @param token the authentication token to be invalidated as previously obtained via {@link #login(String, String)}.
     * @return <code>true</code> if the authentication token was invalidated, <code>false</code> otherwise.
     * @throws FisheyeException which might be caused by an invalid authentication token.
     */
    public boolean logout(String token) throws FisheyeException;


    //
    // Version Handling
    //

    /**
     * Gets the version of the targeted FishEye instance.
     *
     * @return the version of the targeted fisheye instance.
     * @throws FisheyeException which might occur on network IO errors.
     */
    public Version fisheyeVersion() throws FisheyeException;

    /**
     * Gets the version of the Crucible plugin installed on the targeted FishEye instance.
     *
     * @return the version of Crucible installed on the targeted FishEye instance.
     * @throws FisheyeException which might occur on network IO errors.
     */
    public Version crucibleVersion() throws FisheyeException;


    //
    // Repository Handling
    //

    /**
     * Lists the names of all repositories known to the targeted FishEye instance.
     *
     * @param token the authentication token to be included in the request for authentication.
     * @return the names of all repositories known to the targeted FishEye instance.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public String[] listRepositories(String token) throws FisheyeException;

    /**
     * Lists the paths in a repository.
     *
     * @param token  the authentication token to be included in the request for authentication.
     * @param repo   the name of the repository whose paths shall be listed.
     * @param prefix empty or path prefix inside the repository to be listed. To list all paths specify <code>/</code> or <code>""</code>
     * @return the paths in the specified repository.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public PathInfo[] listPaths(String token, String repo, String prefix) throws FisheyeException;


    //
    // Revision Handling
    //

    /**
     * <p/>
     * Retrieves from FishEye a revision reference of the specified file.
     * <p/>
     * If the specified revision and/or path does not exist this will throw an exception.
     *
     * @param token  the authentication token to be included in the request for authentication.
     * @param repo   the name of the repository in which the requested file resides.
     * @param path   the path to the file for the revision of interest.
     * @param rev    a revision number such as '1.1' or '14' (for perforce).
     * @return a {@link com.elbelix.fisheye.domain.Revision} reference object
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public Revision getRevision(String token, String repo, String path, String rev) throws FisheyeException;

    /**
     * Retrieves from FishEye a list of tags of the specified revision.
     * <p/>
     * If no tag for the revision is found this will result in an empty list.
     *
     * @param token  the authentication token to be included in the request for authentication.
     * @param repo   the name of the repository in which the requested file resides.
     * @param path   the path to the file for the revision of interest.
     * @param rev    a revision number such as '1.1' or '14' (for perforce).
     * @return an array of tags for the revision or an empty array if no tags are set for the specified revision.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public String[] listTagsForRevision(String token, String repo, String path, String rev) throws FisheyeException;


    //
    // History Handling
    //

    /**
     * Retrieves the historical information of the specified path in a repository.
     * <p/>
     * The history of a file path such as <code>trunk/settings.properties</code> then contains every revision for that file from its
     * creation through deletion (if the revision marked as deleted was imported into fisheye).
     *
     * @param token  the authentication token to be included in the request for authentication.
     * @param repo   the name of the repository in which the requested file resides.
     * @param path   the path to the file for the history to be retreived.
     * @return the historical information of the requested file path.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public PathHistory listPathHistory(String token, String repo, String path) throws FisheyeException;


    //
    // Changeset  Handling
    //

    /**
     * Retrieves a {@link Changeset} from FishEye by revision identifier.
     *
     * @param token  the authentication token to be included in the request for authentication.
     * @param repo   the name of the repository in which the changeset was made.
     * @param csid   the identifier of the changeset to be resolved.
     * @return the changeset
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public Changeset getChangeset(String token, String repo, String csid) throws FisheyeException;

    /**
     * Lists the changesets that contain the specified path somewhere.
     *
     * @param token     the authentication token to be included in the request for authentication.
     * @param repo      the name of the repository in which the changeset was made.
     * @param path      the path to the file for the history to be retreived.
     * @param fromDate  all changeset retrieved were submitted on, or after this date.
     * @param toDate    all changeset retrieved were submitted before this date.
     * @return the changesets found.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     */
    public Changesets listChangesets(String token, String repo, String path, Date fromDate, Date toDate) throws FisheyeException;


    //
    // Search Handling
    //

    /**
     * Performs a search for source files in Fisheye using the provided Fisheye query.
     *
     * @param token    the authentication token to be included in the request for authentication.
     * @param repo     the name of the repository in which the requested file resides.
     * @param query    the query that is sent to FishEye for execution.
     * @param listener receives the matches of the query.
     * @throws FisheyeException which might occur on network IO errors, on server errors or if the authentication token was invalid.
     * @see Query
     */
    public void query(String token, String repo, Query query, IQueryMatchListener listener) throws FisheyeException;
}
