/*
 * Tests FisheyeConnectionManager and FisheyeConnectionStorage through a listener that records each
 * add and remove event as text in the events list. One test checks that created connections keep
 * their creation order and that events reach the listener only while it is registered. Another
 * checks that lookup by name returns the first of two connections with the same name and rejects
 * null. The third writes connections with one storage and loads them into a fresh manager, where
 * each loaded connection is announced to listeners.
 */
package com.elbelix.fisheye.internal.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.core.connection.IConnectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FisheyeConnectionManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list;
     * entries read like "added one".
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Events are recorded by connection name, so the assertions compare plain strings rather than
     * connection objects.
     */
    private final IConnectionListener listener = new IConnectionListener() {
        public void connectionAdded(FisheyeConnection connection) {
            events.add("added " + connection.getName());
        }

        public void connectionRemoved(FisheyeConnection connection) {
            events.add("removed " + connection.getName());
        }
    };

    @Test
    public void createFindAndRemoveAreToldToListeners() {
        FisheyeConnectionManager manager = new FisheyeConnectionManager();
        manager.addConnectionListener(listener);

        FisheyeConnection one = manager.createConnection("one", "http://localhost:1/");
        FisheyeConnection two = manager.createConnection("two", "http://localhost:2/");
        assertEquals(Arrays.asList(one, two), manager.getConnections());
        assertSame(two, manager.getConnectionByName("two"));
        assertNull(manager.getConnectionByName("three"));

        manager.removeConnection(one);
        assertEquals(Arrays.asList(two), manager.getConnections());

        // Once the listener is removed, four is still created but raises no event, which is why
        // the expected list ends at "removed one".
        manager.removeConnectionListener(listener);
        manager.createConnection("four", "http://localhost:4/");
        assertEquals(Arrays.asList("added one", "added two", "removed one"), events);
    }

    @Test
    public void lookupByNameTakesTheEarliestAndRefusesNull() {
        FisheyeConnectionManager manager = new FisheyeConnectionManager();
        FisheyeConnection first = manager.createConnection("same", "http://localhost:1/");
        manager.createConnection("same", "http://localhost:2/");
        assertSame(first, manager.getConnectionByName("same"));
        // If the call returns normally, control falls out of the try and reaches the
        // AssertionError, so only an IllegalArgumentException lets the test pass.
        try {
            manager.getConnectionByName(null);
        } catch (IllegalArgumentException e) {
            return;
        }
        throw new AssertionError("a null name was accepted");
    }

    @Test
    public void storedConnectionsLoadIntoAFreshManager() throws Exception {
        File stateLocation = folder.newFolder();
        FisheyeConnectionManager manager = new FisheyeConnectionManager();
        // The first start finds no state file: nothing to load, and no error.
        new FisheyeConnectionStorage(manager, stateLocation).load();
        assertEquals(0, manager.getConnections().size());
        manager.createConnection("local", "http://localhost:8060/");
        // The name holds <, & and > and the URL holds a query string with &, so the round trip
        // checks that such characters come back unchanged.
        manager.createConnection("other <&>", "http://example.invalid/fisheye?a=1&b=2");
        new FisheyeConnectionStorage(manager, stateLocation).store();

        FisheyeConnectionManager loaded = new FisheyeConnectionManager();
        // The listener is added before load, so the events show that loading creates each stored
        // connection through the manager, in stored order.
        loaded.addConnectionListener(listener);
        new FisheyeConnectionStorage(loaded, stateLocation).load();

        assertEquals(2, loaded.getConnections().size());
        assertEquals("http://localhost:8060/", loaded.getConnectionByName("local").getConnectionUrl());
        assertEquals("http://example.invalid/fisheye?a=1&b=2", loaded.getConnectionByName("other <&>").getConnectionUrl());
        assertEquals(Arrays.asList("added local", "added other <&>"), events);
    }
}
