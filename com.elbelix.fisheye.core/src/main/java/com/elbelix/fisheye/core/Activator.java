/*
 * Runs the core plugin's lifecycle. On start it builds the connection manager and loads saved
 * connections into it from an XML file in the plugin's state location. On stop it writes them back
 * before clearing the shared instance.
 */
package com.elbelix.fisheye.core;

import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;
import com.elbelix.fisheye.internal.core.connection.FisheyeConnectionManager;
import com.elbelix.fisheye.internal.core.connection.FisheyeConnectionStorage;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

    public static final String PLUGIN_ID = "com.elbelix.fisheye.core";
    /**
     * Shared instance, set only between start and stop and null outside that span.
     */
    private static Activator plugin;
    private FisheyeConnectionManager connectionManager;
    private FisheyeConnectionStorage connectionStorage;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Must be set before load() runs, because storage reports its errors through
        // getDefault().getLog().
        plugin = this;
        connectionManager = new FisheyeConnectionManager();
        connectionStorage = new FisheyeConnectionStorage(connectionManager,
                getStateLocation().toFile());
        connectionStorage.load();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Store runs before plugin is cleared, so that its error logging can still reach
        // getDefault().
        connectionStorage.store();
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public IFisheyeConnectionManager getConnectionManager() {
        return connectionManager;
    }

}
