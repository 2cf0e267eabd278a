package com.almworks.tracker.alpha;

import com.almworks.dup.util.DetachComposite;
import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.Lifespan;
import com.almworks.dup.util.ValueEvent;
import com.almworks.tracker.eapi.alpha.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.SwingUtilities;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/**
 * Drives the connector as the dashboard and the issue cache do: calls on the event thread, events read there.
 */
public class AlphaConnectorTest {
  private static final String URL = "http://bugs.example.org/show_bug.cgi?id=12";
  private static final String URL2 = "http://bugs.example.org/show_bug.cgi?id=13";

  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();
  private final AlphaConnector myConnector = new AlphaConnector();
  private final DetachComposite myLife = new DetachComposite();
  private final List<ArtifactInfo> myInfos = new ArrayList<ArtifactInfo>();
  private final List<CollectionUpdateEvent> myCollections = new ArrayList<CollectionUpdateEvent>();

  @Before
  public void listen() {
    myConnector.getArtifactLoader().events().addListener(Lifespan.FOREVER, ArtifactInfoEvent.class,
      new EventListener<ArtifactInfoEvent>() {
        public void onEvent(ArtifactInfoEvent event) {
          myInfos.add(event.getArtifactInfo());
        }
      });
    myConnector.getArtifactCollectionMonitor().events().addListener(myLife, CollectionUpdateEvent.class,
      new EventListener<CollectionUpdateEvent>() {
        public void onEvent(CollectionUpdateEvent event) {
          myCollections.add(event);
        }
      });
  }

  @After
  public void stop() throws Exception {
    onEdt(new Runnable() {
      public void run() {
        myLife.detach();
        myConnector.stop();
      }
    });
  }

  @Test
  public void listedIssueArrivesWithItsSummary() throws Exception {
    write("artifact.a.url=" + URL + "\nartifact.a.summary=Crash on save\n");
    startOnWorkspace();
    subscribe(URL, ArtifactLoadOption.NONE);
    ArtifactInfo info = waitForInfo(URL, ArtifactInfoStatus.OK);
    assertEquals("Crash on save", info.getPresentation(GenericKeys.SUMMARY));
    assertEquals("12", info.getPresentation(GenericKeys.ID));
  }

  @Test
  public void notDownloadedIssueIsOkAfterDownloadRequest() throws Exception {
    write("artifact.a.url=" + URL + "\nartifact.a.local=false\n");
    startOnWorkspace();
    subscribe(URL, ArtifactLoadOption.NONE);
    waitForInfo(URL, ArtifactInfoStatus.NO_ARTIFACT);
    subscribe(URL, ArtifactLoadOption.MAYBE_DOWNLOAD);
    waitForInfo(URL, ArtifactInfoStatus.WAIT_DOWNLOADING);
    waitForInfo(URL, ArtifactInfoStatus.OK);
  }

  @Test
  public void collectionMembersAndLaterEditsArrive() throws Exception {
    String issues = "artifact.a.url=" + URL + "\nartifact.b.url=" + URL2 + "\nartifact.b.summary=Slow\n";
    write(issues + "collection.mine.name=Mine\ncollection.mine.artifacts=a\n");
    startOnWorkspace();
    onEdt(new Runnable() {
      public void run() {
        myConnector.getArtifactCollectionMonitor().watchCollection(myLife, myLife, "mine");
      }
    });
    assertEquals(Arrays.asList(URL), waitForCollection(1).getArtifactUrls());
    write(issues + "collection.mine.name=Mine\ncollection.mine.artifacts=a b\n");
    CollectionUpdateEvent event = waitForCollection(2);
    assertEquals(Arrays.asList(URL, URL2), event.getArtifactUrls());
    assertEquals("Mine", event.getCollectionData().getProperty(CollectionData.COLLECTION_NAME));
    assertEquals("Slow", waitForInfo(URL2, ArtifactInfoStatus.OK).getPresentation(GenericKeys.SUMMARY));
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

  private void subscribe(final String url, final ArtifactLoadOption option) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        myConnector.getArtifactLoader().subscribeArtifacts(myLife, myLife, Collections.singletonList(url), option);
      }
    });
  }

  private TrackerConnectionStatus status() {
    return myConnector.getTrackerStarter().getConnectionStatus().getValue();
  }

  private ArtifactInfo waitForInfo(final String url, final ArtifactInfoStatus status) throws Exception {
    return waitFor(new Callable<ArtifactInfo>() {
      public ArtifactInfo call() {
        for (ArtifactInfo info : myInfos) {
          if (info.getUrl().equals(url) && info.getStatus() == status)
            return info;
        }
        return null;
      }
    });
  }

  private CollectionUpdateEvent waitForCollection(final int count) throws Exception {
    return waitFor(new Callable<CollectionUpdateEvent>() {
      public CollectionUpdateEvent call() {
        return myCollections.size() < count ? null : myCollections.get(count - 1);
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
}
