/*
 * Saves the manager's connections to connections.xml in a given directory and restores them. load
 * turns each connection element's name attribute and text into a createConnection call, so
 * listeners fire for every restored connection. store rewrites the whole file from
 * getConnections(), as a connections root with one connection child per entry. Both create the
 * file when it is missing and log any failure through the Activator instead of throwing.
 */
package com.elbelix.fisheye.internal.core.connection;

import com.elbelix.fisheye.core.Activator;
import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FisheyeConnectionStorage {

    private final IFisheyeConnectionManager manager;
    private final File stateFile;

    public FisheyeConnectionStorage(IFisheyeConnectionManager manager, File stateLocation) {
        this.manager = manager;
        // The file name is fixed, so each state directory holds one connection file.
        stateFile = new File(stateLocation, "connections.xml");
    }

    public void load() {
        try {
            if (!stateFile.exists()) {
                // createNewFile returns false only if the file already exists. Here that means it
                // appeared after the exists() check, and loading is skipped, leaving the manager
                // empty.
                if (!stateFile.createNewFile()) {
                    Activator
                            .getDefault()
                            .getLog()
                            .log(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                    "Unable to create connection state file"));
                    return;
                }
            }
            // A state file that was only just created is empty: there is nothing to load yet.
            if (stateFile.length() == 0) {
                return;
            }
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The state file never carries a DTD; refusing one keeps external entities out
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(stateFile);
            Element rootElement = document.getDocumentElement();
            NodeList connections = rootElement.getElementsByTagName("connection");
            for (int i = 0; i < connections.getLength(); i++) {
                Element connection = (Element) connections.item(i);
                String connectionName = connection.getAttribute("name");
                // Text content is taken as is, with any surrounding whitespace kept in the URL.
                String connectionUrl = connection.getTextContent();
                // If any step throws, the loop stops and the connections created so far stay in
                // the manager.
                manager.createConnection(connectionName, connectionUrl);
            }
        } catch (Exception e) {
            Activator
                    .getDefault()
                    .getLog()
                    .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            "Error loading connections", e));
        }
    }

    public void store() {
        try {
            if (!stateFile.exists()) {
                // As in load, a false result means the file showed up in between, and nothing is
                // written.
                if (!stateFile.createNewFile()) {
                    Activator
                            .getDefault()
                            .getLog()
                            .log(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                                    "Unable to create connection state file"));
                    return;
                }
            }
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Node connectionsNode = document.appendChild(document.createElement("connections"));
            // A copy of the list, so the loop is not affected by later changes through the
            // manager.
            List<FisheyeConnection> connections = manager.getConnections();
            for (FisheyeConnection connection : connections) {
                Element connectionElement = (Element) connectionsNode.appendChild(document
                        .createElement("connection"));
                connectionElement.setAttribute("name", connection.getName());
                // The DOM escapes special characters in the name and URL when serialized, so load
                // reads back the same strings.
                connectionElement.setTextContent(connection.getConnectionUrl());
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Writing to the File replaces its previous contents completely, so connections
            // removed since the last store disappear from disk.
            transformer.transform(new DOMSource(document), new StreamResult(stateFile));
        } catch (Exception e) {
            Activator
                    .getDefault()
                    .getLog()
                    .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            "Error saving connections", e));
        }
    }
}
