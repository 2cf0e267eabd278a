package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The dashboard tool window: its title and cover follow the tracker connection; its collections come back. */
public class DashboardTest extends DashboardCase {
  private static final String TRACKER = "artifact.a.url=http://bugs.example.org/show_bug.cgi?id=1\n"
    + "collection.mine.name=Mine\ncollection.mine.artifacts=a\ncollection.mine.default=true\n";

  @Test
  public void titleAndCoverFollowTheConnectionAndCollectionsComeBack() throws Exception {
    open("tracker.running=false\n" + TRACKER);
    final ToolWindow window = ToolWindowManager.getInstance(myProject).getToolWindow(StringBundle.get("plugin.toolwindow.id"));
    assertSame(dashboard().getComponent(), window.getComponent());
    waitFor("the title says: not connected", title(window, StringBundle.get("plugin.toolwindow.shortTitle",
      Utils.getConnectionStatePresentation(ConnectionState.NOT_CONNECTED))));

    integrate(IssueLinkModel.INTEGRATE_WITH_NONE);
    waitFor("no integration", title(window, StringBundle.get("plugin.toolwindow.title.noIntegration")));
    assertNotNull("the cover is shown", find(HTMLViewer.class, window.getComponent()));
    assertNull("the issues are not", view());

    integrate(IssueLinkModel.INTEGRATE_WITH_DESKZILLA);
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + TRACKER);
    waitFor("the title names the tracker and its workspace", title(window, StringBundle.get("plugin.toolwindow.title",
      Utils.getConnectionStatePresentation(ConnectionState.CONNECTED), "Work", myWorkspace.getPath())));
    waitFor("the default collection", new Callable<Boolean>() {
      public Boolean call() {
        return collections().equals("[Mine (1)[http://bugs.example.org/show_bug.cgi?id=1]]");
      }
    });

    write(new File(myWorkspace, "tracker.properties"), "tracker.running=false\n" + TRACKER);
    waitFor("the connection closed", title(window, StringBundle.get("plugin.toolwindow.shortTitle",
      Utils.getConnectionStatePresentation(ConnectionState.CONNECTION_CLOSED))));
    shutdown();
    open();
    onEdt(new Step() {
      public void run() {
        assertEquals("restored without the tracker", "[Mine (1)[http://bugs.example.org/show_bug.cgi?id=1]]", collections());
      }
    });
  }

  /** What the settings page's Apply does after the user picks the integration. */
  private void integrate(final int integrateWith) throws Exception {
    onEdt(new Step() {
      public void run() {
        dashboard().getModel().setIntegrateWith(integrateWith);
        dashboard().getModel().apply();
      }
    });
  }

  private static Callable<Boolean> title(final ToolWindow window, final String expected) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return expected.equals(window.getTitle());
      }
    };
  }
}
