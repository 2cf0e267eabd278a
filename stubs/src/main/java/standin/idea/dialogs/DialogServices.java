/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs dialogs, messages, settings, file choosers, the browser, progress and the bundles and icons the OpenAPI classes load.
 */
package standin.idea.dialogs;

import standin.idea.HostApplication;
import standin.idea.HostProject;

public final class DialogServices {
  private DialogServices() {
  }

  /** Registers the application services of this part (called before any component is created). */
  public static void installApplication(HostApplication app) {
  }

  /** Registers the project services of this part (called before the project's components are created). */
  public static void installProject(HostProject project) {
  }

  /** Called after the project's components are initialised and before their projectOpened. */
  public static void projectOpened(HostProject project) {
  }

  /** Called after the components' projectClosed and before their state is written. */
  public static void projectClosed(HostProject project) {
  }
}
