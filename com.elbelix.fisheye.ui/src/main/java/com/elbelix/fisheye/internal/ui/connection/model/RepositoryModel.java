/*
 * Pairs a repository name with the FisheyeConnection it belongs to, so a tree node carries its
 * server context; both values are fixed at construction and never checked.
 */
package com.elbelix.fisheye.internal.ui.connection.model;

import com.elbelix.fisheye.core.connection.FisheyeConnection;

/**
 * Tree node for one repository of a connection.
 */
public class RepositoryModel {

    private final FisheyeConnection connection;
    private final String name;

    public RepositoryModel(FisheyeConnection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public FisheyeConnection getConnection() {
        return connection;
    }

    public String getName() {
        return name;
    }
}
