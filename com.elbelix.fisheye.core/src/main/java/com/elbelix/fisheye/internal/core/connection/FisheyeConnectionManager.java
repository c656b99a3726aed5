/*
 * Holds connections in an in-memory list and passes each add or remove on to the registered
 * listeners. createConnection builds a connection with a service made by FisheyeServiceFactory for
 * its URL, notifies listeners, then appends it. removeConnection drops it first, then notifies. A
 * listener that throws is logged through the Activator and the remaining listeners still run.
 */
package com.elbelix.fisheye.internal.core.connection;

import com.elbelix.fisheye.core.Activator;
import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.core.connection.IConnectionListener;
import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;
import com.elbelix.fisheye.service.FisheyeServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;

public class FisheyeConnectionManager implements IFisheyeConnectionManager {

    private ListenerList listeners = new ListenerList();
    private List<FisheyeConnection> connections = new ArrayList<FisheyeConnection>();

    @Override
    public void addConnectionListener(IConnectionListener listener) {
        synchronized (listeners) {
            // ListenerList by default compares by equality, so adding the same listener twice
            // keeps one entry.
            listeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public FisheyeConnection createConnection(String name, String connectionUrl) {
        FisheyeConnection connection = new FisheyeConnection(name, connectionUrl,
                FisheyeServiceFactory.createService(connectionUrl));
        // getListeners() returns an array snapshot, so a listener may register or unregister
        // during this loop without disturbing it.
        for (Object listener : listeners.getListeners()) {
            try {
                ((IConnectionListener) listener).connectionAdded(connection);
            } catch (Exception e) {
                // Logging happens per listener, so one failing listener produces one entry and
                // does not stop the rest.
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                "Error creating connection", e));
            }
        }
        // The append comes after notification, so during connectionAdded the new connection is not
        // yet in getConnections(). No duplicate-name check is made.
        connections.add(connection);
        return connection;
    }

    public List<FisheyeConnection> getConnections() {
        // Returns a read-only copy: callers cannot change the manager's list, and later adds or
        // removes do not show up in it.
        return Collections.unmodifiableList(new ArrayList<FisheyeConnection>(connections));
    }

    public FisheyeConnection getConnectionByName(String connectionName) {
        if (connectionName == null) {
            throw new IllegalArgumentException("Connection name must be supplied");
        }
        for (FisheyeConnection connection : connections) {
            // Linear scan in insertion order; if two connections share a name, the first created
            // wins.
            if (connectionName.equals(connection.getName())) {
                return connection;
            }
        }
        return null;
    }

    @Override
    public void removeConnection(FisheyeConnection connection) {
        // Removal comes before notification, so listeners already see the connection gone. If it
        // was not in the list, nothing is removed but listeners are still called.
        connections.remove(connection);
        for (Object listener : listeners.getListeners()) {
            try {
                ((IConnectionListener) listener).connectionRemoved(connection);
            } catch (Exception e) {
                Activator.getDefault().getLog()
                        .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                "Error removing connection", e));
            }
        }
    }
}
