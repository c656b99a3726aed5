/*
 * Runs FisheyeQuery end to end against a FisheyeStub HTTP server that serves a git repository
 * built before each test. The repository has two commits by one author: the first adds Main.java,
 * the second changes it. Each search is built the way FisheyeSearchPage builds it and run with a
 * NullProgressMonitor. Its matches are then read from the FisheyeSearchResult that was fetched
 * before the run. One test checks both matches field by field and the result label; the other
 * checks that an unknown repository ends in an ERROR status instead of a thrown exception.
 */
package com.elbelix.fisheye.internal.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.domain.query.AuthorRestriction;
import com.elbelix.fisheye.domain.query.Query;
import com.elbelix.fisheye.domain.query.Query.AttributeType;
import com.elbelix.fisheye.domain.query.Query.ReturnValue;
import com.elbelix.fisheye.service.FisheyeServiceFactory;
import com.elbelix.fisheye.stub.FisheyeStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A search as the Search page starts it and the search framework runs it, against the FishEye
 * stand-in serving a repository where alice adds Main.java and then changes it.
 */
public class FisheyeQueryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private FisheyeConnection connection;

    @Before
    public void startStandIn() throws Exception {
        File repo = new File(folder.getRoot(), "repo");
        // The server is given the temporary root, and the searches name the repository repo, which
        // is this folder's name.
        git(repo.getParentFile(), "init", "-q", "repo");
        Files.write(new File(repo, "Main.java").toPath(), "class Main {\n}\n".getBytes(StandardCharsets.UTF_8));
        git(repo, "add", "-A");
        // The author is set per command with -c, so the commit does not depend on the machine's
        // git configuration, and the author restriction in pageQuery matches both commits.
        git(repo, "-c", "user.name=alice", "-c", "user.email=alice@example.com", "commit", "-q", "-m", "Add main");
        // Turning the two lines into three, with the first line changed, gives the second revision
        // 2 added lines (the new first line and the field) and 1 removed line (the old first
        // line).
        Files.write(new File(repo, "Main.java").toPath(), "public class Main {\n  int x;\n}\n".getBytes(StandardCharsets.UTF_8));
        git(repo, "-c", "user.name=alice", "-c", "user.email=alice@example.com", "commit", "-q", "-a", "-m", "Change main");

        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // URL.
        server = new FisheyeStub(folder.getRoot(), "admin", "secret").start(0);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        connection = new FisheyeConnection("local", url, FisheyeServiceFactory.createService(url));
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void searchLeavesItsMatchesInTheResult() throws Exception {
        FisheyeQuery search = new FisheyeQuery(connection, "repo", pageQuery());
        // The result is fetched before run and kept, because the matches are read from this object
        // after the run.
        FisheyeSearchResult result = (FisheyeSearchResult) search.getSearchResult();
        assertTrue(search.run(new NullProgressMonitor()).isOK());

        List<QueryMatch> matches = result.getMatches();
        // There is one match per revision of Main.java, newest first: the change (2 added, 1
        // removed, not new), then the initial add (2 added, new).
        assertEquals(2, matches.size());
        assertEquals("Main.java", matches.get(0).getPath());
        assertEquals(git(new File(folder.getRoot(), "repo"), "rev-parse", "HEAD").trim(), matches.get(0).getRevision());
        assertEquals(2, matches.get(0).getLinesAdded());
        assertEquals(1, matches.get(0).getLinesRemoved());
        assertFalse(matches.get(0).isNew());
        assertEquals(2, matches.get(1).getLinesAdded());
        assertTrue(matches.get(1).isNew());
        // Only the end of the label is checked, so the text before the count can change without
        // breaking the test.
        assertTrue(result.getLabel().endsWith(" - 2 matches"));
    }

    @Test
    public void aFailedSearchEndsWithAnErrorStatus() throws Exception {
        FisheyeQuery search = new FisheyeQuery(connection, "no-such-repo", pageQuery());
        // getSearchResult is called before run, in the same order the first test uses; the failure
        // must come back as an ERROR status from run, not as an exception.
        search.getSearchResult();
        assertEquals(IStatus.ERROR, search.run(new NullProgressMonitor()).getSeverity());
    }

    /** A query as FisheyeSearchPage builds it for the author alice. */
    private static Query pageQuery() {
        Query query = new Query();
        query.addRestriction(new AuthorRestriction("alice"));
        // The return values cover the columns a match is filled from, and grouping by file is set
        // the way the page sets it.
        for (AttributeType attribute : new AttributeType[] { AttributeType.PATH, AttributeType.REVISION, AttributeType.DATE,
                AttributeType.AUTHOR, AttributeType.REVIEWS, AttributeType.LINES_ADDED, AttributeType.LINES_REMOVED, AttributeType.IS_ADDED }) {
            query.addReturnValue(new ReturnValue(attribute));
        }
        query.setGroupBy(Query.GroupByType.FILE);
        return query;
    }

    private static String git(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a failing git command reports what git printed,
        // with stderr merged into it by redirectErrorStream.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
