/*
 * Answers the plug-in's REST calls over HTTP on loopback from the git repositories under one
 * folder. handle splits the raw query into URL-decoded parameters and passes them, with the path
 * after the REST prefix, to answer. It sends the result inside a response element, or an error
 * element carrying the exception message, as UTF-8 XML with status 200; a null answer gives 404.
 * Login adds a token to a concurrent set, which calls carrying auth are checked against and logout
 * removes from. Repositories are cached by name behind a synchronized lookup and read again
 * whenever their refs differ from those on disk.
 */
package com.elbelix.fisheye.stub;

import com.elbelix.fisheye.stub.GitRepository.Commit;
import com.elbelix.fisheye.stub.GitRepository.Revision;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for a FishEye server, for running and testing the plug-in where no FishEye server can
 * be had. It is not FishEye: it serves only the REST calls of the plug-in's client
 * (<code>&lt;base url&gt;/api/rest/&lt;method&gt;</code>, XML replies), and computes every answer
 * from the git repositories in one folder, each subfolder that is a git repository being one
 * repository named after its folder. It knows one user, holds no reviews and listens on loopback
 * only.
 *
 * <pre>java -jar fisheye-stub-1.0.0.jar REPOSITORIES-FOLDER [PORT [USER PASSWORD]]</pre>
 */
public class FisheyeStub implements HttpHandler {

    static final String VERSION = "1.0.0";
    static final int MAX_RETURN = 1000;
    private static final String PREFIX = "/api/rest/";

    private final File root;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, GitRepository> repositories = new HashMap<String, GitRepository>();

    public FisheyeStub(File root, String user, String password) {
        this.root = root;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 2 && args.length != 4) {
            System.err.println("usage: java -jar fisheye-stub.jar REPOSITORIES-FOLDER [PORT [USER PASSWORD]]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8060;
        String user = args.length > 2 ? args[2] : "fisheye";
        String password = args.length > 2 ? args[3] : "fisheye";
        new FisheyeStub(new File(args[0]), user, password).start(port);
        System.out.println("FishEye stand-in serving " + args[0] + " on http://localhost:" + port + "/");
    }

    /** Starts serving on the loopback port (0 for any free one). */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this);
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            int equals = param.indexOf('=');
            if (equals > 0) {
                params.put(param.substring(0, equals), URLDecoder.decode(param.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        try {
            String answer = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), params);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply = "<response>" + answer + "</response>";
        } catch (IOException | RuntimeException e) {
            reply = element("error", e.getMessage());
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The reply of one REST method, or null for a method the stand-in does not know. A failure is
     * thrown with the message of its error reply.
     */
    String answer(String method, Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A call that carries a token is refused unless login gave it and logout has not ended it.
        if (params.containsKey("auth") && !method.equals("logout") && !tokens.contains(params.get("auth"))) {
            throw new IllegalArgumentException("authentication failed");
        }
        switch (method) {
            case "fisheyeVersion":
            case "crucibleVersion":
                // Both version calls give the fixed VERSION here, whereas a real server reports
                // the release it actually runs.
                return element("string", VERSION);
            case "login":
                if (!user.equals(params.get("username")) || !password.equals(params.get("password"))) {
                    throw new IllegalArgumentException("authentication failed");
                }
                String token = user + ":" + UUID.randomUUID();
                tokens.add(token);
                return element("string", token);
            case "logout":
                return element("boolean", String.valueOf(params.containsKey("auth") && tokens.remove(params.get("auth"))));
            case "listRepositories":
                for (String name : repositoryNames()) {
                    sb.append(element("string", name));
                }
                return sb.toString();
            case "listPaths":
                return listPaths(repository(params), path(params));
            case "getRevision":
                return revision(revision(repository(params), path(params), params.get("rev")));
            case "listTagsForRevision":
                for (String tag : revision(repository(params), path(params), params.get("rev")).commit.tags) {
                    sb.append(element("string", tag));
                }
                return sb.toString();
            case "listPathHistory":
                List<Revision> history = repository(params).histories.get(path(params));
                for (Revision revision : history == null ? Arrays.<Revision>asList() : history) {
                    sb.append(revision(revision));
                }
                return wrap("revisions", sb);
            case "getChangeset":
                return changeset(repository(params), params.get("csid"));
            case "listChangesets":
                return listChangesets(repository(params), path(params), date(params.get("start")), date(params.get("end")));
            case "query":
                return new EyeQl(repository(params), params.get("query")).answer();
            default:
                return null;
        }
    }

    private String listPaths(GitRepository repository, String dir) {
        String prefix = dir.isEmpty() ? "" : dir + "/";
        Set<String> commits = repository.defaultBranchCommits();
        // name -> { is a directory, everything in it is deleted at the head }
        Map<String, boolean[]> entries = new TreeMap<String, boolean[]>();
        for (String path : repository.histories.keySet()) {
            Revision head = path.startsWith(prefix) ? repository.head(path, commits) : null;
            if (head == null) {
                continue;
            }
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String name = slash < 0 ? rest : rest.substring(0, slash);
            boolean deleted = "deleted".equals(head.state);
            boolean[] entry = entries.get(name);
            if (entry == null) {
                entries.put(name, new boolean[] { slash >= 0, deleted });
            } else {
                entry[0] |= slash >= 0;
                entry[1] &= deleted;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, boolean[]> entry : entries.entrySet()) {
            boolean isDir = entry.getValue()[0];
            sb.append("<pathinfo").append(attribute("name", entry.getKey())).append(attribute("isFile", !isDir))
                    .append(attribute("isDir", isDir)).append(attribute("isHeadDeleted", entry.getValue()[1])).append("/>");
        }
        return sb.toString();
    }

    private String changeset(GitRepository repository, String csid) {
        Commit commit = commit(repository, csid);
        StringBuilder revisions = new StringBuilder();
        for (Revision revision : commit.revisions) {
            revisions.append(revisionKey(revision));
        }
        return "<changeset" + attribute("csid", commit.id) + attribute("date", date(commit.date)) + attribute("author", commit.author)
                + attribute("branch", commit.branch) + attribute("sealed", true) + ">" + element("log", commit.message)
                + wrap("revisions", revisions) + "</changeset>";
    }

    private String listChangesets(GitRepository repository, String path, Date start, Date end) {
        StringBuilder csids = new StringBuilder();
        int count = 0;
        for (Commit commit : repository.commits.values()) {
            boolean changed = false;
            for (Revision revision : commit.revisions) {
                changed |= path.isEmpty() || revision.path.equals(path) || revision.path.startsWith(path + "/");
            }
            if (changed && count < MAX_RETURN && (start == null || !commit.date.before(start)) && (end == null || commit.date.before(end))) {
                csids.append(element("csid", commit.id));
                count++;
            }
        }
        return "<changesets" + attribute("maxReturn", MAX_RETURN) + ">" + wrap("csids", csids) + "</changesets>";
    }

    static String revision(Revision revision) {
        Commit commit = revision.commit;
        return "<revision" + attribute("path", revision.path) + attribute("rev", commit.id) + attribute("author", commit.author)
                + attribute("date", date(commit.date)) + attribute("state", revision.state) + attribute("totalLines", revision.totalLines)
                + attribute("linesAdded", revision.linesAdded) + attribute("linesRemoved", revision.linesRemoved)
                + attribute("csid", commit.id) + (revision.ancestor == null ? "" : attribute("ancestor", revision.ancestor.commit.id))
                + ">" + element("log", commit.message) + "</revision>";
    }

    static String revisionKey(Revision revision) {
        return "<revisionkey" + attribute("path", revision.path) + attribute("rev", revision.commit.id) + "/>";
    }

    private Revision revision(GitRepository repository, String path, String rev) {
        List<Revision> history = repository.histories.get(path);
        for (Revision revision : history == null ? Arrays.<Revision>asList() : history) {
            if (revision.commit.id.equals(rev)) {
                return revision;
            }
        }
        throw new IllegalArgumentException("no revision " + rev + " of " + path);
    }

    private Commit commit(GitRepository repository, String csid) {
        Commit commit = repository.commits.get(csid);
        if (commit == null) {
            throw new IllegalArgumentException("no changeset " + csid);
        }
        return commit;
    }

    private String[] repositoryNames() {
        String[] names = root.list((dir, name) -> new File(new File(dir, name), ".git").exists());
        Arrays.sort(names);
        return names;
    }

    /** The repository of the rep parameter, read again from git when its refs have changed. */
    synchronized GitRepository repository(Map<String, String> params) throws IOException {
        String name = params.get("rep");
        if (!Arrays.asList(repositoryNames()).contains(name)) {
            throw new IllegalArgumentException("no repository " + name);
        }
        File dir = new File(root, name);
        GitRepository repository = repositories.get(name);
        if (repository == null || !repository.refs.equals(GitRepository.refs(dir))) {
            repository = new GitRepository(dir);
            repositories.put(name, repository);
        }
        return repository;
    }

    /** The path parameter without its leading and trailing slashes. */
    private static String path(Map<String, String> params) {
        String path = params.get("path") == null ? "" : params.get("path");
        return path.replaceAll("^/+|/+$", "");
    }

    /** Reads a date in the client's DateConverter form, in GMT. */
    static Date date(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    /** Writes a date as the client's handlers read it, in UTC. */
    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String element(String name, Object text) {
        return "<" + name + ">" + escape(String.valueOf(text)) + "</" + name + ">";
    }

    /** Wraps XML in an element. */
    static String wrap(String name, Object xml) {
        return "<" + name + ">" + xml + "</" + name + ">";
    }

    static String attribute(String name, Object value) {
        return " " + name + "=\"" + escape(String.valueOf(value)) + "\"";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c >= ' ' || c == '\n' || c == '\t' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
