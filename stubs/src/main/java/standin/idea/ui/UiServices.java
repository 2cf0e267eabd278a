/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs the main window, tool windows, actions, toolbars, popup menus, shortcuts and data contexts.
 */
package standin.idea.ui;

import standin.idea.HostApplication;
import standin.idea.HostProject;

public final class UiServices {
  private UiServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) {
  }

  /** Registers the project services of this part (called before the project's components are created). */
  public static void installProject(HostProject project) {
  }

  /** Called after the application components are initialised. */
  public static void applicationStarted(HostApplication app) {
  }

  /** Called last at shutdown, after the application components are disposed. */
  public static void applicationClosed(HostApplication app) {
  }

  /** Called after the project's components are initialised and before their projectOpened. */
  public static void projectOpened(HostProject project) {
    MainFrame.set(new MainFrame(project.getName()));
  }

  /** Called after the components' projectClosed and before their state is written. */
  public static void projectClosed(HostProject project) {
    MainFrame frame = MainFrame.get();
    if (frame != null)
      frame.getFrame().dispose();
    MainFrame.set(null);
  }
}
