/*
 * Builds and runs the per-project tool window that shows tracker artifact collections as a tree or
 * a flat table, and connects the IDE to an external tracker through a connector. projectOpened
 * wires the listeners, starts the connector, builds the DualView over the root node and registers
 * the tool window. Every subscription made there adds a Detach to myProjectLifespan, so
 * projectClosed undoes them all with one detach call. updateTitle reacts to connection-status and
 * settings changes: it swaps the outer panel between an HTML cover page and the working panel and
 * sets the window title. Selection queries read whichever view mode is active, and expanded
 * collection paths are tracked, persisted by readExternal and writeExternal, and re-applied by
 * projectOpened.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.ValueEvent;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.alpha.AlphaConnector;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.CollectionUpdateEvent;
import com.almworks.tracker.eapi.alpha.ConnectorProperty;
import com.almworks.tracker.eapi.alpha.FindArtifactAcceptor;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.MigrationConfig;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.findusages.FindUsagesActionUtil;
import com.almworks.tracklink.findusages.FindUsagesSettings;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.toolwindow.tree.ArtifactCollectionNode;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.toolwindow.tree.DashboardCellWrapper;
import com.almworks.tracklink.toolwindow.tree.DashboardRootNode;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeCellRenderer;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.almworks.tracklink.toolwindow.tree.FilteringTreeNode;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.wizards.WizardStarter;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.dualView.DualView;
import com.intellij.util.Function;
import com.intellij.util.ui.Tree;
import com.intellij.util.ui.treetable.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dashboard is a part of the source code that is responsible for displaying tree control with links.
 */
public class Dashboard implements ProjectComponent, DataProvider, JDOMExternalizable, IssueMonitor, DashboardNodeController {

    /**
     * Names of the persisted XML attributes and elements; readExternal looks values up by these
     * same names, so renaming one means state saved under the old name is no longer found.
     */
    private static final String WAS_CONNECTED_ATTR = "wasConnectedAlready";
    private static final String VIEW_IS_TABLE_ATTR = "ViewIsTable";
    private static final String DASHBOARD_ROOT_ELEM = "DashboardRootNode";
    private static final String EXPANDED_NODES_ELEM = "ExpandedNodes";
    private static final String EXPANDED_NODE_ELEM = "ExpandedNode";
    private static final String ID_ATTR = "id";

    /**
     * Keys for the default find-usages choices, stored on the same element as the dashboard state.
     */
    public static final String CODELINKS_SELECTED_ATTR = "codelinks_default_selection";
    public static final String VCSLINKS_SELECTED_ATTR = "vcslinks_default_selection";
    public static final String OPEN_IN_NEW_TAB_ATTR = "open_in_new_tab";

    /**
     * The same id is used to register the tool window and to unregister it in the lifespan detach,
     * so both calls must see this one value.
     */
    private static final String WINDOW_ID = StringBundle.get("plugin.toolwindow.id");

    /**
     * Collects Detach callbacks for everything set up in projectOpened; projectClosed detaches it,
     * which runs them all.
     */
    private final DetachComposite myProjectLifespan = new DetachComposite();
    private final DashboardRootNode myRootNode;
    private final TrackLinkPlugin myPlugin;
    private final TrackLinkCaches myCaches;
    private final IssueLinkModel myModel;
    /**
     * One connector per dashboard: the constructor registers it with the artifact info cache, and
     * the lifespan detach unregisters and stops it.
     */
    private final TrackerConnector myConnector = new AlphaConnector();
    /**
     * Working panel with the toolbar and the view; it also answers data requests and is the scope
     * of the custom Alt+F7 shortcut.
     */
    private final ProviderPanel myPanel = new ProviderPanel(GuiUtils.createBorderLayout());
    /**
     * Outer component handed to the tool window; updateTitle keeps exactly one child in it, either
     * the cover view or myPanel.
     */
    private final JPanel myWholePanel = new JPanel(new BorderLayout());
    @Nullable
    private Project myProject;
    @Nullable
    private ToolWindow myToolWindow;
    @Nullable
    private FileMapper myFileMapper;
    private DualView myView;
    private DefaultTreeModel myViewModel;
    /**
     * Built in a field initializer, before the constructor assigns myPlugin; the hyperlink
     * listener reads myPlugin only when the link is clicked, by which time it is set.
     */
    private HTMLViewer myCoverView = createHtmlViewer();
    /**
     * True for tree mode, false for flat table mode; readExternal restores it and projectOpened
     * applies it through switchView.
     */
    private boolean myViewIsTree = true;
    /**
     * Tree paths the user expanded: the expansion listener adds and removes them,
     * onBeforeNodeRemoving prunes them, doExpand re-applies them, and writeExternal saves them as
     * collection ids.
     */
    private Set<TreePath> myExpandedPaths = new HashSet<TreePath>(1);
    /**
     * While true, the expansion listener records nothing, so expanding or collapsing leaves
     * myExpandedPaths unchanged.
     */
    private boolean imLocked = false;
    /**
     * Last title computed by updateTitle; initializeToolWindow applies it because updateTitle
     * already ran earlier in projectOpened.
     */
    private String myTitle = null;
    /**
     * Stays true until the first connected status is seen, which triggers the one-time request for
     * default collections; it is persisted inverted as WAS_CONNECTED_ATTR.
     */
    private boolean myNeverConnected = true;

    /**
     * Short name the connector reports to the tracker.
     */
    public static final String CONNECTOR_SHORT_NAME = "IDEA";

    /**
     * Registers the connector with the artifact info cache and sets up API logging before the
     * connector is started in projectOpened.
     */
    public Dashboard(Project project, TrackLinkPlugin plugin, TrackLinkCaches caches) {
        myProject = project;
        myPlugin = plugin;
        myRootNode = new DashboardRootNode(this);
        myCaches = caches;
        myModel = plugin.getModel();

        myCaches.getArtifactInfoCache().registerConnector(myConnector);

        setupApiLog();
    }

    /**
     * The hyperlink listener reacts only to the configure action link in the cover text and opens
     * the plugin configuration dialog anchored at the cover view.
     */
    private HTMLViewer createHtmlViewer() {
        HTMLViewer viewer = new HTMLViewer();
        viewer.setAutoStyleEnabled(true);
        viewer.setOpaque(false);
        viewer.setBorder(new EmptyBorder(5, 5, 5, 5));
        viewer.addHyperlinkListener("http://tracklink.almworks.com/actions/configure", new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                myPlugin.showConfigurationDialog(myCoverView);
            }
        });
        return viewer;
    }

    /**
     * The order matters: listeners and the file mapper come first, the connector starts after its
     * status listener exists, and myView must be built before any step that uses it.
     */
    public void projectOpened() {
        final Project project = myProject;
        // The project is null only after projectClosed has cleared it, or if the constructor
        // received null; in that case nothing is set up.
        if (project == null) {
            assert false : this;
            return;
        }

        myRootNode.init();

        // The lifespan is reset before the steps below add their Detach callbacks, so they all
        // belong to this opening of the project.
        myProjectLifespan.reset();
        // The file mapper must exist before letFileMapperListenEditorWatcher and
        // initializeTreeTable, which both use it.
        myFileMapper = myCaches.getFileMapperManager().getFileMapper(project);
        detachConnectorWhenLifespanEnds();
        // updateTitle touches only the panels and the title, so it can run before the view is
        // built.
        watchForTitleAndCover();
        letFileMapperListenEditorWatcher();
        watchDeskzillaWorkspaceSelection();
        maybeMigrate();
        maybeShowWizard();

        listenFindRequests();
        // Started after watchForTitleAndCover subscribed to the connection status, so the status
        // changes caused by starting reach updateTitle.
        startConnector(project.getName());

        // Builds myView, which switchView, listenTreeExpansion, initializeToolWindowPanel and
        // installPopupHandlers all dereference, so it must come first.
        initializeTreeTable(project, myFileMapper);

        switchView(myViewIsTree);
        listenTreeExpansion();

        initializeToolWindowPanel();
        initializeToolWindow(project);

        registerAltF7Shortcut();
        installPopupHandlers();
        // Runs last, after the expansion listener is installed, and re-expands the paths restored
        // by readExternal.
        doExpand();
    }

    /**
     * The same popup group is installed on both the tree and the flat view, so the context menu
     * works in either mode.
     */
    private void installPopupHandlers() {
        PopupHandler.installPopupHandler(myView.getTreeView(), "DashboardPopup", "TracklinkPopups");
        PopupHandler.installPopupHandler(myView.getFlatView(), "DashboardPopup", "TracklinkPopups");
    }

    /**
     * Registers the tool window on the right with myWholePanel as its content; the detach
     * unregisters it and clears myToolWindow, so later updateTitle calls no longer set a title on
     * it.
     */
    private void initializeToolWindow(Project project) {
        ToolWindowManager twm = ToolWindowManager.getInstance(project);
        myToolWindow = twm.registerToolWindow(WINDOW_ID, myWholePanel, ToolWindowAnchor.RIGHT);
        final ToolWindow toolWindow = myToolWindow;
        if (toolWindow == null) {
            assert false : this;
        } else {
            toolWindow.setIcon(PluginIcons.ICON_SMALL);
            toolWindow.setTitle(myTitle);
            myProjectLifespan.add(new Detach() {
                protected void doDetach() {
                    ToolWindowManager.getInstance(myProject).unregisterToolWindow(WINDOW_ID);
                    myToolWindow = null;
                }
            });
        }
    }

    private void initializeToolWindowPanel() {
        ActionToolbar toolbar = Utils.createActionToolbar("DashboardToolbar");
        // The toolbar is optional; when none is created, the view alone fills the panel.
        if (toolbar != null) {
            myPanel.add(toolbar.getComponent(), BorderLayout.NORTH);
        }
        myPanel.add(myView, BorderLayout.CENTER);
    }

    /**
     * Keeps myExpandedPaths in step with what the user expands and collapses; events with a null
     * path are ignored.
     */
    private void listenTreeExpansion() {
        myView.getTree().addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                if (!imLocked) {
                    if (event.getPath() != null)
                        myExpandedPaths.add(event.getPath());
                }
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                if (!imLocked) {
                    if (event.getPath() != null)
                        myExpandedPaths.remove(event.getPath());
                }
            }
        });
    }

    /**
     * Builds the DualView over the root node with the default columns, then gives the root node
     * the view's tree model so node changes reach the view.
     */
    private void initializeTreeTable(Project project, FileMapper fileMapper) {
        myView = new DualView(myRootNode, ArtifactPresentationColumnInfo.DEFAULT_COLUMNS, "tracklink_issues", project);
        TreeTableModel m = myView.getTreeView().getTableModel();
        if (m instanceof DefaultTreeModel)
            myViewModel = (DefaultTreeModel) m;
        else {
            assert false : m;
            // If the table model is not a DefaultTreeModel, the root node still gets a usable
            // model, so its later update calls have something to call.
            myViewModel = FilteringTreeNode.SAFE_MODEL;
        }

        myRootNode.setModel(myViewModel);
        myView.setCellWrapper(new DashboardCellWrapper(fileMapper));
        myView.getTree().setCellRenderer(new DashboardTreeCellRenderer(fileMapper));
        myView.getTree().setShowsRootHandles(true);
        // The root is hidden, so it is expanded explicitly to make its child collections visible
        // as top-level rows with handles.
        myView.getTree().expandPath(new TreePath(myRootNode));

        myView.getFlatView().setDefaultRenderer(Object.class, new DashboardTableCellRenderer(fileMapper));
        myView.setRootVisible(false);
        myView.setToolTipText(null);
        // do not expand here!
    }

    /**
     * The connector reports the project name as its name and the constant CONNECTOR_SHORT_NAME as
     * its short name.
     */
    private void startConnector(String projectName) {
        myConnector.setProperty(ConnectorProperty.NAME, projectName);
        myConnector.setProperty(ConnectorProperty.SHORT_NAME, Dashboard.CONNECTOR_SHORT_NAME);
        myConnector.start();
    }

    private void listenFindRequests() {
        final Project project = myProject;
        if (project == null) {
            assert false : this;
            return;
        }
        // Handles find requests sent from the tracker: a null or empty URL list does nothing;
        // otherwise the IDE window is brought to the front and find usages runs over the URLs.
        FindArtifactAcceptor acceptor = new FindArtifactAcceptor() {
            public void acceptFindArtifacts(Collection<String> urls) {
                if (urls == null || urls.isEmpty())
                    return;
                Window window = SwingUtilities.getWindowAncestor(myPanel);
                if (window != null) {
                    Utils.toFront(window);
                }
                FindUtils.findUsages(project, urls.toArray(new String[urls.size()]));
            }
        };
        // Registered under the project lifespan, so the acceptor is dropped when the project
        // closes.
        myConnector.getFindArtifactManager().registerFindArtifactAcceptor(myProjectLifespan, acceptor);
    }

    private void maybeShowWizard() {
        WizardStarter.projectOpened(myProject, myModel);
    }

    /**
     * Copies settings from the application-level migration config into this model only when that
     * config exists and reports that migration is needed.
     */
    private void maybeMigrate() {
        MigrationConfig migrationConfig = ApplicationManager.getApplication().getComponent(MigrationConfig.class);
        if (migrationConfig != null && migrationConfig.isNeedMigrate()) {
            myModel.getSettingsFrom(migrationConfig.getModel());
        }
    }

    /**
     * Tells the connector how to locate the tracker, and repeats this whenever model settings are
     * applied.
     */
    private void watchDeskzillaWorkspaceSelection() {
        final IssueLinkModel issueLinkModel = myPlugin.getModel();
        final Runnable job = new Runnable() {
            public void run() {
                String pathname = issueLinkModel.getDeskzillaWorkspaceSelector();
                TrackerApplication application = issueLinkModel.getApplication();
                // With no application configured, discovery runs without one; a non-empty
                // workspace path takes precedence over discovery for the configured application.
                if (application == null) {
                    myConnector.getTrackerStarter().useTrackerDiscovery(null, null);
                } else if (pathname != null && pathname.length() > 0) {
                    myConnector.getTrackerStarter().useTrackerWorkspace(new File(pathname));
                } else {
                    myConnector.getTrackerStarter().useTrackerDiscovery(application, null);
                }
            }
        };
        // The job is registered for future settings changes and also run once now, so the
        // connector is configured before it starts.
        issueLinkModel.addApplyingJob(job);
        job.run();
        myProjectLifespan.add(new Detach() {
            protected void doDetach() {
                issueLinkModel.removeApplyingJob(job);
            }
        });
    }

    /**
     * Lets the file mapper hear editor watcher events for the project's lifetime; the detach
     * removes it again.
     */
    private void letFileMapperListenEditorWatcher() {
        final FileMapper fileMapper = myFileMapper;
        if (fileMapper == null) {
            assert false : this;
            return;
        }
        myPlugin.getEditorWatcher().addListener(fileMapper);
        myProjectLifespan.add(new Detach() {
            protected void doDetach() {
                myPlugin.getEditorWatcher().removeListener(fileMapper);
            }
        });
    }

    /**
     * The title and cover are refreshed from three sources: connection-status events, settings
     * being applied, and one direct call now.
     */
    private void watchForTitleAndCover() {
        final ValueModel<TrackerConnectionStatus> connectionStatus = myConnector.getTrackerStarter().getConnectionStatus();
        connectionStatus
            .events()
            .addListener(myProjectLifespan, ValueEvent.class, new EventListener<ValueEvent>() {
                public void onEvent(ValueEvent event) {
                    updateTitle();
            }
        });
        final Runnable job = new Runnable() {
            public void run() {
                updateTitle();
            }
        };
        myModel.addApplyingJob(job);
        myProjectLifespan.add(new Detach() {
            protected void doDetach() {
                myModel.removeApplyingJob(job);
            }
        });
        updateTitle();
    }

    /**
     * Picks the content and the title. Example: with no application and no supported tracker
     * installed, the cover shows the notInstalled text and the title is the noIntegration string.
     */
    private void updateTitle() {
        TrackerApplication application = myModel.getApplication();
        if (application == null) {
            myTitle = StringBundle.get("plugin.toolwindow.title.noIntegration");
            boolean anyInstalled = TrackerInstallHelper.isInstalled("deskzilla") || TrackerInstallHelper.isInstalled("jiraclient");
            // The panel is rebuilt only when its single child is not already the cover, so
            // repeated calls do not revalidate or repaint it needlessly.
            if (myWholePanel.getComponentCount() != 1 || myWholePanel.getComponent(0) != myCoverView) {
                myWholePanel.removeAll();
                myWholePanel.add(myCoverView, BorderLayout.CENTER);
                myWholePanel.revalidate();
                myWholePanel.repaint();
            }
            String currentText = myCoverView.getText();
            String text = StringBundle.get(anyInstalled ? "plugin.toolwindow.cover.unconfigured" : "plugin.toolwindow.cover.notInstalled");
            // The cover text is set only when it differs from what is shown.
            if (!currentText.equals(text)) {
                myCoverView.setText(text);
            }
        } else {
            // When an application is configured, the working panel replaces the cover, again only
            // if it is not already the sole child.
            if (myWholePanel.getComponentCount() != 1 || myWholePanel.getComponent(0) != myPanel) {
                myWholePanel.removeAll();
                myWholePanel.add(myPanel, BorderLayout.CENTER);
                myWholePanel.revalidate();
                myWholePanel.repaint();
            }
            // The status may be null; stateName is then built from a null state, and the short
            // title is used.
            TrackerConnectionStatus status = myConnector.getTrackerStarter().getConnectionStatus().getValue();
            String stateName = Utils.getConnectionStatePresentation(status == null ? null : status.getConnectionState());
            // Only a connected status gets the full title with the tracker name and workspace
            // directory, and only then is the first-connection check made.
            if (status != null && status.isConnected()) {
                checkFirstConnection();
                String trackerName = status.getTrackerName();
                String workspaceDirectory = status.getWorkspaceDirectory();
                myTitle = StringBundle.get("plugin.toolwindow.title", stateName, trackerName, workspaceDirectory);
            } else {
                myTitle = StringBundle.get("plugin.toolwindow.shortTitle", stateName);
            }
        }
        // The tool window may not be registered yet, or may already be unregistered; in both cases
        // only myTitle is kept.
        final ToolWindow toolWindow = myToolWindow;
        if (toolWindow != null) {
            toolWindow.setTitle(myTitle);
        }
    }

    private void detachConnectorWhenLifespanEnds() {
        // Unregisters the connector from the cache before stopping it when the project lifespan
        // ends.
        myProjectLifespan.add(new Detach() {
            protected void doDetach() {
                myCaches.getArtifactInfoCache().unregisterConnector(myConnector);
                myConnector.stop();
            }
        });
    }

    @Nullable
    public Project getProject() {
        return myProject;
    }

    /**
     * Expands the node's path and then each ancestor path up to the root; does nothing before the
     * view is built.
     */
    public void expandNode(DashboardTreeNode<?> node) {
        DualView view = myView;
        if (view != null) {
            Tree tree = view.getTree();
            for (TreePath path = new TreePath(node.getPath()); path != null; path = path.getParentPath())
                tree.expandPath(path);
        }

    }

    /**
     * Casts the cache to its implementation class; callers depend on the cache being that class.
     */
    @Nullable
    public ArtifactInfoCacheImpl getArtifactInfoCache() {
        return (ArtifactInfoCacheImpl) myCaches.getArtifactInfoCache();
    }

    @Nullable
    public CollectionsCache getCollectionsCache() {
        return myCaches.getCollectionsCache();
    }

    @Nullable
    public TrackerConnector getConnector() {
        return myConnector;
    }

    @Nullable
    public FileMapper getFileMapper() {
        return myFileMapper;
    }

    /**
     * Drops every remembered expanded path that passes through the node, found by walking each
     * path's ancestors. Example: with paths [root, A, x] and [root, B], removing A drops only the
     * first. It loops over a copy because it removes from the set while looping.
     */
    public void onBeforeNodeRemoving(DashboardTreeNode<?> node) {
        TreePath[] expandedPaths = myExpandedPaths.toArray(new TreePath[myExpandedPaths.size()]);
        for (TreePath treePath : expandedPaths) {
            for (TreePath tp = treePath; tp != null; tp = tp.getParentPath()) {
                if (tp.getLastPathComponent() == node) {
                    myExpandedPaths.remove(treePath);
                    break;
                }
            }
        }
    }

    /**
     * Expands from an array copy, because each expandPath can fire the expansion listener, which
     * adds to myExpandedPaths while the loop is running.
     */
    private void doExpand() {
        final DualView view = myView;
        if (view == null)
            return;
        final Tree tree = view.getTree();
        final TreePath[] paths = myExpandedPaths.toArray(new TreePath[myExpandedPaths.size()]);
        for (TreePath path : paths) {
            tree.expandPath(path);
        }
    }

    /**
     * Appends Alt+F7 to the action's existing shortcuts, active only within myPanel. Example: an
     * action with two shortcuts gets a set of three, with Alt+F7 last. The detach removes the
     * custom set.
     */
    private void registerAltF7Shortcut() {
        final AnAction anAction = ActionManager.getInstance().getAction("TrackLink.ShowSameCodeLinks");
        if (anAction != null) {
            Shortcut[] shortcuts = anAction.getShortcutSet().getShortcuts();
            Shortcut[] newShortcuts = new Shortcut[shortcuts.length + 1];
            System.arraycopy(shortcuts, 0, newShortcuts, 0, shortcuts.length);
            newShortcuts[newShortcuts.length - 1] = new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.ALT_DOWN_MASK), null);
            anAction.registerCustomShortcutSet(new CustomShortcutSet(newShortcuts), myPanel);
            myProjectLifespan.add(new Detach() {
                protected void doDetach() {
                    anAction.unregisterCustomShortcutSet(myPanel);
                }
            });
        }
    }

    /**
     * Returns the collection data of the selected collection rows from whichever mode is active;
     * other rows are skipped and an empty selection gives an empty list. It reads myView without a
     * null check, so it needs the view built by projectOpened.
     */
    public Collection<CollectionData> getSelectedCollections() {
        final Collection<CollectionData> result = new ArrayList<CollectionData>(1);

        if (myViewIsTree) {
            final TreePath[] treePaths = myView.getTree().getSelectionModel().getSelectionPaths();

            if (treePaths == null) {
                return result;
            }

            for (TreePath treePath : treePaths) {
                final Object lastPathComponent = treePath.getLastPathComponent();
                if (lastPathComponent instanceof ArtifactCollectionNode) {
                    result.add(((ArtifactCollectionNode) lastPathComponent).getUserObject());
                }
            }
        } else {
            Collection selection = myView.getFlatView().getSelection();
            for (Object item : selection) {
                if (item instanceof ArtifactCollectionNode) {
                    result.add(((ArtifactCollectionNode)item).getUserObject());
                }
            }
        }
        return result;
    }

    /**
     * Same selection walk as getSelectedCollections, but keeps artifact nodes; returns an empty
     * set when nothing is selected.
     */
    private Collection<ArtifactInfoNode> getSelectedArtifactNodes() {
        if (myViewIsTree) {
            final TreePath[] treePaths = myView.getTree().getSelectionModel().getSelectionPaths();

            if (treePaths == null) {
                return Collections.emptySet();
            }

            final Collection<ArtifactInfoNode> result = new ArrayList<ArtifactInfoNode>();

            for (TreePath treePath : treePaths) {
                final Object lastPathComponent = treePath.getLastPathComponent();

                if (lastPathComponent instanceof ArtifactInfoNode) {
                    result.add((ArtifactInfoNode) lastPathComponent);
                }
            }

            return result;
        } else {
            final Collection selection = myView.getFlatView().getSelection();
            if (selection.isEmpty())
                return Collections.emptySet();
            final Collection<ArtifactInfoNode> result = new ArrayList<ArtifactInfoNode>();
            for (Object item : selection) {
                if (item instanceof ArtifactInfoNode)
                    result.add((ArtifactInfoNode) item);
            }
            return result;
        }
    }


    /**
     * Several selected rows still count as one artifact when they share a URL. Example: two rows
     * with URL u return the first row's info, while rows u and v return null. Nodes with no user
     * object are skipped, and a selection without artifacts gives null.
     */
    @Nullable
    public ArtifactInfo getSingleSelectedArtifact() {
        if (myView == null) {
            return null;
        }

        if (myViewIsTree) {
            final TreePath[] treePaths = myView.getTree().getSelectionModel().getSelectionPaths();

            if (treePaths == null) {
                return null;
            }

            ArtifactInfo result = null;
            for (TreePath treePath : treePaths) {
                final Object lastPathComponent = treePath.getLastPathComponent();

                if (lastPathComponent instanceof ArtifactInfoNode) {
                    final ArtifactInfoNode treeNode = (ArtifactInfoNode) lastPathComponent;
                    final ArtifactInfo artifactInfo = treeNode.getUserObject();
                    if (artifactInfo != null) {
                        if (result == null) {
                            result = artifactInfo;
                        } else {
                            if (!Comparing.strEqual(artifactInfo.getUrl(), result.getUrl())) {
                                return null;
                            }
                        }
                    }
                }
            }

            return result;
        } else {
            ArtifactInfo result = null;
            Collection selection = myView.getFlatView().getSelection();
            for (Object item : selection) {
                if (item instanceof ArtifactInfoNode) {
                    ArtifactInfoNode node = (ArtifactInfoNode) item;
                    final ArtifactInfo nodeUserObject = node.getUserObject();
                    if (nodeUserObject != null) {
                        if (result == null)
                            result = nodeUserObject;
                        else if (!Comparing.strEqual(nodeUserObject.getUrl(), result.getUrl())) {
                            return null;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Walks two levels: the root's children are collection nodes, and each of their children is
     * cast to an artifact node; the set merges artifacts that appear in several collections.
     */
    public Set<ArtifactInfo> getAllMonitoringArtifactInfos() {
        final Set<ArtifactInfo> result = new com.intellij.util.containers.HashSet<ArtifactInfo>();
        for (FilteringTreeNode node : myRootNode.getChildrenAsArray()) {
            for (FilteringTreeNode child : node.getChildrenAsArray()) {
                result.add(((ArtifactInfoNode)child).getUserObject());
            }
        }
        return result;
    }


    /**
     * Each collection is reported to the root node as an update that has the same id and no
     * artifacts.
     */
    public void forgetCollections(Collection<CollectionData> collections) {
        if (myRootNode == null)
            return;
        for (CollectionData collection : collections.toArray(new CollectionData[collections.size()])) {
            // report each collection as emptied and no longer valid
            myRootNode.onCollectionChanged(new CollectionUpdateEvent(Collections.<com.almworks.tracker.eapi.alpha.ArtifactInfo>emptyList(), new CollectionData(collection.getCollectionId(), false, Collections.<String, String>emptyMap())));
        }
    }

    /**
     * Detaching the lifespan runs every registered callback, which unregisters the window, stops
     * the connector and removes the listeners. The root branch is detached next, and the project
     * is cleared last.
     */
    public void projectClosed() {
        myProjectLifespan.detach();
        myRootNode.detachBranch();
        myProject = null;
    }

    @NonNls
    public String getComponentName() {
        return "TrackLink.DashboardWindow";
    }

    public void initComponent() {}

    /**
     * Runs the default-collections request once; because the flag is persisted, this also holds
     * across restarts.
     */
    private void checkFirstConnection() {
        if (myNeverConnected) {
            myConnector.getArtifactCollectionConfigurationManager().requestAddDefaultCollections();
            myNeverConnected = false;
        }
    }

    /**
     * If the api.dump system property names an existing directory, the connector logs its API
     * traffic there; any other value is ignored.
     */
    private void setupApiLog() {
        String dumpLog = System.getProperty("api.dump");
        if (dumpLog != null) {
            File dir = null;
            try {
                dir = new File(dumpLog);
            } catch (Exception e) {
            }
            if (dir != null && dir.isDirectory()) {
                myConnector.configureLogging(dir);
            }
        }
    }

    public void disposeComponent() {}


    public boolean nowIsTreeView() {
        return myViewIsTree;
    }

    /**
     * Needs myView to be built; it records the mode after switching, so nowIsTreeView and the
     * selection methods follow the current mode.
     */
    public void switchView(boolean toTree) {
        if (toTree)
            myView.switchToTheTreeMode();
        else
            myView.switchToTheFlatMode();
        myViewIsTree = toTree;
    }

    /**
     * Delegates to the working panel so that actions get the same selection data from either entry
     * point.
     */
    @Nullable
    public Object getData(String dataId) {
        return myPanel.getData(dataId);
    }

    /**
     * Updates the file mapper first and then refreshes only the artifact nodes whose URL is in the
     * given set; deactivate does the same in reverse.
     */
    public void activate(Collection<String> urls) {
        myFileMapper.activateURLs(urls);
        myRootNode.changeSubtree(new ArtifactInfoChangedByUrls(urls));
    }

    public void deactivate(Collection<String> urls) {
        myFileMapper.deactivateURLs(urls);
        myRootNode.changeSubtree(new ArtifactInfoChangedByUrls(urls));
    }

    /**
     * True if any selected artifact is active, whereas hasNoActiveURLs is true if any is inactive.
     * Example: selecting one active and one inactive row makes both true, and an empty selection
     * makes both false.
     */
    public boolean hasActiveURLs() {
        Collection<ArtifactInfoNode> collection = getSelectedArtifactNodes();
        for (ArtifactInfoNode node : collection) {
            if (myFileMapper.isURLActive(node.getUrl())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNoActiveURLs() {
        Collection<ArtifactInfoNode> collection = getSelectedArtifactNodes();
        for (ArtifactInfoNode node : collection) {
            if (!myFileMapper.isURLActive(node.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing WAS_CONNECTED_ATTR parses as false, so myNeverConnected becomes true and default
     * collections will be requested on the first connection.
     */
    public void readExternal(Element element) throws InvalidDataException {
        myNeverConnected = !Boolean.parseBoolean(element.getAttributeValue(WAS_CONNECTED_ATTR));

        myViewIsTree = Utils.getBooleanValue(element, VIEW_IS_TABLE_ATTR);

        // The root node is restored before the expanded paths, because those are resolved by
        // looking up collection ids among the root's current children.
        Element rootElement = element.getChild(DASHBOARD_ROOT_ELEM);
        if (rootElement != null)
            myRootNode.readExternal(rootElement);

        // Each saved id becomes a two-element path from the root to its collection; ids that match
        // no current child are dropped.
        myExpandedPaths.clear();
        Element expandedNodesElement = element.getChild(EXPANDED_NODES_ELEM);
        if (expandedNodesElement != null) {
            List nodes = expandedNodesElement.getChildren(EXPANDED_NODE_ELEM);
            for (Object o : nodes) {
                Element node = (Element) o;
                String collectionID = node.getAttributeValue(ID_ATTR);
                if (collectionID != null) {
                    int index = myRootNode.indexOf(collectionID);
                    if (index >= 0)
                        myExpandedPaths.add(new TreePath(new Object[]{myRootNode, myRootNode.getChildAt(index)}));
                }
            }
        }
        if (myModel != null) {
            myModel.restoreWorkspaceLevelSettings(element);
        }

        FindUsagesActionUtil.setDefaultFindUsagesSettings(new FindUsagesSettings(
                Utils.getBooleanAttribute(element, CODELINKS_SELECTED_ATTR, true),
                Utils.getBooleanAttribute(element, VCSLINKS_SELECTED_ATTR, false),
                Utils.getBooleanAttribute(element, OPEN_IN_NEW_TAB_ATTR, true),
                false
        ));
    }

    /**
     * Writes the same keys readExternal reads, with the connected flag stored as the inverse of
     * myNeverConnected.
     */
    public void writeExternal(Element element) throws WriteExternalException {
        element.setAttribute(WAS_CONNECTED_ATTR, String.valueOf(!myNeverConnected));

        element.setAttribute(VIEW_IS_TABLE_ATTR, String.valueOf(myViewIsTree));

        Element rootElement = new Element(DASHBOARD_ROOT_ELEM);
        myRootNode.writeExternal(rootElement);
        element.addContent(rootElement);

        Element expandedNodesElement = new Element(EXPANDED_NODES_ELEM);
        TreePath[] paths = myExpandedPaths.toArray(new TreePath[myExpandedPaths.size()]);
        // Only paths that end at a collection node are saved, by collection id, matching the
        // two-element paths readExternal rebuilds; deeper expansions are not persisted.
        for (TreePath treePath : paths) {
            Object lastPathComponent = treePath.getLastPathComponent();
            if (lastPathComponent instanceof ArtifactCollectionNode) {
                ArtifactCollectionNode collectionNode = (ArtifactCollectionNode) lastPathComponent;
                Element node = new Element(EXPANDED_NODE_ELEM);
                node.setAttribute(ID_ATTR, collectionNode.getUserObject().getCollectionId());
                expandedNodesElement.addContent(node);
            }
        }

        element.addContent(expandedNodesElement);
        if (myModel != null) {
            myModel.storeWorkspaceLevelSettings(element);
        }

        // The default find-usages choices are written as attributes here, and readExternal reads
        // them back into the same defaults.
        FindUsagesSettings usagesSettings = FindUsagesActionUtil.getDefaultFindUsagesSettings();
        element.setAttribute(CODELINKS_SELECTED_ATTR, String.valueOf(usagesSettings.needSearchInCode()));
        element.setAttribute(VCSLINKS_SELECTED_ATTR, String.valueOf(usagesSettings.needSearchInVCS()));
        element.setAttribute(OPEN_IN_NEW_TAB_ATTR, String.valueOf(usagesSettings.openInNewTab()));
    }

    public boolean isEmpty() {
        return myRootNode.getChildCount() == 0;
    }

    public Component getComponent() {
        return myWholePanel;
    }

    public IssueLinkModel getModel() {
        return myModel;
    }

    /**
     * Supplies the selected collections, the selected artifact nodes, or an issue link for a
     * single selected artifact node; any other data id gives null.
     */
    private class ProviderPanel extends JPanel implements DataProvider {
        public ProviderPanel(LayoutManager layoutManager) {
            super(layoutManager);
        }

        @Nullable
        public Object getData(String dataId) {
            if (Comparing.strEqual(dataId, "DashboardSelection")) {
                return getSelectedCollections();
            } if (Comparing.strEqual(dataId, "ArtifactInfoNodes")) {
                return getSelectedArtifactNodes();
            } if (Comparing.strEqual(dataId, "IssueLink")) {
                Collection<ArtifactInfoNode> infos = getSelectedArtifactNodes();
                // An issue link is offered only when exactly one artifact node is selected; its
                // URL comes from the node and its issue name is left null.
                if (infos.size() != 1)
                    return null;
                ArtifactInfoNode node = infos.iterator().next();
                final String url = node.getUrl();
                return new IssueLink() {
                    @NotNull
                    public String getURL() {
                        return url;
                    }

                    @Nullable
                    public String getIssueName() {
                        return null;
                    }
                };
            }
            return null;
        }
    }

    /**
     * Selects the nodes to refresh in changeSubtree: it returns true only for artifact nodes whose
     * URL is in the given collection.
     */
    private static class ArtifactInfoChangedByUrls implements Function<DashboardTreeNode, Boolean> {
        private final Collection<String> myUrls;

        public ArtifactInfoChangedByUrls(Collection<String> urls) {
            myUrls = urls;
        }

        public Boolean fun(DashboardTreeNode node) {
            if (!(node instanceof ArtifactInfoNode))
                return false;
            return myUrls.contains(((ArtifactInfoNode) node).getUrl());
        }
    }
}
