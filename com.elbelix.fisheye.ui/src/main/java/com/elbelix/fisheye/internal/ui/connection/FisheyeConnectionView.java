/*
 * Shows the FishEye connections as a tree of connection, repository and path nodes, and opens the
 * Team history view when a node is opened. The view keeps its own list of connections, copied from
 * the connection manager. That list is both the viewer input and the parent element passed to the
 * viewer's add and remove calls. A connection listener keeps the list and the tree in step until
 * dispose unregisters it. Children are fetched from a connection's service only when the tree asks
 * for them: repository names for a connection, root paths for a repository, and sub-paths for a
 * directory. A toolbar action runs the create-connection command.
 */
package com.elbelix.fisheye.internal.ui.connection;

import com.elbelix.fisheye.core.Activator;
import com.elbelix.fisheye.core.connection.FisheyeConnection;
import com.elbelix.fisheye.core.connection.IConnectionListener;
import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;
import com.elbelix.fisheye.domain.PathInfo;
import com.elbelix.fisheye.internal.ui.connection.model.PathModel;
import com.elbelix.fisheye.internal.ui.connection.model.RepositoryModel;
import com.elbelix.fisheye.internal.ui.history.FisheyeHistoryPageSource;
import com.elbelix.fisheye.service.FisheyeException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Workbench view; createPartControl must run first, since setFocus, the listener callbacks and the
 * toolbar action all rely on the viewer and list it sets up.
 */
public class FisheyeConnectionView extends ViewPart {

    /**
     * Single-selection tree whose root input is the connections list.
     */
    private TreeViewer viewer;
    /**
     * The view's own copy of the manager's connections; the same list object is the viewer input,
     * so callbacks that change it also pass it to the viewer as the parent.
     */
    private List<FisheyeConnection> connections;
    /**
     * Kept so dispose can unregister exactly the listener that was registered.
     */
    private IConnectionListener connectionListener;

    @Override
    public void createPartControl(Composite parent) {

        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);

        // listen to changes in the connections
        IFisheyeConnectionManager connectionManager = Activator.getDefault().getConnectionManager();
        // Mirrors manager changes: each callback first updates the list, then tells the viewer,
        // using the list as parent because its elements are the top-level nodes.
        connectionListener = new IConnectionListener() {

            @Override
            public void connectionRemoved(FisheyeConnection connection) {
                connections.remove(connection);
                viewer.remove(connections, new Object[] {
                    connection
                });
            }

            @Override
            public void connectionAdded(FisheyeConnection connection) {
                connections.add(connection);
                viewer.add(connections, connection);
            }
        };
        connectionManager.addConnectionListener(connectionListener);

        // A copy, so add and remove calls on this list never change the manager's collection.
        connections = new ArrayList<FisheyeConnection>(connectionManager.getConnections());

        // Opening a node, for example by double-clicking, asks the Team UI to show its history
        // through a FisheyeHistoryPageSource, which accepts only PathModel nodes.
        viewer.addOpenListener(new IOpenListener() {

            @Override
            public void open(OpenEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                Object selectedObject = selection.getFirstElement();
                // An open event with an empty selection is ignored.
                if (selectedObject != null) {
                    TeamUI.showHistoryFor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), selectedObject,
                                          new FisheyeHistoryPageSource());
                }
            }
        });

        // Builds the tree on demand from service calls and keeps no cache, so each getChildren
        // call queries the server again.
        viewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                // Nothing to do
            }

            @Override
            public void dispose() {
                // Nothing to do
            }

            // Top level: the input is the connections list, returned as an array.
            @Override
            public Object[] getElements(Object inputElement) {
                @SuppressWarnings("unchecked")
                List<FisheyeConnection> connections = (List<FisheyeConnection>) inputElement;
                return connections.toArray();
            }

            // Connections and repositories always report children, so they show an expand arrow
            // before anything is loaded; a path has children only when it is a directory, so files
            // appear as leaves.
            @Override
            public boolean hasChildren(Object element) {
                if (element instanceof PathModel) {
                    PathModel path = (PathModel) element;
                    return path.getPathInfo().isDirectory();
                }
                return true;
            }

            // Walks back up the tree: a repository returns its connection and a path returns its
            // stored parent path, which root-level paths are given as null below.
            @Override
            public Object getParent(Object element) {
                if (element instanceof FisheyeConnection) {
                    return null;
                } else if (element instanceof RepositoryModel) {
                    return ((RepositoryModel) element).getConnection();
                } else if (element instanceof PathModel) {
                    return ((PathModel) element).getParent();
                }
                return null;
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // Connection level: one RepositoryModel per name from listRepositories, in the
                // service's order; an empty name array gives an empty array.
                if (parentElement instanceof FisheyeConnection) {
                    FisheyeConnection connection = (FisheyeConnection) parentElement;
                    // load all repositories
                    try {
                        String[] repositoryNames = connection.getService().listRepositories(null);
                        RepositoryModel[] repositories = new RepositoryModel[repositoryNames.length];
                        for (int i = 0; i < repositoryNames.length; i++) {
                            repositories[i] = new RepositoryModel(connection, repositoryNames[i]);
                        }
                        return repositories;
                    } catch (FisheyeException e) {
                        // On a service failure the error is shown to the user and logged, then
                        // control falls through to the final return of null.
                        StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", e.getMessage(), e),
                                                          StatusManager.SHOW | StatusManager.LOG);
                    }
                } else if (parentElement instanceof RepositoryModel) {
                    // Repository level: lists the paths under "/" and wraps each in a PathModel
                    // with a null parent, marking it as a top-level path of this repository.
                    RepositoryModel repo = (RepositoryModel) parentElement;
                    // load all paths
                    try {
                        PathInfo[] pathInfos = repo.getConnection().getService().listPaths(null, repo.getName(), "/");
                        PathModel[] paths = new PathModel[pathInfos.length];
                        for (int i = 0; i < pathInfos.length; i++) {
                            paths[i] = new PathModel(repo, null, pathInfos[i]);
                        }
                        return paths;
                    } catch (FisheyeException e) {
                        StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", e.getMessage(), e),
                                                          StatusManager.SHOW | StatusManager.LOG);
                    }
                } else if (parentElement instanceof PathModel) {
                    // load all paths
                    PathModel path = (PathModel) parentElement;
                    try {
                        // Only directories are queried; for a file the method returns null without
                        // calling the service.
                        if (path.getPathInfo().isDirectory()) {
                            // Lists this directory's absolute path in the same repository; each
                            // child records this path as its parent so getParent can walk back up.
                            PathInfo[] pathInfos = path.getRepo().getConnection().getService().listPaths(null, path.getRepo().getName(),
                                                                                                         path.getPathInfo().getAbsolutePath());
                            PathModel[] paths = new PathModel[pathInfos.length];
                            for (int i = 0; i < pathInfos.length; i++) {
                                paths[i] = new PathModel(path.getRepo(), path, pathInfos[i]);
                            }
                            return paths;
                        }
                    } catch (FisheyeException e) {
                        StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", e.getMessage(), e),
                                                          StatusManager.SHOW | StatusManager.LOG);
                    }
                }
                // Reached for unknown element types, for files, and after any handled service
                // error.
                return null;
            }

        });

        // A connection's label joins its name and URL with " - ", so name "Main" and URL u give
        // "Main - u"; repositories show their name and paths show their path name.
        LabelProvider labelProvider = new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof FisheyeConnection) {
                    FisheyeConnection connection = (FisheyeConnection) element;
                    return connection.getName() + " - " + connection.getConnectionUrl();
                } else if (element instanceof RepositoryModel) {
                    RepositoryModel repo = (RepositoryModel) element;
                    return repo.getName();
                } else if (element instanceof PathModel) {
                    PathModel path = (PathModel) element;
                    return path.getPathInfo().getName();
                }
                // Unknown elements get an empty label.
                return "";
            }
        };
        viewer.setLabelProvider(labelProvider);
        // Set after both providers, so the first fetch of top-level elements goes through them.
        viewer.setInput(connections);

        // Publishes the tree selection to the workbench so other parts can react to the selected
        // node.
        getViewSite().setSelectionProvider(viewer);

        setupActions();
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Unregisters the listener so the manager stops calling back into this view after it is
        // disposed.
        Activator.getDefault().getConnectionManager().removeConnectionListener(connectionListener);
        super.dispose();
    }

    private void setupActions() {
        IActionBars actionBars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = actionBars.getToolBarManager();

        // Does not open the wizard itself; it runs the CreateConnection command through the site's
        // handler service and passes the SWT event along.
        IAction newConnection = new Action("New Connection") {

            @Override
            public void runWithEvent(Event event) {
                try {
                    IHandlerService service = getSite().getService(IHandlerService.class);
                    service.executeCommand("com.elbelix.fisheye.ui.CreateConnection", event);
                } catch (Exception e) {
                    com.elbelix.fisheye.ui.Activator.getDefault().getLog()
                            .log(new Status(IStatus.ERROR, "com.elbelix.fisheye.ui", "Error opening new connection wizard", e));
                }
            }
        };
        toolBarManager.add(newConnection);

    }

}
