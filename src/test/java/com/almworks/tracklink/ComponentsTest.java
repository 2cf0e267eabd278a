package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.toolwindow.DashboardCase;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.application.ApplicationManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.idea.Host;
import standin.idea.HostProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The plug-in's components as the IDE starts, opens, closes and stops them. */
public class ComponentsTest extends DashboardCase {
  private static final String ISSUE = "http://bugs.example.org/show_bug.cgi?id=1";

  /**
   * The application's state is written when the IDE stops and read when it starts again, the VCS cache of the project
   * (open on exit) included.
   */
  @Test
  public void applicationStateOutlivesARestart() throws Exception {
    writeProjectWithLinkType();
    git(null, "init", "-q");
    git(null, "add", "-A");
    git(null, "commit", "-q", "-m", "BUG-1 fixed");
    open("");
    final long[] refreshed = new long[1];
    onEdt(new Step() {
      public void run() {
        caches().getFileMapperManager().getFileMapper(myProject).activateURLs(Collections.singleton(ISSUE));
        assertEquals(1, Utils.getVCSCache(myProject).getFiles(ISSUE, true).size());
        refreshed[0] = Utils.getVCSCache(myProject).getLastUpdateTime();
      }
    });
    shutdown();
    open();
    onEdt(new Step() {
      public void run() {
        assertTrue(caches().getFileMapperManager().getFileMapper(myProject).isURLActive(ISSUE));
        assertEquals(refreshed[0], Utils.getVCSCache(myProject).getLastUpdateTime());
        assertEquals(1, Utils.getVCSCache(myProject).getFiles(ISSUE, false).size());
      }
    });
  }

  /** The link types are kept in the project file; the project is known to the VCS cache only while open. */
  @Test
  public void pluginKeepsLinkTypesAndLeavesOnClose() throws Exception {
    open("");
    final CodeLinkType type = new CodeLinkType("BUG-(\\d+)", "http://bugs.example.org/show_bug.cgi?id=$1");
    onEdt(new Step() {
      public void run() {
        plugin().getModel().add(type);
        plugin().getModel().apply();
      }
    });
    reopen();
    onEdt(new Step() {
      public void run() {
        assertEquals(Collections.singletonList(type), plugin().getModel().getReferenceTypes());
        assertNotNull(Utils.getVCSCache(myProject));
        assertSame(plugin().getModel(), ModelCache.getInstance().getModel(myProject));
        HostProject closed = myProject;
        Host.closeProject();
        assertNull(Utils.getVCSCache(closed));
        assertNull(ModelCache.getInstance().getModel(closed));
      }
    });
  }

  /** The index-pattern provider is made from the descriptor and kept; it gives the link types and their changes. */
  @Test
  public void patternIndexerIsKeptAndFollowsTheLinkTypes() throws Exception {
    open("");
    for (int i = 0; i < 3; i++) {
      System.gc();
      Thread.sleep(20);
    }
    onEdt(new Step() {
      public void run() {
        PatternIndexer indexer = null;
        for (Object held : Host.getApplication().getStore().getHeld())
          if (held instanceof PatternIndexer)
            indexer = (PatternIndexer)held;
        assertNotNull("kept", indexer);
        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        indexer.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            events.add(e);
          }
        });
        CodeLinkType type = new CodeLinkType("BUG-(\\d+)", "http://bugs.example.org/show_bug.cgi?id=$1");
        // as the settings page is used: reset when it opens, apply when the user is done
        plugin().reset();
        plugin().getModel().add(type);
        assertFalse(Arrays.asList(indexer.getIndexPatterns()).contains(type));
        plugin().getModel().apply();
        assertTrue(Arrays.asList(indexer.getIndexPatterns()).contains(type));
        assertEquals(1, events.size());
        assertEquals(type, events.get(0).getNewValue());
      }
    });
  }

  private TrackLinkPlugin plugin() {
    return myProject.getComponent(TrackLinkPlugin.class);
  }

  private static TrackLinkCaches caches() {
    return ApplicationManager.getApplication().getComponent(TrackLinkCaches.class);
  }
}
