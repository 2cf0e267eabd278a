/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Sets the application that ApplicationManager.getApplication() returns.
 */
package standin.idea;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

public class HostApplicationManager extends ApplicationManager {
  public static void setApplication(Application application) {
    ourApplication = application;
  }
}
