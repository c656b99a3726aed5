/*
 * Mutable holder for one revision found by a search, filled field by field through setters after
 * the row is read and then read back through the getters.
 */
package com.elbelix.fisheye.internal.ui.search;

import java.util.Date;

/**
 * One revision found by a search.
 */
public class QueryMatch {

    /**
     * Path and revision stay null until they are set; nothing here checks that they were set.
     */
    private String path;
    private String revision;
    private String author;
    private Date date;
    /**
     * The line counts default to zero when never set, the same as a revision that added or removed
     * nothing.
     */
    private int linesAdded;
    private int linesRemoved;
    /**
     * In FisheyeQueryTest the match for the revision that created Main.java has this set, and the
     * match for the later change does not.
     */
    private boolean isNew;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public void setLinesAdded(int linesAdded) {
        this.linesAdded = linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public void setLinesRemoved(int linesRemoved) {
        this.linesRemoved = linesRemoved;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
