package com.elbelix.fisheye.internal.ui.connection.model;

import com.elbelix.fisheye.domain.PathInfo;

/**
 * Tree node for one path of a repository. Top-level paths have a null parent.
 */
public class PathModel {

    private final RepositoryModel repo;
    private final PathModel parent;
    private final PathInfo pathInfo;

    public PathModel(RepositoryModel repo, PathModel parent, PathInfo pathInfo) {
        this.repo = repo;
        this.parent = parent;
        this.pathInfo = pathInfo;
    }

    public RepositoryModel getRepo() {
        return repo;
    }

    public PathModel getParent() {
        return parent;
    }

    public PathInfo getPathInfo() {
        return pathInfo;
    }
}
