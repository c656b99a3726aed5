/*
 * Calls each FisheyeService method over HTTP against a FisheyeStub server. The server reads a git
 * repository that is built once for the class: four commits with fixed dates, tags v1 and v2, and
 * a branch named feature. The commit ids are kept in static fields, and labels maps them to c1 to
 * c4 so that query results can be compared as short text. The default time zone is switched away
 * from UTC before the repository is built and restored afterwards, so the exact date checks would
 * expose any conversion done in local time. Failures are checked by their FisheyeException type.
 */
package com.elbelix.fisheye.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbelix.fisheye.domain.Changeset;
import com.elbelix.fisheye.domain.PathInfo;
import com.elbelix.fisheye.domain.Revision;
import com.elbelix.fisheye.domain.RevisionKey;
import com.elbelix.fisheye.domain.query.AuthorRestriction;
import com.elbelix.fisheye.domain.query.DateRangeRestriction;
import com.elbelix.fisheye.domain.query.IQueryMatchListener;
import com.elbelix.fisheye.domain.query.Query;
import com.elbelix.fisheye.domain.query.Query.AttributeType;
import com.elbelix.fisheye.domain.query.Query.ReturnValue;
import com.elbelix.fisheye.stub.FisheyeStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every service call against the FishEye stand-in, serving a small git repository built here: the
 * first commit adds README and src/Main.java, the second (tagged v1) changes Main.java and adds
 * src/util/Util.java, the third (tagged v2) deletes README, and a fourth, on the branch feature,
 * changes Util.java and adds "doc/R&D notes.txt". The client runs in a zone other than UTC.
 */
public class FisheyeServiceTest {

	/**
	 * The rule is class-level because the repository and the server are shared by every test, so
	 * no test may change them.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;
	private static FisheyeService service;
	/**
	 * These are the full commit ids read with rev-parse after each commit; the tests compare
	 * revisions and changeset ids against them.
	 */
	private static String first, second, third, fourth;
	private static Map<String, String> labels = new HashMap<String, String>();
	/**
	 * The zone is captured when the class loads, before the setup changes the default, so the
	 * teardown can restore it.
	 */
	private static TimeZone zone = TimeZone.getDefault();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Set before any git command runs or any date is parsed, so everything in the class runs
		// with a non-UTC default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		File repo = new File(folder.getRoot(), "repo");
		repo.mkdirs();
		// -b main names the first branch, which getChangeset is later expected to report.
		git(repo, null, "init", "-q", "-b", "main");
		write(repo, "README", "read\nme\n");
		write(repo, "src/Main.java", "class Main {\n}\n");
		// commit hands the date to git through GIT_AUTHOR_DATE and GIT_COMMITTER_DATE, so commit
		// times are fixed and the date assertions can be exact.
		first = commit(repo, "2026-01-01T10:00:00Z", "alice", "Initial import\n\nwith details");
		write(repo, "src/Main.java", "public class Main {\n  int x;\n}\n");
		write(repo, "src/util/Util.java", "class Util {}\n");
		second = commit(repo, "2026-02-01T10:00:00Z", "bob", "Add util");
		// A lightweight tag on the second commit; listTagsForRevision and the TAGS column are
		// expected to report v1 for revisions in this commit.
		git(repo, null, "tag", "v1");
		new File(repo, "README").delete();
		third = commit(repo, "2026-03-01T10:00:00Z", "alice", "Remove readme");
		// -a makes v2 an annotated tag, unlike v1.
		git(repo, null, "tag", "-a", "v2", "-m", "second release");
		git(repo, null, "checkout", "-q", "-b", "feature");
		write(repo, "src/util/Util.java", "class Util {\n  // Fixed\n}\n");
		// The file name holds a space and an ampersand, so the path must pass unchanged through
		// the request to the server and back.
		write(repo, "doc/R&D notes.txt", "notes\n");
		fourth = commit(repo, "2026-04-01T10:00:00Z", "carol", "Fix util on feature");
		// Switching back to main leaves the fourth commit only on feature, yet the history and
		// changeset listings below are still expected to include it.
		git(repo, null, "checkout", "-q", "main");

		// The short labels let keys() print each commit as c1 to c4 instead of its full id.
		labels.put(first, "c1");
		labels.put(second, "c2");
		labels.put(third, "c3");
		labels.put(fourth, "c4");

		// Port 0 picks a free port, and the service URL is built from the port actually bound.
		server = new FisheyeStub(folder.getRoot(), "admin", "salt&pepper").start(0);
		service = FisheyeServiceFactory.createService("http://localhost:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
		// Restores the saved zone so later test classes in the same JVM see the original default.
		TimeZone.setDefault(zone);
	}

	@Test
	public void versionsAndRepositories() throws Exception {
		// The server reports the same version for both products; Version.toString joins the parsed
		// parts back together with dots.
		assertEquals("1.0.0", service.fisheyeVersion().toString());
		assertEquals("1.0.0", service.crucibleVersion().toString());
		// Passing null as the token makes the call without logging in, and it still succeeds.
		assertArrayEquals(new String[] { "repo" }, service.listRepositories(null));
	}

	@Test
	public void loginGivesATokenThatLogoutEndsOnce() throws Exception {
		String token = service.login("admin", "salt&pepper");
		assertArrayEquals(new String[] { "repo" }, service.listRepositories(token));
		// The first logout returns true and ends the token; a second logout of the same token
		// returns false, and any later use fails with AUTHENTICATION_FAILED.
		assertTrue(service.logout(token));
		assertFalse(service.logout(token));
		try {
			service.listRepositories(token);
			fail("an ended token was accepted");
		} catch (FisheyeException e) {
			assertEquals(FisheyeException.ExceptionType.AUTHENTICATION_FAILED, e.getType());
		}
		try {
			// A wrong password is reported with the same type as an ended token.
			service.login("admin", "wrong");
			fail("a wrong password was accepted");
		} catch (FisheyeException e) {
			assertEquals(FisheyeException.ExceptionType.AUTHENTICATION_FAILED, e.getType());
		}
	}

	@Test
	public void pathsListTheHeadOfADirectoryWithDeletedFiles() throws Exception {
		PathInfo[] top = service.listPaths(null, "repo", "/");
		// The root listing still shows README, although the third commit deleted it, marked
		// <deleted> by PathInfo.toString; directories end with a slash.
		assertEquals("[README <deleted>, src/]", Arrays.toString(top));
		assertTrue(top[0].isFile());
		// The directory's absolute path is passed back in, and the nested util directory comes
		// back with a leading slash and no trailing one.
		PathInfo[] src = service.listPaths(null, "repo", top[1].getAbsolutePath());
		assertEquals("[Main.java, util/]", Arrays.toString(src));
		assertEquals("/src/util", src[1].getAbsolutePath());
	}

	@Test
	public void revisionHistoryAndTags() throws Exception {
		// The path is requested with a leading slash, but the revision key holds it without one.
		Revision revision = service.getRevision(null, "repo", "/src/Main.java", second);
		assertEquals("src/Main.java", revision.getKey().getPath());
		assertEquals(Revision.State.CHANGED, revision.getState());
		assertEquals("bob", revision.getAuthor());
		assertEquals(date("2026-02-01T10:00:00Z"), revision.getDate());
		// The second commit turned Main.java's two lines into three: 3 in total, 2 added (the
		// changed first line and the field), 1 removed (the old first line).
		assertEquals(3, revision.getTotalLines());
		assertEquals(2, revision.getLinesAdded());
		assertEquals(1, revision.getLinesRemoved());
		assertEquals(second, revision.getChangesetId());
		// The ancestor is the file's previous revision, here from the first commit; the first
		// revision has none, so it is null below.
		assertEquals(first, revision.getAncestor());
		// Logs end with a newline, and the first commit's message keeps its blank line.
		assertEquals("Add util\n", revision.getLog());

		Revision[] history = service.listPathHistory(null, "repo", "/src/Main.java").getRevisions();
		assertEquals(2, history.length);
		// History is newest first: index 0 is the change in the second commit, index 1 the initial
		// add.
		assertEquals(second, history[0].getKey().getRev());
		assertEquals(Revision.State.ADDED, history[1].getState());
		assertNull(history[1].getAncestor());
		assertEquals("Initial import\n\nwith details\n", history[1].getLog());
		// Only the fourth commit touched the notes file, and it is found even though that commit
		// lies only on feature.
		assertEquals(fourth, service.listPathHistory(null, "repo", "/doc/R&D notes.txt").getRevisions()[0].getKey().getRev());

		assertArrayEquals(new String[] { "v1" }, service.listTagsForRevision(null, "repo", "/src/Main.java", second));
		// No tag points at the first commit, so the answer is an empty array, not null.
		assertArrayEquals(new String[0], service.listTagsForRevision(null, "repo", "/src/Main.java", first));
	}

	@Test
	public void changesetAndChangesetsBetweenDates() throws Exception {
		Changeset changeset = service.getChangeset(null, "repo", second);
		assertEquals("bob", changeset.getAuthor());
		// The branch is main because the second commit was made on it.
		assertEquals("main", changeset.getBranch());
		assertEquals(date("2026-02-01T10:00:00Z"), changeset.getDate());
		assertEquals("Add util\n", changeset.getLog());
		List<String> paths = new ArrayList<String>();
		for (RevisionKey key : changeset.getRevisions()) {
			assertEquals(second, key.getRev());
			paths.add(key.getPath());
		}
		// The changeset gives one key per changed file, each at the same revision, in this path
		// order.
		assertEquals(Arrays.asList("src/Main.java", "src/util/Util.java"), paths);

		// Changesets come newest first; limiting the listing to /src drops the third commit, which
		// only deleted README.
		assertArrayEquals(new String[] { fourth, third, second, first }, service.listChangesets(null, "repo", "/", null, null).getChangesetIds());
		assertArrayEquals(new String[] { fourth, second, first }, service.listChangesets(null, "repo", "/src", null, null).getChangesetIds());
		Date february = date("2026-02-01T10:00:00Z");
		// A changeset dated exactly at the bound is kept when the date is the start but dropped
		// when it is the end: the second commit appears here, but only the first commit remains in
		// the next listing.
		assertArrayEquals(new String[] { fourth, third, second }, service.listChangesets(null, "repo", "/", february, null).getChangesetIds());
		assertArrayEquals(new String[] { first }, service.listChangesets(null, "repo", "/", null, february).getChangesetIds());
	}

	@Test
	public void failuresComeBackAsTheirTypes() throws Exception {
		try {
			// An unknown revision is a SERVER_ERROR whose message names the revision and the path
			// without its leading slash.
			service.getRevision(null, "repo", "/src/Main.java", "0000");
			fail("an unknown revision was found");
		} catch (FisheyeException e) {
			assertEquals(FisheyeException.ExceptionType.SERVER_ERROR, e.getType());
			assertEquals("no revision 0000 of src/Main.java", e.getMessage());
		}
		// A path on the same server that offers no API must map to INTERFACE_DISABLED.
		String noApi = "http://localhost:" + server.getAddress().getPort() + "/elsewhere";
		assertType(FisheyeException.ExceptionType.INTERFACE_DISABLED, noApi);
		// Binding port 0 and closing the socket gives a port that was free and now has no
		// listener, so the connection attempt is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertType(FisheyeException.ExceptionType.CONNECT_ERROR, "http://localhost:" + closed.getLocalPort());
		// A host under the reserved invalid top-level domain cannot resolve, and that lookup
		// failure also maps to CONNECT_ERROR.
		assertType(FisheyeException.ExceptionType.CONNECT_ERROR, "http://no-such-host.invalid");
	}

	@Test
	public void queryAnswersRowsOrRevisionKeys() throws Exception {
		Date february = date("2026-02-01T10:00:00Z");
		Query query = new Query();
		query.setFromDirectory("/src");
		query.addRestriction(new AuthorRestriction("bob"));
		query.addRestriction(new DateRangeRestriction(february, true, null, false));
		// With no return values the query answers with revision keys only: the author's two files
		// in the second commit, which falls exactly on the inclusive start bound.
		assertEquals("[src/Main.java@c2, src/util/Util.java@c2]", keys(query));

		// Once return values are added, each match arrives through matchData as one row whose
		// entries follow the order of the return values.
		query.addReturnValue(new ReturnValue(AttributeType.PATH, "file"));
		for (AttributeType attribute : new AttributeType[] { AttributeType.REVISION, AttributeType.DATE, AttributeType.LINES_ADDED,
				AttributeType.LINES_REMOVED, AttributeType.TOTAL_LINES, AttributeType.IS_ADDED, AttributeType.TAGS, AttributeType.COMMENT }) {
			query.addReturnValue(new ReturnValue(attribute));
		}
		final List<Object[]> rows = new ArrayList<Object[]>();
		service.query(null, "repo", query, new IQueryMatchListener() {
			public void matchRevisionKey(RevisionKey revisionKey) {
			}

			public void matchData(ReturnValue[] columns, Object[] data) {
				rows.add(data);
			}
		});
		assertEquals(2, rows.size());
		// Row values are typed: the date equals the commit time as a Date and line counts are
		// Integers. IS_ADDED is false for Main.java, which this commit changed, and true for
		// Util.java, which it added; TAGS gives v1 because that tag points at this commit.
		assertEquals(Arrays.asList("src/Main.java", second, february, 2, 1, 3, false, "v1", "Add util\n"), Arrays.asList(rows.get(0)));
		assertEquals(Arrays.asList("src/util/Util.java", second, february, 1, 0, 1, true, "v1", "Add util\n"), Arrays.asList(rows.get(1)));
	}

	/** The revision keys that the query finds, each as path@commit. */
	private static String keys(Query query) throws FisheyeException {
		final List<String> keys = new ArrayList<String>();
		service.query(null, "repo", query, new IQueryMatchListener() {
			public void matchRevisionKey(RevisionKey revisionKey) {
				// A commit missing from labels would print as null after the @.
				keys.add(revisionKey.getPath() + "@" + labels.get(revisionKey.getRev()));
			}

			public void matchData(ReturnValue[] columns, Object[] data) {
			}
		});
		return keys.toString();
	}

	private static void assertType(FisheyeException.ExceptionType type, String url) {
		try {
			// A new service is made for each URL, and only the failure type is compared, not the
			// message.
			FisheyeServiceFactory.createService(url).listRepositories(null);
			fail("no failure from " + url);
		} catch (FisheyeException e) {
			assertEquals(type, e.getType());
		}
	}

	private static Date date(String text) {
		// Instant.parse reads the text as UTC, so the Date is the same instant whatever the
		// default zone is.
		return Date.from(java.time.Instant.parse(text));
	}

	private static void write(File repo, String path, String text) throws IOException {
		File file = new File(repo, path);
		// Missing parent directories such as src/util are created before the file is written as
		// UTF-8.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String commit(File repo, String date, String author, String message) throws Exception {
		// add -A stages deletions too, which is how the removal of README enters the third commit.
		git(repo, date, "add", "-A");
		git(repo, date, "-c", "user.name=" + author, "-c", "user.email=" + author + "@example.com", "commit", "-q", "-m", message);
		// rev-parse prints the full id followed by a newline, which trim removes.
		return git(repo, null, "rev-parse", "HEAD").trim();
	}

	static String git(File repo, String date, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("git"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(repo).redirectErrorStream(true);
		// Only commits get fixed dates; the other commands pass null and keep the inherited
		// environment.
		if (date != null) {
			builder.environment().put("GIT_AUTHOR_DATE", date);
			builder.environment().put("GIT_COMMITTER_DATE", date);
		}
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code must be 0, and the merged output of git becomes the failure message.
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
