package com.almworks.tracker.alpha;

import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.ValueEvent;
import com.almworks.tracker.eapi.alpha.*;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.collections.CollectionsCacheImpl;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.popup.ArtifactInfoModel;
import com.almworks.tracklink.toolwindow.DashboardNodeController;
import com.almworks.tracklink.toolwindow.tree.ArtifactCollectionNode;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.toolwindow.tree.DashboardRootNode;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.intellij.openapi.project.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * Drives the connector through the plug-in's issue cache and dashboard tree, on the event thread as the IDE does.
 */
public class AlphaConnectorTest {
  private static final String URL = "http://bugs.example.org/show_bug.cgi?id=12";
  private static final String URL2 = "http://bugs.example.org/show_bug.cgi?id=13";

  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();
  private final AlphaConnector myConnector = new AlphaConnector();
  private final ArtifactInfoCacheImpl myCache = new ArtifactInfoCacheImpl();
  private final DetachComposite myLife = new DetachComposite();

  @Before
  public void register() {
    myCache.registerConnector(myConnector);
  }

  @After
  public void stop() throws Exception {
    onEdt(new Runnable() {
      public void run() {
        myLife.detach();
        myCache.unregisterConnector(myConnector);
        myConnector.stop();
      }
    });
  }

  @Test
  public void listedIssueReachesTheCacheWithItsSummary() throws Exception {
    write("artifact.a.url=" + URL + "\nartifact.a.summary=Crash on save\n");
    startOnWorkspace();
    model(URL);
    assertEquals("Crash on save", waitForSnapshot(URL, ArtifactInfoStatus.OK).getPresentation(GenericKeys.SUMMARY));
  }

  @Test
  public void notDownloadedIssueIsOkAfterDownloadRequest() throws Exception {
    write("artifact.a.url=" + URL + "\nartifact.a.local=false\n");
    startOnWorkspace();
    final ArtifactInfoModel model = model(URL);
    waitForSnapshot(URL, ArtifactInfoStatus.NO_ARTIFACT);
    onEdt(new Runnable() {
      public void run() {
        // as the popup's DownloadIssueAction does
        myConnector.getArtifactLoader().subscribeArtifacts(myLife, myLife, model.getURLs(), ArtifactLoadOption.MAYBE_DOWNLOAD);
      }
    });
    waitForSnapshot(URL, ArtifactInfoStatus.WAIT_DOWNLOADING);
    waitForSnapshot(URL, ArtifactInfoStatus.OK);
    assertEquals(ArtifactInfoStatus.OK, model.getValuesSnapshot()[0].getStatus());
  }

  @Test
  public void collectionMembersAndLaterEditsArrive() throws Exception {
    String issues = "artifact.a.url=" + URL + "\nartifact.b.url=" + URL2 + "\nartifact.b.summary=Slow\n";
    write(issues + "collection.mine.name=Mine\ncollection.mine.default=true\ncollection.mine.artifacts=a\n");
    final DashboardRootNode root = new DashboardRootNode(new Controller());
    onEdt(new Runnable() {
      public void run() {
        root.setModel(new DefaultTreeModel(root));
        root.init();
      }
    });
    startOnWorkspace();
    onEdt(new Runnable() {
      public void run() {
        // as the dashboard does on its first connection
        myConnector.getArtifactCollectionConfigurationManager().requestAddDefaultCollections();
      }
    });
    assertEquals(Arrays.asList(URL), waitForMembers(root, 1));
    write(issues + "collection.mine.name=Mine\ncollection.mine.default=true\ncollection.mine.artifacts=a b\n");
    assertEquals(Arrays.asList(URL, URL2), waitForMembers(root, 2));
    assertEquals("Mine (2)", ((ArtifactCollectionNode) root.getChildAt(0)).getText());
    assertEquals("Slow", waitForSnapshot(URL2, ArtifactInfoStatus.OK).getPresentation(GenericKeys.SUMMARY));
  }

  @Test
  public void startTrackerConnects() throws Exception {
    write("tracker.name=Bugs\ntracker.application=DESKZILLA\ntracker.running=false\n");
    final List<ValueEvent> events = new ArrayList<ValueEvent>();
    myConnector.getTrackerStarter().getConnectionStatus().events().addListener(myLife, ValueEvent.class,
      new EventListener<ValueEvent>() {
        public void onEvent(ValueEvent event) {
          events.add(event);
        }
      });
    startOnWorkspace();
    flush();
    assertEquals(ConnectionState.NOT_CONNECTED, status().getConnectionState());
    onEdt(new Callable<Object>() {
      public Object call() throws IOException {
        // as util/Utils.startDeskzilla does with a workspace chosen
        myConnector.getTrackerStarter().startTracker(TrackerApplication.DESKZILLA, myFolder.getRoot());
        return null;
      }
    });
    flush();
    assertTrue(status().isConnected());
    assertEquals("Bugs", status().getTrackerName());
    assertFalse(events.isEmpty());
  }

  @Test(expected = IOException.class)
  public void startTrackerWithoutWorkspaceDataFails() throws Exception {
    myConnector.getTrackerStarter().startTracker(TrackerApplication.DESKZILLA, new File(myFolder.getRoot(), "none"));
  }

  private void write(String properties) throws IOException {
    File file = new File(myFolder.getRoot(), AlphaConnector.DATA_FILE);
    long before = file.lastModified();
    FileOutputStream out = new FileOutputStream(file);
    out.write(properties.getBytes("UTF-8"));
    out.close();
    if (file.lastModified() == before)
      file.setLastModified(before + 1000);
  }

  private void startOnWorkspace() throws Exception {
    onEdt(new Runnable() {
      public void run() {
        myConnector.getTrackerStarter().useTrackerWorkspace(myFolder.getRoot());
        myConnector.start();
      }
    });
  }

  private ArtifactInfoModel model(final String url) throws Exception {
    return onEdt(new Callable<ArtifactInfoModel>() {
      public ArtifactInfoModel call() {
        return myCache.getListModel(myLife, url);
      }
    });
  }

  private TrackerConnectionStatus status() {
    return myConnector.getTrackerStarter().getConnectionStatus().getValue();
  }

  private ArtifactInfo waitForSnapshot(final String url, final ArtifactInfoStatus status) throws Exception {
    return waitFor(new Callable<ArtifactInfo>() {
      public ArtifactInfo call() {
        ArtifactInfo info = myCache.getArtifactInfoSnapshot(url);
        return info.getStatus() == status ? info : null;
      }
    });
  }

  /** @return the URLs of the dashboard's first collection, once it has that many */
  private static List<String> waitForMembers(final DashboardRootNode root, final int count) throws Exception {
    return waitFor(new Callable<List<String>>() {
      public List<String> call() {
        if (root.getChildCount() == 0 || root.getChildAt(0).getChildCount() != count)
          return null;
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < count; i++)
          urls.add(((ArtifactInfoNode) root.getChildAt(0).getChildAt(i)).getUrl());
        return urls;
      }
    });
  }

  /** Flushes the event queue until the result is there, for at most five seconds (the connector polls each second). */
  private static <T> T waitFor(Callable<T> result) throws Exception {
    for (int i = 0; i < 100; i++) {
      T t = onEdt(result);
      if (t != null)
        return t;
      Thread.sleep(50);
    }
    fail("timed out");
    return null;
  }

  private static void flush() throws Exception {
    onEdt(new Runnable() {
      public void run() {
      }
    });
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  private static void onEdt(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  private static <T> T onEdt(final Callable<T> callable) throws Exception {
    final List<T> result = new ArrayList<T>();
    final Exception[] failure = new Exception[1];
    onEdt(new Runnable() {
      public void run() {
        try {
          result.add(callable.call());
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    });
    if (failure[0] != null)
      throw failure[0];
    return result.get(0);
  }

  private class Controller implements DashboardNodeController {
    private final CollectionsCache myCollections = new CollectionsCacheImpl();

    public Project getProject() {
      return null;
    }

    public TrackerConnector getConnector() {
      return myConnector;
    }

    public ArtifactInfoCacheImpl getArtifactInfoCache() {
      return myCache;
    }

    public void expandNode(DashboardTreeNode<?> node) {
    }

    public FileMapper getFileMapper() {
      return null;
    }

    public CollectionsCache getCollectionsCache() {
      return myCollections;
    }

    public void onBeforeNodeRemoving(DashboardTreeNode<?> treeNode) {
    }
  }
}
