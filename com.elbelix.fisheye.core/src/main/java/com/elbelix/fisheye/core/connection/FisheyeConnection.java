/*
 * Holds a connection's name, its server URL and the FisheyeService used to call that server, all
 * fixed at construction and only read back through the getters.
 */
package com.elbelix.fisheye.core.connection;

import com.elbelix.fisheye.service.FisheyeService;

/**
 * A named FishEye server and the service that talks to it.
 */
public class FisheyeConnection {

    private final String name;
    private final String connectionUrl;
    private final FisheyeService service;

    /**
     * No argument is checked, so a null name, URL or service is stored as given.
     */
    public FisheyeConnection(String name, String connectionUrl, FisheyeService service) {
        this.name = name;
        this.connectionUrl = connectionUrl;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public FisheyeService getService() {
        return service;
    }
}
