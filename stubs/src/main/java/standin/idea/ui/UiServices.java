/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs the window, actions, data contexts, dialogs and other application services.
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
  }

  /** Called after the components' projectClosed and before their state is written. */
  public static void projectClosed(HostProject project) {
  }
}
