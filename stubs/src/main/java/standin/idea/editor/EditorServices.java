/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Installs editors, documents, file editors and the PSI.
 */
package standin.idea.editor;

import standin.idea.HostApplication;
import standin.idea.HostProject;

public final class EditorServices {
  private EditorServices() {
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
