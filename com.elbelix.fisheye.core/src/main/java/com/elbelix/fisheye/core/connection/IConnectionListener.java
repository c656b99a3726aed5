/*
 * Callback told when the manager creates or removes a connection.
 */
package com.elbelix.fisheye.core.connection;

public interface IConnectionListener {
    void connectionAdded(FisheyeConnection connection);

    void connectionRemoved(FisheyeConnection connection);
}
