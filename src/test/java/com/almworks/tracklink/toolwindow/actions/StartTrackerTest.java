/*
 * Checks the Start Tracker action in two states. With the workspace's tracker.properties renamed
 * away, running the action must show a dialog whose message is the bundle's cannot-start text.
 * Once the file is back, running the action again must lead to a connected tracker status within
 * the wait limit.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;
import standin.idea.ui.MainFrame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dashboard's Start Tracker button starts the tracker, or says why it cannot. */
public class StartTrackerTest extends EditorJobCase {
  @Test
  public void theTrackerStartsOrAnErrorSaysWhyNot() throws Exception {
    open("tracker.running=false\n");
    final Dashboard dashboard = myProject.getComponent(Dashboard.class);
    // The first step only starts after the tracker reports itself installed; waitFor asks every 50
    // ms for up to ten seconds.
    waitFor("the tracker installed", new Callable<Boolean>() {
      public Boolean call() {
        return TrackerInstallHelper.isInstalled("deskzilla");
      }
    });
    File data = new File(myWorkspace, "tracker.properties");
    File away = new File(myWorkspace, "moved away");
    // Moving the properties file away is what makes the first start fail; the assertion makes sure
    // the rename happened.
    assertTrue(data.renameTo(away));
    final String[] shown = new String[1];
    // The test dialog records the message instead of showing it and answers 0 as the pressed
    // button; the one-element array lets the anonymous class hand the message out.
    Messages.setTestDialog(new TestDialog() {
      public int show(String message) {
        shown[0] = message;
        return 0;
      }
    });
    try {
      assertTrue(performAction("TrackLink.StartDeskzilla", MainFrame.get().getFrame().getContentPane()));
    } finally {
      // Restored in finally, so dialogs in later steps or tests are not swallowed even when the
      // action throws.
      Messages.setTestDialog(TestDialog.DEFAULT);
    }
    assertEquals(StringBundle.get("popup.cannot_start_deskzilla"), shown[0]);

    assertTrue(away.renameTo(data));
    assertTrue(performAction("TrackLink.StartDeskzilla", MainFrame.get().getFrame().getContentPane()));
    // The connection status is polled rather than read once after the action returns.
    waitFor("the tracker connected", new Callable<Boolean>() {
      public Boolean call() {
        return dashboard.getConnector().getTrackerStarter().getConnectionStatus().getValue().isConnected();
      }
    });
  }
}
