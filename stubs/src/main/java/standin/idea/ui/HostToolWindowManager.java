/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Tool windows: a strip of buttons (icon and id) at the window's right edge; the chosen tool window is shown beside
 * it under a header with its icon, id and title.
 */
package standin.idea.ui;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import standin.idea.Stubs;

/**
 * Shows at most one tool window at a time, beside a strip of toggle buttons on the right. The
 * anchor argument is ignored, unlike IntelliJ IDEA, which docks each tool window at its anchor and
 * can show several at once.
 */
public abstract class HostToolWindowManager extends ToolWindowManager {
  private final Map<String, HostToolWindow> myWindows = new LinkedHashMap<String, HostToolWindow>();
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final JPanel myStrip = new JPanel();
  private final JPanel myContent = new JPanel(new BorderLayout());
  private HostToolWindow myShown;

  protected HostToolWindowManager() {
    myStrip.setLayout(new BoxLayout(myStrip, BoxLayout.Y_AXIS));
    myComponent.add(myStrip, BorderLayout.EAST);
    myComponent.add(myContent, BorderLayout.CENTER);
  }

  /** The strip and the shown tool window, for the main window's right side. */
  JComponent getComponent() {
    return myComponent;
  }

  public ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor) {
    if (myWindows.containsKey(id))
      throw new IllegalArgumentException("tool window " + id + " is already registered");
    HostToolWindow window = Stubs.create(HostToolWindow.class, this, id, component);
    myWindows.put(id, window);
    myStrip.add(window.myButton);
    myStrip.revalidate();
    if (myShown == null)
      show(window);
    return window;
  }

  public void unregisterToolWindow(String id) {
    HostToolWindow window = myWindows.remove(id);
    if (window == null)
      return;
    if (myShown == window)
      show(null);
    myStrip.remove(window.myButton);
    myStrip.revalidate();
    myStrip.repaint();
  }

  public ToolWindow getToolWindow(String id) {
    return myWindows.get(id);
  }

  private void show(HostToolWindow window) {
    myContent.removeAll();
    for (HostToolWindow w : myWindows.values())
      w.myButton.setSelected(w == window);
    myShown = window;
    if (window != null) {
      myContent.add(window.myHeader, BorderLayout.NORTH);
      myContent.add(window.myComponent, BorderLayout.CENTER);
    }
    myContent.revalidate();
    myContent.repaint();
  }

  public abstract static class HostToolWindow implements ToolWindow {
    private final HostToolWindowManager myManager;
    private final String myId;
    private final JComponent myComponent;
    private final JToggleButton myButton;
    private final JLabel myHeader = new JLabel();
    private String myTitle;
    private Icon myIcon;

    protected HostToolWindow(HostToolWindowManager manager, String id, JComponent component) {
      myManager = manager;
      myId = id;
      myComponent = component;
      myButton = new JToggleButton(id);
      myButton.setAlignmentX(0.5f);
      myButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (isVisible())
            hide(null);
          else
            show(null);
        }
      });
      updateHeader();
    }

    private void updateHeader() {
      myHeader.setIcon(myIcon);
      myHeader.setText(myTitle != null && myTitle.length() > 0 ? myId + ": " + myTitle : myId);
      myHeader.setToolTipText(myHeader.getText());
    }

    public String getTitle() {
      return myTitle;
    }

    public void setTitle(String title) {
      myTitle = title;
      updateHeader();
    }

    public void setIcon(Icon icon) {
      myIcon = icon;
      myButton.setIcon(icon);
      updateHeader();
    }

    public JComponent getComponent() {
      return myComponent;
    }

    public boolean isVisible() {
      return myManager.myShown == this;
    }

    /**
     * Active here only means shown, and activate() moves no focus. In IntelliJ IDEA, an active
     * tool window is one that also holds the focus.
     */
    public boolean isActive() {
      return isVisible();
    }

    public void show(Runnable runnable) {
      myManager.show(this);
      if (runnable != null)
        runnable.run();
    }

    public void activate(Runnable runnable) {
      show(runnable);
    }

    public void hide(Runnable runnable) {
      if (isVisible())
        myManager.show(null);
      if (runnable != null)
        runnable.run();
    }
  }
}
