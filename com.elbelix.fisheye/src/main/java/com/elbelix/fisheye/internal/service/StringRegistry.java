/*
 * Keeps one shared instance for each distinct string value, with separate pools for branches,
 * changeset ids, paths, revisions and authors, so parsed objects with equal values share memory.
 * The pools are static and grow for the life of the class with no eviction, while two counters
 * estimate the savings.
 */
package com.elbelix.fisheye.internal.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StringRegistry {
    private static Map<String, String> branchPool = new ConcurrentHashMap<String, String>();
    private static Map<String, String> csidPool = new ConcurrentHashMap<String, String>();
    private static Map<String, String> pathPool = new ConcurrentHashMap<String, String>();
    private static Map<String, String> revPool = new ConcurrentHashMap<String, String>();
    private static Map<String, String> authorPool = new ConcurrentHashMap<String, String>();
    private static int stringsSaved = 0;
    private static int bytesSaved = 0;

    private StringRegistry() {
    }


    public static String internBranch(String branch) {
        return intern(branchPool, branch);
    }

    public static String internChangeSetId(String csid) {
        return intern(csidPool, csid);
    }

    public static String internPath(String path) {
        return intern(pathPool, path);
    }

    public static String internRev(String rev) {
        return intern(revPool, rev);
    }

    public static String internAuthor(String author) {
        return intern(authorPool, author);
    }

    static String intern(Map<String, String> pool, String value) {
        // ConcurrentHashMap rejects null keys, so null passes straight through and nothing is
        // stored.
        if (value == null) return null;

        String internedValue = pool.get(value);

        if (internedValue == null) {
            internedValue = value;
            pool.put(internedValue, internedValue);
        } else if (internedValue != value) {
            ++stringsSaved;
            // This counts only when an equal but separate instance is swapped for the pooled one;
            // for a revision "1.1" it adds 4*11 + 2*3 = 50 bytes.
            bytesSaved += (4 * 11 + 2 * value.length());
        }

        return internedValue;
    }
}
