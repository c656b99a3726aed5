package com.elbelix.fisheye.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One git repository as the FishEye stand-in sees it, read with the git command: its commits
 * (changesets), the file revisions they make (one per file a commit changes), its branches and its
 * tags. Merge commits make no revisions.
 */
class GitRepository {

    static final class Commit {
        final String id;
        final List<String> parents;
        final String author;
        final Date date;
        final String message;
        final List<Revision> revisions = new ArrayList<Revision>();
        final List<String> tags = new ArrayList<String>();
        /** The first branch, the default one first, whose history holds the commit. */
        String branch;

        Commit(String id, List<String> parents, String author, Date date, String message) {
            this.id = id;
            this.parents = parents;
            this.author = author;
            this.date = date;
            this.message = message;
        }
    }

    static final class Revision {
        final Commit commit;
        final String path;
        /** added, changed or deleted */
        final String state;
        int linesAdded;
        int linesRemoved;
        int totalLines;
        boolean binary;
        /** The path's previous revision, or null for its first. */
        Revision ancestor;

        Revision(Commit commit, String path, String state) {
            this.commit = commit;
            this.path = path;
            this.state = state;
        }
    }

    /** What the repository is read from: when this changes, the repository is read again. */
    final String refs;
    final String defaultBranch;
    /** Branch names and their tips, the default branch first. */
    final Map<String, String> branches = new LinkedHashMap<String, String>();
    /** Tag names and the commits they point at. */
    final Map<String, String> tags = new TreeMap<String, String>();
    /** Newest first. */
    final Map<String, Commit> commits = new LinkedHashMap<String, Commit>();
    /** Newest first, and in path order within a commit. */
    final List<Revision> revisions = new ArrayList<Revision>();
    /** Each path's revisions, newest first. */
    final Map<String, List<Revision>> histories = new TreeMap<String, List<Revision>>();
    private final File dir;
    private final Map<String, Set<String>> reachable = new HashMap<String, Set<String>>();

    GitRepository(File dir) throws IOException {
        this.dir = dir;
        this.refs = refs(dir);
        String head = null;
        for (String line : refs.split("\n")) {
            String[] ref = line.split(" ");
            if (!ref[0].startsWith("refs/")) {
                head = ref[0];
            } else if (ref[0].startsWith("refs/heads/")) {
                branches.put(ref[0].substring("refs/heads/".length()), ref[1]);
            } else if (ref[0].startsWith("refs/tags/")) {
                tags.put(ref[0].substring("refs/tags/".length()), ref.length > 2 ? ref[2] : ref[1]);
            }
        }
        defaultBranch = branches.containsKey(head) || branches.isEmpty() ? head : branches.keySet().iterator().next();
        String defaultTip = branches.remove(defaultBranch);
        if (defaultTip != null) {
            Map<String, String> others = new LinkedHashMap<String, String>(branches);
            branches.clear();
            branches.put(defaultBranch, defaultTip);
            branches.putAll(others);
        }
        readLog();
        readTotalLines();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            Commit commit = commits.get(tag.getValue());
            if (commit != null) {
                commit.tags.add(tag.getKey());
            }
        }
        for (Map.Entry<String, String> branch : branches.entrySet()) {
            for (String id : reachable(branch.getValue())) {
                if (commits.get(id).branch == null) {
                    commits.get(id).branch = branch.getKey();
                }
            }
        }
    }

    /** The refs, one line each, and the name of the branch that HEAD names. */
    static String refs(File dir) throws IOException {
        return git(dir, "for-each-ref", "--format=%(refname) %(objectname) %(*objectname)", "refs/heads", "refs/tags")
                + git(dir, "symbolic-ref", "--short", "HEAD");
    }

    private void readLog() throws IOException {
        String log = git(dir, "-c", "core.quotePath=false", "log", "--all", "--no-renames", "--raw", "--numstat",
                "--format=%x1e%H%x1f%P%x1f%an%x1f%ct%x1f%B%x1f");
        for (String record : log.split("\u001e")) {
            String[] fields = record.split("\u001f", -1);
            if (fields.length < 6) {
                continue;
            }
            List<String> parents = fields[1].isEmpty() ? new ArrayList<String>() : Arrays.asList(fields[1].split(" "));
            Commit commit = new Commit(fields[0], parents, fields[2], new Date(Long.parseLong(fields[3]) * 1000), fields[4]);
            Map<String, Revision> byPath = new TreeMap<String, Revision>();
            for (String line : fields[5].split("\n")) {
                int tab = line.indexOf('\t');
                if (tab < 0) {
                    continue;
                }
                if (line.startsWith(":")) {
                    char status = line.charAt(tab - 1);
                    String path = line.substring(tab + 1);
                    byPath.put(path, new Revision(commit, path, status == 'A' ? "added" : status == 'D' ? "deleted" : "changed"));
                } else {
                    String[] numbers = line.split("\t", 3);
                    Revision revision = byPath.get(numbers[2]);
                    revision.binary = "-".equals(numbers[0]);
                    if (!revision.binary) {
                        revision.linesAdded = Integer.parseInt(numbers[0]);
                        revision.linesRemoved = Integer.parseInt(numbers[1]);
                    }
                }
            }
            commit.revisions.addAll(byPath.values());
            commits.put(commit.id, commit);
            for (Revision revision : commit.revisions) {
                revisions.add(revision);
                List<Revision> history = histories.get(revision.path);
                if (history == null) {
                    history = new ArrayList<Revision>();
                    histories.put(revision.path, history);
                } else {
                    history.get(history.size() - 1).ancestor = revision;
                }
                history.add(revision);
            }
        }
    }

    private void readTotalLines() throws IOException {
        Map<String, Revision> present = new LinkedHashMap<String, Revision>();
        for (Revision revision : revisions) {
            if (!revision.binary && !"deleted".equals(revision.state)) {
                present.put(revision.commit.id + ":" + revision.path, revision);
            }
        }
        for (Map.Entry<String, byte[]> blob : blobs(present.keySet()).entrySet()) {
            byte[] data = blob.getValue();
            int lines = data.length > 0 && data[data.length - 1] != '\n' ? 1 : 0;
            for (byte b : data) {
                if (b == '\n') {
                    lines++;
                }
            }
            present.get(blob.getKey()).totalLines = lines;
        }
    }

    /**
     * The contents of the named blobs ("commit:path"), read with one git cat-file; names that are
     * missing are left out.
     */
    Map<String, byte[]> blobs(Collection<String> names) throws IOException {
        Map<String, byte[]> blobs = new HashMap<String, byte[]>();
        if (names.isEmpty()) {
            return blobs;
        }
        File input = File.createTempFile("fisheye-stub", ".txt");
        try {
            Files.write(input.toPath(), (String.join("\n", names) + "\n").getBytes(StandardCharsets.UTF_8));
            Process process = new ProcessBuilder("git", "cat-file", "--batch").directory(dir).redirectInput(input)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            DataInputStream in = new DataInputStream(new BufferedInputStream(process.getInputStream()));
            for (String name : names) {
                String header = readLine(in);
                if (header.endsWith(" missing") || header.endsWith(" ambiguous")) {
                    continue;
                }
                byte[] data = new byte[Integer.parseInt(header.substring(header.lastIndexOf(' ') + 1))];
                in.readFully(data);
                in.read();
                blobs.put(name, data);
            }
            in.close();
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            input.delete();
        }
        return blobs;
    }

    /** The ids of the commit and of all its ancestors. */
    Set<String> reachable(String tip) {
        Set<String> reached = reachable.get(tip);
        if (reached == null) {
            reached = new HashSet<String>();
            List<String> toVisit = new ArrayList<String>();
            toVisit.add(tip);
            while (!toVisit.isEmpty()) {
                String id = toVisit.remove(toVisit.size() - 1);
                Commit commit = commits.get(id);
                if (commit != null && reached.add(id)) {
                    toVisit.addAll(commit.parents);
                }
            }
            reachable.put(tip, reached);
        }
        return reached;
    }

    /** The newest revision of the path among the given commits, or null. */
    Revision head(String path, Set<String> commitIds) {
        List<Revision> history = histories.get(path);
        if (history != null) {
            for (Revision revision : history) {
                if (commitIds.contains(revision.commit.id)) {
                    return revision;
                }
            }
        }
        return null;
    }

    /** The commits of the default branch. */
    Set<String> defaultBranchCommits() {
        String tip = branches.get(defaultBranch);
        return tip == null ? new HashSet<String>() : reachable(tip);
    }

    static String git(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("git " + args[0] + " failed in " + dir);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("git cat-file ended early");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
