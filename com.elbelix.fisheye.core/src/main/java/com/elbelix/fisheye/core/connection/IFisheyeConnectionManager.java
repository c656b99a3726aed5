/*
 * Registry of named Fisheye connections. It creates and removes them, finds them by name, and
 * notifies registered listeners of each addition and removal.
 */
package com.elbelix.fisheye.core.connection;

import java.util.List;

public interface IFisheyeConnectionManager {

    public void addConnectionListener(IConnectionListener listener);

    public void removeConnectionListener(IConnectionListener listener);

    public List<FisheyeConnection> getConnections();

    public FisheyeConnection getConnectionByName(String connectionName);

    public FisheyeConnection createConnection(String connectionName, String connectionUrl);

    public void removeConnection(FisheyeConnection connection);
}
