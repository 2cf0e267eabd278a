/*
 * Opens a project, fetches the factory component and checks that the project's VCS manager lists
 * it. It then closes the project on the EDT and checks that the factory is gone, so registration
 * follows the project's open and close.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracklink.toolwindow.DashboardCase;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;

import org.junit.Test;

import standin.idea.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The commit hook is registered with the VCS while the project is open. */
public class TracklinkCheckinHandlerFactoryTest extends DashboardCase {
  @Test
  public void factoryIsRegisteredWhileTheProjectIsOpen() throws Exception {
    open("");
    onEdt(new Step() {
      public void run() {
        ProjectLevelVcsManager vcs = ProjectLevelVcsManager.getInstance(myProject);
        TracklinkCheckinHandlerFactory factory = myProject.getComponent(TracklinkCheckinHandlerFactory.class);
        assertTrue(vcs.getRegisteredCheckinHandlerFactories().contains(factory));
        // The manager fetched before closing is reused to observe the unregistration.
        Host.closeProject();
        assertFalse(vcs.getRegisteredCheckinHandlerFactories().contains(factory));
      }
    });
  }
}
