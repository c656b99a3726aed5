/*
 * Parses query text of the form "select revisions" with optional from, where, order by date, group
 * by and return clauses in the constructor, turning each where restriction into a predicate on a
 * revision. answer() then keeps the repository's revisions that pass every predicate and drops
 * those whose file content lacks any "content matches" word. It sorts by commit date when asked,
 * regroups by file, directory or commit, and writes either revision keys or one row per revision.
 * Text it cannot read, or an unknown tag or branch, throws IllegalArgumentException.
 */
package com.elbelix.fisheye.stub;

import com.elbelix.fisheye.stub.GitRepository.Revision;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * An EyeQL query of the forms that the client's query classes write, read and evaluated over the
 * revisions of one repository of the FishEye stand-in.
 *
 * <pre>select revisions [from DIR] [where RESTRICTION (and RESTRICTION)*] [order by date]
 *     [group by file|dir|changeset] [return ATTRIBUTE [as NAME] (, ATTRIBUTE [as NAME])*]</pre>
 *
 * Without an order the revisions come newest first; ordered by date, oldest first. A tag marks the
 * revision of each file that its commit holds; "after" and "before" a tag leave that revision out.
 * "on branch B" is every revision that B holds, "modified", "added" or "deleted on branch B" only
 * those made on B. The stand-in holds no reviews.
 */
class EyeQl {

    private static final List<String> ATTRIBUTES = Arrays.asList("path", "revision", "author", "date", "comment", "csid",
            "isBinary", "totalLines", "linesAdded", "linesRemoved", "isAdded", "isDeleted", "isCopied", "isMoved", "tags",
            "reviews");

    private final GitRepository repository;
    private final String text;
    private int position;
    private final List<Predicate<Revision>> restrictions = new ArrayList<Predicate<Revision>>();
    private final List<String> contentWords = new ArrayList<String>();
    private boolean orderByDate;
    private String groupBy;
    /** The attributes to return, each with its column name. */
    private final Map<String, String> columns = new LinkedHashMap<String, String>();

    EyeQl(GitRepository repository, String text) {
        this.repository = repository;
        this.text = text;
        expect("select");
        expect("revisions");
        if (accept("from")) {
            String dir = word().replaceAll("^/+|/+$", "");
            restrictions.add(r -> dir.isEmpty() || r.path.startsWith(dir + "/"));
        }
        if (accept("where")) {
            do {
                restriction();
            } while (accept("and"));
        }
        if (accept("order")) {
            expect("by");
            expect("date");
            orderByDate = true;
        }
        if (accept("group")) {
            expect("by");
            groupBy = word();
            if (!Arrays.asList("file", "dir", "changeset").contains(groupBy)) {
                throw unreadable();
            }
        }
        if (accept("return")) {
            do {
                String attribute = word();
                if (!ATTRIBUTES.contains(attribute)) {
                    throw unreadable();
                }
                columns.put(attribute, accept("as") ? word() : attribute);
            } while (accept(","));
        }
        if (position < text.length()) {
            throw unreadable();
        }
    }

    private void restriction() {
        if (accept("is")) {
            String state = accept("added") ? "added" : accept("deleted") ? "deleted" : null;
            if (state != null) {
                restrictions.add(r -> r.state.equals(state));
            } else {
                expect("head");
                Set<String> commits = branch(accept("on") ? word() : repository.defaultBranch);
                restrictions.add(r -> repository.head(r.path, commits) == r);
            }
        } else if (accept("reviewed")) {
            restrictions.add(r -> false);
        } else if (accept("after")) {
            expect("tag");
            String tag = tag(word());
            restrictions.add(r -> after(tag, r));
        } else if (accept("before")) {
            expect("tag");
            String tag = tag(word());
            restrictions.add(r -> before(tag, r));
        } else if (accept("between")) {
            expect("tags");
            boolean fromInclusive = opening();
            String from = tag(until(",").trim());
            expect(",");
            String to = tag(until(")]").trim());
            boolean toInclusive = closing();
            restrictions.add(r -> (after(from, r) || fromInclusive && atTag(from, r))
                    && (before(to, r) || toInclusive && atTag(to, r)));
        } else if (accept("author")) {
            if (accept("=")) {
                String author = word();
                restrictions.add(r -> r.commit.author.equals(author));
            } else {
                expect("in");
                expect("(");
                List<String> authors = new ArrayList<String>();
                for (String author : until(")").split(",")) {
                    authors.add(author.trim());
                }
                expect(")");
                restrictions.add(r -> authors.contains(r.commit.author));
            }
        } else if (accept("csid")) {
            expect("=");
            String csid = word();
            restrictions.add(r -> r.commit.id.equals(csid));
        } else if (accept("comment")) {
            if (accept("matches")) {
                String words = quoted().toLowerCase(Locale.ROOT);
                restrictions.add(r -> r.commit.message.toLowerCase(Locale.ROOT).contains(words));
            } else if (accept("=~")) {
                Pattern pattern = Pattern.compile(quoted());
                restrictions.add(r -> pattern.matcher(r.commit.message).find());
            } else {
                expect("=");
                String comment = quoted();
                restrictions.add(r -> r.commit.message.equals(comment));
            }
        } else if (accept("content")) {
            expect("matches");
            contentWords.add(quoted().toLowerCase(Locale.ROOT));
            restrictions.add(r -> !r.state.equals("deleted"));
        } else if (accept("date")) {
            expect("in");
            boolean fromInclusive = opening();
            Date from = date(until(","));
            expect(",");
            Date to = date(until(")]"));
            boolean toInclusive = closing();
            restrictions.add(r -> (from == null || r.commit.date.after(from) || fromInclusive && r.commit.date.equals(from))
                    && (to == null || r.commit.date.before(to) || toInclusive && r.commit.date.equals(to)));
        } else if (accept("path")) {
            boolean not = accept("not");
            expect("like");
            Pattern glob = glob(word());
            restrictions.add(r -> glob.matcher(r.path).matches() != not);
        } else {
            String operation = accept("modified") ? "modified" : accept("added") ? "added" : accept("deleted") ? "deleted" : null;
            expect("on");
            expect("branch");
            String branch = word();
            Set<String> commits = branch(branch);
            restrictions.add(r -> operation == null ? commits.contains(r.commit.id)
                    : branch.equals(r.commit.branch) && (operation.equals("modified") || operation.equals(r.state)));
        }
    }

    /** The reply: a row of the return attributes per matching revision, or else its revision key. */
    String answer() throws IOException {
        List<Revision> matches = new ArrayList<Revision>();
        for (Revision revision : repository.revisions) {
            if (restrictions.stream().allMatch(restriction -> restriction.test(revision))) {
                matches.add(revision);
            }
        }
        if (!contentWords.isEmpty()) {
            Map<String, Revision> byName = new LinkedHashMap<String, Revision>();
            for (Revision revision : matches) {
                byName.put(revision.commit.id + ":" + revision.path, revision);
            }
            Map<String, byte[]> blobs = repository.blobs(byName.keySet());
            matches.clear();
            for (Map.Entry<String, Revision> entry : byName.entrySet()) {
                byte[] blob = blobs.get(entry.getKey());
                String content = blob == null ? "" : new String(blob, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                if (contentWords.stream().allMatch(content::contains)) {
                    matches.add(entry.getValue());
                }
            }
        }
        if (orderByDate) {
            matches.sort((a, b) -> a.commit.date.compareTo(b.commit.date));
        }
        if (groupBy != null) {
            Map<String, List<Revision>> groups = new LinkedHashMap<String, List<Revision>>();
            for (Revision revision : matches) {
                String key = groupBy.equals("file") ? revision.path
                        : groupBy.equals("dir") ? revision.path.replaceAll("[^/]*$", "") : revision.commit.id;
                groups.computeIfAbsent(key, k -> new ArrayList<Revision>()).add(revision);
            }
            matches.clear();
            groups.values().forEach(matches::addAll);
        }
        StringBuilder sb = new StringBuilder();
        for (Revision revision : matches) {
            if (columns.isEmpty()) {
                sb.append(FisheyeStub.revisionKey(revision));
                continue;
            }
            sb.append("<row>");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                sb.append(FisheyeStub.element(column.getValue(), value(column.getKey(), revision)));
            }
            sb.append("</row>");
        }
        return sb.toString();
    }

    private Object value(String attribute, Revision r) {
        switch (attribute) {
            case "path": return r.path;
            case "revision": case "csid": return r.commit.id;
            case "author": return r.commit.author;
            case "date": return FisheyeStub.date(r.commit.date);
            case "comment": return r.commit.message;
            case "isBinary": return r.binary;
            case "totalLines": return r.totalLines;
            case "linesAdded": return r.linesAdded;
            case "linesRemoved": return r.linesRemoved;
            case "isAdded": return r.state.equals("added");
            case "isDeleted": return r.state.equals("deleted");
            case "tags": return String.join(", ", r.commit.tags);
            case "reviews": return "";
            default: return false; // isCopied, isMoved: git records neither
        }
    }

    /** Whether the revision is the one of its file that the tagged commit holds. */
    private boolean atTag(String tagCommit, Revision r) {
        return repository.head(r.path, repository.reachable(tagCommit)) == r;
    }

    private boolean after(String tagCommit, Revision r) {
        return !r.commit.id.equals(tagCommit) && repository.reachable(r.commit.id).contains(tagCommit);
    }

    private boolean before(String tagCommit, Revision r) {
        return repository.reachable(tagCommit).contains(r.commit.id) && !atTag(tagCommit, r);
    }

    private String tag(String name) {
        String commit = repository.tags.get(name);
        if (commit == null) {
            throw new IllegalArgumentException("no tag " + name);
        }
        return commit;
    }

    private Set<String> branch(String name) {
        String tip = repository.branches.get(name);
        if (tip == null) {
            throw new IllegalArgumentException("no branch " + name);
        }
        return repository.reachable(tip);
    }

    /** An ant-style glob: "**" crosses directories, "*" and "?" do not. */
    static Pattern glob(String glob) {
        String g = glob.replaceAll("^/+", "") + (glob.endsWith("/") ? "**" : "");
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < g.length(); i++) {
            if (g.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (g.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (g.charAt(i) == '*' || g.charAt(i) == '?') {
                regex.append(g.charAt(i) == '*' ? "[^/]*" : "[^/]");
            } else {
                regex.append(Pattern.quote(g.substring(i, i + 1)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /** Reads a bound in the client's DateConverter form, or "null" for an open end. */
    private Date date(String bound) {
        return bound.trim().equals("null") ? null : FisheyeStub.date(bound.trim());
    }

    private boolean opening() {
        if (accept("[")) {
            return true;
        }
        expect("(");
        return false;
    }

    private boolean closing() {
        if (accept("]")) {
            return true;
        }
        expect(")");
        return false;
    }

    /** Takes the keyword if it comes next, as a whole word. */
    private boolean accept(String keyword) {
        skipSpace();
        int end = position + keyword.length();
        if (!text.startsWith(keyword, position) || Character.isLetterOrDigit(keyword.charAt(keyword.length() - 1))
                && end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            return false;
        }
        position = end;
        return true;
    }

    private void skipSpace() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw unreadable();
        }
    }

    /** The next word: everything up to white space, a comma or a closing bracket. */
    private String word() {
        skipSpace();
        String word = until(" \t\n,)]");
        if (word.isEmpty()) {
            throw unreadable();
        }
        return word;
    }

    private String quoted() {
        expect("\"");
        String quoted = until("\"");
        expect("\"");
        return quoted;
    }

    private String until(String stops) {
        int start = position;
        while (position < text.length() && stops.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        return text.substring(start, position);
    }

    private IllegalArgumentException unreadable() {
        return new IllegalArgumentException("cannot read the query at: " + text.substring(Math.min(position, text.length())));
    }
}
