/*
 * Builds an undecorated, non-modal popup for one URL, with a toolbar on top and an HTML pane
 * below. Both are fed by a model that the cache supplies under the popup's own lifespan. Model
 * changes and connection-status events refresh the toolbar labels. The pane re-renders on model
 * changes and calls back checkSizeAndLocation so the popup re-clamps its size. The popup closes
 * when it loses focus or on Escape or Enter, and window deactivation detaches the lifespan. A
 * nested panel answers data lookups with the model, the lifespan and two flags derived from item
 * statuses.
 */
package com.almworks.tracklink.popup;

import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.ValueEvent;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;

import org.jetbrains.annotations.Nullable;

public class ArtifactInfoDialogWrapper extends DialogWrapper implements LiveDialog {
  /**
   * Because the minimum and maximum widths are both 500, the clamped width always ends at 500,
   * while height is kept between 70 and 400.
   */
  private static final int MAX_WIDTH = 500;
  private static final int MAX_HEIGHT = 400;
  private static final int MIN_WIDTH = 500;
  private static final int MIN_HEIGHT = 70;

  private final ArtifactInfoModel myModel;
  private final TrackerConnector myConnector;
  
  /**
   * Assigned in createCenterPanel during init(); while it is still null, checkPreferredSize
   * reports no change.
   */
  private HTMLPane myHtmlPane;
  /**
   * Unclamped copy of the last point passed to setLocation, reported as the initial location and
   * re-applied after show.
   */
  private Point myPreferredLocation;

  /**
   * Detached on window deactivation, which ends what was registered with it: the drag adapter's
   * mouse listeners and the connection-status listener.
   */
  private final DetachComposite myLifespan = new DetachComposite();

  private static final Action[] EMPTY_ACTIONS = new Action[0];

  public ArtifactInfoDialogWrapper(Component parent, ArtifactInfoCache cache, String url, TrackerConnector connector) {
    super(parent, true);
    // Must be set before init(), because init() builds the center panel, which reads myModel and
    // myConnector.
    myModel = cache.getListModel(myLifespan, url);
    myConnector = connector;
    
    init();
    setModal(false);
    setUndecorated(true);
    // Runs after init() because it adds a key listener to myHtmlPane, which init() creates.
    initClosingListeners();
    // The pane's first render called checkSizeAndLocation before myHtmlPane was assigned, so the
    // clamp is first applied here.
    checkPreferredSize();
  }

  public Point getInitialLocation() {
    return myPreferredLocation;
  }

  /**
   * Deliberately empty, so positioning comes only from setLocation and getInitialLocation.
   */
  public void centerRelativeToParent() {}

  private void initClosingListeners() {
    getWindow().addWindowListener(new WindowAdapter() {
      public void windowDeactivated(WindowEvent e) {
        myLifespan.detach();
        Log.debug("Window's lifespan detached [deactivated]");
      }
    });

    getWindow().addWindowFocusListener(new WindowAdapter() {
      public void windowLostFocus(WindowEvent e) {
        // Any loss of focus, such as a click elsewhere, closes the popup with the cancel code.
        close(DialogWrapper.CANCEL_EXIT_CODE);
      }
    });

    KeyAdapter listener = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE ||
          e.getKeyCode() == KeyEvent.VK_ENTER) close(DialogWrapper.CANCEL_EXIT_CODE);
      }
    };

    getWindow().addKeyListener(listener);
    // Also attached to the pane, since the pane is the preferred focused component and receives
    // key presses.
    myHtmlPane.addKeyListener(listener);
  }

  /**
   * Clamps the preferred size of the HTML pane to the popup limits.
   * @return true if the preferred size had to be changed
   */
  private boolean checkPreferredSize() {
    if (myHtmlPane == null) return false;
    
    // Example: a viewport wanting 320x900 becomes 500x400, and one wanting 600x50 becomes 500x70;
    // both return true.
    Dimension size = myHtmlPane.getViewport().getPreferredSize();

    int width = (int) size.getWidth();
    int height = (int) size.getHeight();

    boolean needSetPreferredSize = false;
    if (size.getWidth() < MIN_WIDTH) {
      needSetPreferredSize = true;
      width =  MIN_WIDTH;
    }

    if (size.getWidth() > MAX_WIDTH) {
      needSetPreferredSize = true;
      width = MAX_WIDTH;
    }

    if (size.getHeight() < MIN_HEIGHT) {
      needSetPreferredSize = true;
      height = MIN_HEIGHT;
    }

    if (size.getHeight() > MAX_HEIGHT) {
      needSetPreferredSize = true;
      height = MAX_HEIGHT;
    }

    if (needSetPreferredSize) {
      Dimension preferredSize = new Dimension(width, height);
      myHtmlPane.setPreferredSize(preferredSize);
    }

    return needSetPreferredSize;
  }

  /**
   * Called by the pane after each render; resizes the window only when the pane's preferred size
   * was clamped and the current size differs.
   */
  public void checkSizeAndLocation() {
    if (checkPreferredSize()) {
      Dimension preferredSize = getPreferredSize();
      if (!getSize().equals(preferredSize))
        setSize(preferredSize.width, preferredSize.height);
    }
  }

  public void show() {
    super.show();
    // super.show() may reposition the window, so the stored point is applied again afterward.
    if (myPreferredLocation != null) {
      setLocation(myPreferredLocation);
    }
  }

  public void setLocation(@Nullable  Point p) {
    if (p != null) {
      // A copy is stored before clamping because the caller's point object is then modified in
      // place.
      myPreferredLocation = p.getLocation();

      GraphicsConfiguration defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(defaultConfiguration);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      p.x = Math.max(p.x, screenInsets.left);
      p.y = Math.max(p.y, screenInsets.top);
      // Keeps the window on the default screen inside its insets. Example: with a 1920x1080
      // screen, a 40px bottom inset and a 500x200 window, (1800,1000) becomes (1420,840).
      p.x = Math.min(p.x, screenSize.width - screenInsets.right - getWindow().getWidth());
      p.y = Math.min(p.y, screenSize.height - screenInsets.bottom - getWindow().getHeight());
      super.setLocation(p);
    }
  }

  protected Border createContentPaneBorder() {
    return new LineBorder(Color.BLACK);
  }

  public JComponent getPreferredFocusedComponent() {
    return myHtmlPane.getPreferredFocusedComponent();
  }

  protected JComponent createCenterPanel() {
    // Root panel that implements DataProvider, so components inside it can look up the popup's
    // model, lifespan and flags through the data context.
    ProvidingPanel p = new ProvidingPanel(new BorderLayout());

    final ToolbarPanel toolbarPanel = new ToolbarPanel();
    myModel.addListDataListener(new ChangeListAdapter() {
      public void contentsChanged(ListDataEvent e) {
        toolbarPanel.updateLabels(myModel);
      }
    });
    // Registered under the lifespan so the listener stops when the popup is deactivated.
    myConnector.getTrackerStarter().getConnectionStatus().events().addListener(myLifespan, ValueEvent.class,
      new EventListener<ValueEvent>() {
        public void onEvent(ValueEvent event) {
          toolbarPanel.updateLabels(myModel);
        }
      }
    );
    
    // Toolbar fixed at 500x27 by equal minimum, maximum and preferred sizes.
    toolbarPanel.setMaximumSize(new Dimension(MAX_WIDTH, 27));
    toolbarPanel.setMinimumSize(new Dimension(MAX_WIDTH, 27));
    toolbarPanel.setPreferredSize(new Dimension(MAX_WIDTH, 27));
    toolbarPanel.updateLabels(myModel);

    // Dragging the toolbar moves the undecorated window, which has no title bar of its own.
    DragAdapter.attachToComponent(toolbarPanel, getWindow(), myLifespan);

    // The pane receives this dialog as its LiveDialog and renders once inside its constructor.
    myHtmlPane = new HTMLPane(this, myModel);

    p.add(toolbarPanel, BorderLayout.NORTH);
    p.add(myHtmlPane, BorderLayout.CENTER);

    return p;
  }

  protected Action[] createActions() {
    // No dialog buttons are shown.
    return EMPTY_ACTIONS;
  }

  private class ProvidingPanel extends JPanel implements DataProvider {
    public ProvidingPanel(LayoutManager layout) {
      super(layout);
    }

    @Nullable
    public Object getData(String dataId) {
      if (PopupConstants.ARTIFACT_INFO_MODEL.equals(dataId)) {
        return myModel; 
      }
      if (PopupConstants.POPUP_LIFESPAN.equals(dataId)) {
        return myLifespan;
      }
      if (PopupConstants.NEED_DOWNLOAD_ISSUES.equals(dataId)) {
        // Flags are recomputed from a fresh snapshot on every lookup.
        return checkModel().getFirst();
      }
      if (PopupConstants.NEED_MAKE_CONNECTION.equals(dataId)) {
        return checkModel().getSecond();
      }
      return null;
    }

    /**
     * Scans every item. Statuses OK and NO_CONNECTION give (false, true), and an empty model gives
     * (false, false).
     */
    private Pair<Boolean, Boolean> checkModel() {
      ArtifactInfo[] infos = myModel.getValuesSnapshot();
      boolean noArtifact = false;
      boolean noConnection = false;
      for (ArtifactInfo artifactInfo : infos) {
        ArtifactInfoStatus status = artifactInfo.getStatus();
        if (status == ArtifactInfoStatus.NO_ARTIFACT) noArtifact = true; 
        if (status == ArtifactInfoStatus.NO_CONNECTION) noConnection = true;
      }
      return Pair.create(noArtifact, noConnection);
    }
  }
}
