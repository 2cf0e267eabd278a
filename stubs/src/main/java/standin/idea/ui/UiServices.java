/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs the main window, tool windows, actions, toolbars, popup menus, shortcuts and data contexts, and the
 * small services beside them: window manager, UI helper, properties.
 */
package standin.idea.ui;

import com.intellij.ide.DataManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.UIHelper;
import com.intellij.util.ui.UIUtil;

import java.awt.Graphics;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import standin.idea.Host;
import standin.idea.HostApplication;
import standin.idea.HostProject;
import standin.idea.Stubs;

public final class UiServices {
  private static Shortcuts ourShortcuts;

  private UiServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) {
    HostKeymapManager keymaps = Stubs.create(HostKeymapManager.class);
    app.getStore().register(KeymapManager.class, keymaps);
    app.getStore().register(ActionManager.class, Stubs.create(HostActionManager.class, keymaps.getActiveKeymap()));
    app.getStore().register(DataManager.class, Stubs.create(HostDataManager.class));
    app.getStore().register(WindowManager.class, Stubs.create(HostWindowManager.class));
    app.getStore().register(UIHelper.class, Stubs.create(HostUIHelper.class));
    ourShortcuts = Shortcuts.install();
  }

  /** Registers the project services of this part (called before the project's components are created). */
  public static void installProject(HostProject project) {
    project.getStore().register(ToolWindowManager.class, Stubs.create(HostToolWindowManager.class));
    project.getStore().register(PropertiesComponent.class, Stubs.create(HostPropertiesComponent.class));
  }

  /** Called after the application components are initialised: the descriptor's actions are registered. */
  public static void applicationStarted(HostApplication app) throws Exception {
    ((HostActionManager)ActionManager.getInstance()).load(Host.getDescriptor().getActions(), UiServices.class.getClassLoader());
  }

  /** Called last at shutdown, after the application components are disposed. */
  public static void applicationClosed(HostApplication app) {
    if (ourShortcuts != null)
      ourShortcuts.uninstall();
    ourShortcuts = null;
  }

  /** Called after the project's components are initialised and before their projectOpened: the window is shown. */
  public static void projectOpened(HostProject project) {
    HostToolWindowManager toolWindows = (HostToolWindowManager)ToolWindowManager.getInstance(project);
    MainFrame frame = new MainFrame(project, toolWindows.getComponent());
    MainFrame.set(frame);
    frame.getFrame().setVisible(true);
  }

  /** Called after the components' projectClosed. */
  public static void projectClosed(HostProject project) {
    MainFrame frame = MainFrame.get();
    if (frame != null)
      frame.getFrame().dispose();
    MainFrame.set(null);
  }

  public abstract static class HostWindowManager extends WindowManager {
    private final StatusBar myStatusBar = Stubs.create(HostStatusBar.class);

    /** The main window's status line (texts shown while the window is open). */
    public StatusBar getStatusBar(Project project) {
      return myStatusBar;
    }

    public Window suggestParentWindow(Project project) {
      return getFrame(project);
    }

    public JFrame getFrame(Project project) {
      return MainFrame.get() != null ? MainFrame.get().getFrame() : null;
    }
  }

  public abstract static class HostStatusBar implements StatusBar {
    public void setInfo(String text) {
      if (MainFrame.get() != null)
        MainFrame.get().setStatus(text);
    }
  }

  public abstract static class HostUIHelper implements UIHelper {
    public TreeCellRenderer createHighlightableTreeCellRenderer() {
      return new DefaultTreeCellRenderer();
    }

    /** The focus frame the usage tree paints around its focused node. */
    public void drawDottedRectangle(Graphics g, int x, int y, int x1, int y1) {
      UIUtil.drawDottedRectangle(g, x, y, x1, y1);
    }
  }

  /** Named values of a project, kept while the IDE runs (the dashboard's table views keep their layout here). */
  public abstract static class HostPropertiesComponent extends PropertiesComponent {
    private final Map<String, String> myValues = new HashMap<String, String>();

    public String getValue(String name) {
      return myValues.get(name);
    }

    public void setValue(String name, String value) {
      myValues.put(name, value);
    }
  }
}
