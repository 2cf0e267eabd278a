// Stand-in for the missing tracker client library (com.almworks.tracker.alpha): the connector. In place of the desktop
// tracker application it serves the tracker.properties file of a workspace folder (TrackerData), re-read when it
// changes; the README tells how to write it.
package com.almworks.tracker.alpha;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.EventSource;
import com.almworks.dup.util.Lifespan;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.eapi.alpha.*;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Every service of the connector. Calls record what they ask and post the work; events, acceptor calls and status
 * changes are delivered later on the Swing event thread, where all the tracker state lives, and never after stop().
 */
public class AlphaConnector implements TrackerConnector, TrackerStarter, ArtifactLoader, ArtifactOpener,
  FindArtifactManager, ArtifactCollectionMonitor, ArtifactCollectionConfigurationManager {
  public static final String DATA_FILE = "tracker.properties";
  /** A request of the tracker to find issues in the IDE: a file beside the data file, one URL a line. */
  public static final String FIND_REQUEST_FILE = "find-in-ide.txt";
  private static final int POLL_MILLIS = 1000;
  private static final Logger LOG = Logger.getLogger(AlphaConnector.class.getName());
  static {
    // what the tracker does is shown (the plug-in holds its own "com.almworks" messages to warnings)
    LOG.setLevel(Level.INFO);
  }

  private final EventSource myEvents = new EventSource();
  private final ValueModel<TrackerConnectionStatus> myStatus =
    new ValueModel<TrackerConnectionStatus>(new TrackerConnectionStatus(ConnectionState.NOT_CONNECTED, null, null));
  private final List<List<String>> mySubscriptions = new CopyOnWriteArrayList<List<String>>();
  private final List<String> myWatches = new CopyOnWriteArrayList<String>();
  private final List<AddCollectionAcceptor> myAddAcceptors = new CopyOnWriteArrayList<AddCollectionAcceptor>();
  private final List<FindArtifactAcceptor> myFindAcceptors = new CopyOnWriteArrayList<FindArtifactAcceptor>();
  private final Map<ConnectorProperty, String> myProperties = new EnumMap<ConnectorProperty, String>(ConnectorProperty.class);
  private final Timer myTimer = new Timer(POLL_MILLIS, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      tick();
    }
  });
  /** bumped by stop(), so that work posted before is dropped */
  private volatile int myGeneration;
  private boolean myRunning;
  /** workspace mode; null: discovery */
  private File myWorkspace;
  /** discovery only finds a tracker of this application; null: any */
  private TrackerApplication myApplication;
  /** startTracker was called: the tracker runs whatever its file says */
  private boolean myStarted;
  private File myLogDir;

  private String myStamp;
  private TrackerData myData;
  private boolean myFailed;
  private final Set<String> myConnecting = new LinkedHashSet<String>();
  private final Set<String> myDownloading = new LinkedHashSet<String>();
  private final Set<String> myDownloaded = new HashSet<String>();
  private final Set<String> myExtraConnections = new HashSet<String>();
  private final List<String> myOpenQueue = new ArrayList<String>();

  public TrackerStarter getTrackerStarter() {
    return this;
  }

  public ArtifactLoader getArtifactLoader() {
    return this;
  }

  public ArtifactOpener getArtifactOpener() {
    return this;
  }

  public FindArtifactManager getFindArtifactManager() {
    return this;
  }

  public ArtifactCollectionMonitor getArtifactCollectionMonitor() {
    return this;
  }

  public ArtifactCollectionConfigurationManager getArtifactCollectionConfigurationManager() {
    return this;
  }

  public void setProperty(ConnectorProperty property, String value) {
    myProperties.put(property, value);
  }

  public void start() {
    trace("start");
    myRunning = true;
    myTimer.start();
    refreshSoon();
  }

  public void stop() {
    trace("stop");
    myGeneration++;
    myTimer.stop();
    myRunning = false;
    myStarted = false;
    myOpenQueue.clear();
  }

  /** Appends a line for each request the IDE makes to {@code <dir>/eapi-<SHORT_NAME>.log}. */
  public void configureLogging(File dir) {
    myLogDir = dir;
  }

  public ValueModel<TrackerConnectionStatus> getConnectionStatus() {
    return myStatus;
  }

  public void startTracker(TrackerApplication application) throws IOException {
    startTracker(application, myWorkspace);
  }

  /** Marks the tracker running; IOException when there is no tracker data to start it on. */
  public void startTracker(TrackerApplication application, File workspaceDir) throws IOException {
    trace("startTracker " + application + " " + workspaceDir);
    File file = workspaceDir == null ? dataFile() : new File(workspaceDir, DATA_FILE);
    if (!file.isFile())
      throw new IOException("No tracker data at " + file);
    if (workspaceDir != null)
      useTrackerWorkspace(workspaceDir);
    myStarted = true;
    refreshSoon();
  }

  public void useTrackerDiscovery(TrackerApplication application, String hint) {
    trace("useTrackerDiscovery " + application);
    use(null, application);
  }

  public void useTrackerWorkspace(File workspaceDir) {
    trace("useTrackerWorkspace " + workspaceDir);
    use(workspaceDir, null);
  }

  private void use(File workspace, TrackerApplication application) {
    File before = dataFile();
    myWorkspace = workspace;
    myApplication = application;
    if (!before.equals(dataFile()))
      myStarted = false;
    refreshSoon();
  }

  /** The data file: in the workspace folder, else named by tracklink.tracker.data, else in ~/.tracklink. */
  private File dataFile() {
    if (myWorkspace != null)
      return new File(myWorkspace, DATA_FILE);
    String path = System.getProperty("tracklink.tracker.data");
    if (path != null && path.length() > 0)
      return new File(path);
    return new File(new File(System.getProperty("user.home"), ".tracklink"), DATA_FILE);
  }

  public EventSource events() {
    return myEvents;
  }

  /** The second lifespan is not used: a download or connection asked for is finished by the tracker. */
  public void subscribeArtifacts(Lifespan life, Lifespan requestLife, Collection<String> urls,
    final ArtifactLoadOption option)
  {
    trace("subscribeArtifacts " + urls + " " + option);
    final List<String> list = new ArrayList<String>(urls);
    keep(mySubscriptions, list, life);
    post(new Runnable() {
      public void run() {
        if (!isConnected())
          return;
        for (String url : list) {
          if (option == ArtifactLoadOption.MAYBE_CREATE_CONNECTION_AND_DOWNLOAD && !hasConnection(url))
            myConnecting.add(url);
          else if (option != ArtifactLoadOption.NONE && hasConnection(url) && !isLocal(url))
            myDownloading.add(url);
          myEvents.fire(new ArtifactInfoEvent(info(url)));
        }
      }
    });
  }

  /** The tracker shows the issues once it runs (here they are logged); dropped when it neither runs nor starts. */
  public void openArtifacts(final Collection<String> urls) {
    trace("openArtifacts " + urls);
    post(new Runnable() {
      public void run() {
        if (isConnected() || myStarted)
          myOpenQueue.addAll(urls);
        if (isConnected())
          flushOpened();
      }
    });
  }

  public void registerFindArtifactAcceptor(Lifespan life, FindArtifactAcceptor acceptor) {
    keep(myFindAcceptors, acceptor, life);
  }

  /** The second lifespan is not used. */
  public void watchCollection(Lifespan life, Lifespan requestLife, final String collectionId) {
    trace("watchCollection " + collectionId);
    keep(myWatches, collectionId, life);
    post(new Runnable() {
      public void run() {
        if (isConnected())
          publishCollection(collectionId);
      }
    });
  }

  /** The user picks one of the collections not watched yet (all of them when there is no screen). */
  public void requestAddCollectionAction() {
    trace("requestAddCollectionAction");
    post(new Runnable() {
      public void run() {
        List<TrackerData.Collection> free = freeCollections(false);
        if (free.isEmpty() || GraphicsEnvironment.isHeadless()) {
          offer(free);
          return;
        }
        Object pick = JOptionPane.showInputDialog(null, "Collection to add:", myData.myName,
          JOptionPane.QUESTION_MESSAGE, null, free.toArray(), free.get(0));
        if (pick != null)
          offer(Collections.singletonList((TrackerData.Collection) pick));
      }
    });
  }

  public void requestAddDefaultCollections() {
    trace("requestAddDefaultCollections");
    post(new Runnable() {
      public void run() {
        offer(freeCollections(true));
      }
    });
  }

  public void registerAddCollectionAcceptor(Lifespan life, AddCollectionAcceptor acceptor) {
    keep(myAddAcceptors, acceptor, life);
  }

  private List<TrackerData.Collection> freeCollections(boolean defaultsOnly) {
    List<TrackerData.Collection> result = new ArrayList<TrackerData.Collection>();
    if (isConnected()) {
      for (TrackerData.Collection c : myData.myCollections.values()) {
        if ((c.myDefault || !defaultsOnly) && !myWatches.contains(c.myId))
          result.add(c);
      }
    }
    return result;
  }

  private void offer(List<TrackerData.Collection> collections) {
    for (TrackerData.Collection c : collections) {
      for (AddCollectionAcceptor acceptor : myAddAcceptors)
        acceptor.acceptAddCollection(collectionData(c));
    }
  }

  private static CollectionData collectionData(TrackerData.Collection c) {
    return new CollectionData(c.myId, true, Collections.singletonMap(CollectionData.COLLECTION_NAME, c.myName));
  }

  /**
   * On the event thread, each second and after each call: re-reads the data file when it changed, finishes the
   * requests made (a connection set up, then a download), and tells what changed.
   */
  private void tick() {
    if (!myRunning)
      return;
    boolean changed = readIfChanged();
    boolean wasConnected = isConnected();
    TrackerConnectionStatus status = status(wasConnected);
    TrackerConnectionStatus old = myStatus.getValue();
    if (status.getConnectionState() != old.getConnectionState()
      || !Objects.equals(status.getTrackerName(), old.getTrackerName())
      || !Objects.equals(status.getWorkspaceDirectory(), old.getWorkspaceDirectory()))
      myStatus.setValue(status);
    if (!isConnected())
      return;
    if (!myDownloading.isEmpty()) {
      myDownloaded.addAll(myDownloading);
      myDownloading.clear();
      changed = true;
    }
    for (String url : myConnecting) {
      myExtraConnections.add(TrackerData.serverOf(url));
      if (!isLocal(url))
        myDownloading.add(url);
      changed = true;
    }
    myConnecting.clear();
    if (changed || !wasConnected)
      publishAll();
    flushOpened();
    readFindRequest();
  }

  private boolean readIfChanged() {
    File file = dataFile();
    String stamp = file.getAbsolutePath() + " " + file.lastModified() + " " + file.length();
    if (stamp.equals(myStamp))
      return false;
    myStamp = stamp;
    myData = null;
    myFailed = false;
    if (file.isFile()) {
      try {
        myData = new TrackerData(file);
        recordInstalled(myData.myApplication, file);
      } catch (Exception e) {
        LOG.log(Level.WARNING, "cannot read " + file, e);
        myFailed = true;
      }
    }
    return true;
  }

  private TrackerConnectionStatus status(boolean wasConnected) {
    ConnectionState state;
    if (myFailed)
      state = ConnectionState.CONNECTION_FAILED;
    else if (myData == null || (!myData.myRunning && !myStarted) ||
      (myApplication != null && myData.myApplication != null && myApplication != myData.myApplication))
      state = wasConnected || myStatus.getValue().getConnectionState() == ConnectionState.CONNECTION_CLOSED ?
        ConnectionState.CONNECTION_CLOSED : ConnectionState.NOT_CONNECTED;
    else
      return new TrackerConnectionStatus(ConnectionState.CONNECTED, myData.myName,
        dataFile().getAbsoluteFile().getParent());
    return new TrackerConnectionStatus(state, null, null);
  }

  /** What an installer of the application would record; the plug-in checks it. */
  private static void recordInstalled(TrackerApplication application, File file) {
    if (application == null)
      return;
    Preferences node = Preferences.userRoot().node("com/almworks/applications");
    String key = application == TrackerApplication.DESKZILLA ? "deskzilla" : "jiraclient";
    if (node.get(key, null) == null)
      node.put(key, file.getAbsoluteFile().getParent());
  }

  private void publishAll() {
    Set<String> urls = new LinkedHashSet<String>();
    for (List<String> subscription : mySubscriptions)
      urls.addAll(subscription);
    for (String url : urls)
      myEvents.fire(new ArtifactInfoEvent(info(url)));
    for (String id : new LinkedHashSet<String>(myWatches))
      publishCollection(id);
  }

  /**
   * The whole membership, then the members' infos (the plug-in's cache starts listening when the membership makes
   * it look the members up); an invalid collection when the tracker has no such one.
   */
  private void publishCollection(String id) {
    TrackerData.Collection c = myData.myCollections.get(id);
    if (c == null) {
      myEvents.fire(new CollectionUpdateEvent(Collections.<ArtifactInfo>emptyList(),
        new CollectionData(id, false, Collections.<String, Object>emptyMap())));
      return;
    }
    List<ArtifactInfo> infos = new ArrayList<ArtifactInfo>();
    for (String url : c.myUrls)
      infos.add(info(url));
    myEvents.fire(new CollectionUpdateEvent(infos, collectionData(c)));
    for (ArtifactInfo info : infos)
      myEvents.fire(new ArtifactInfoEvent(info));
  }

  private void flushOpened() {
    for (String url : myOpenQueue) {
      LOG.info("Opened in the tracker: " + url);
      trace("opened " + url);
    }
    myOpenQueue.clear();
  }

  private void readFindRequest() {
    File file = new File(dataFile().getAbsoluteFile().getParentFile(), FIND_REQUEST_FILE);
    if (!file.isFile())
      return;
    List<String> urls = new ArrayList<String>();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          if (line.trim().length() > 0)
            urls.add(line.trim());
        }
      } finally {
        reader.close();
      }
    } catch (IOException e) {
      LOG.log(Level.WARNING, "cannot read " + file, e);
    }
    if (!file.delete())
      return;
    trace("find request " + urls);
    for (FindArtifactAcceptor acceptor : myFindAcceptors)
      acceptor.acceptFindArtifacts(urls);
  }

  private boolean isConnected() {
    return myRunning && myStatus.getValue().isConnected();
  }

  private boolean hasConnection(String url) {
    Set<String> servers = new HashSet<String>(myExtraConnections);
    servers.addAll(myData.myConnections);
    for (String server : servers) {
      if (url.startsWith(server))
        return true;
    }
    return false;
  }

  private boolean isLocal(String url) {
    TrackerData.Artifact a = myData.myArtifacts.get(url);
    return a != null && (a.myLocal || myDownloaded.contains(url));
  }

  private ArtifactInfo info(String url) {
    TrackerData.Artifact a = myData.myArtifacts.get(url);
    Map<ArtifactPresentationKey, Object> values = new HashMap<ArtifactPresentationKey, Object>();
    values.put(GenericKeys.ID, a != null ? a.myId : TrackerData.idOf(url));
    ArtifactInfoStatus status;
    if (!hasConnection(url)) {
      status = myConnecting.contains(url) ? ArtifactInfoStatus.WAIT_CONNECTION_SETUP : ArtifactInfoStatus.NO_CONNECTION;
    } else if (isLocal(url)) {
      status = ArtifactInfoStatus.OK;
      values.put(GenericKeys.SUMMARY, a.mySummary);
      values.put(GenericKeys.SHORT_DESCRIPTION_HTML, "<b>" + html(a.myId) + "</b> " + html(a.mySummary));
      values.put(GenericKeys.LONG_DESCRIPTION_HTML, "<div class=\"url\">" + html(url) + "</div><div class=\"header\">" +
        html(a.myId) + ": " + html(a.mySummary) + "</div><div class=\"value\">" + html(a.myDescription) + "</div>");
    } else {
      status = myDownloading.contains(url) ? ArtifactInfoStatus.WAIT_DOWNLOADING : ArtifactInfoStatus.NO_ARTIFACT;
    }
    return new Info(url, status, myData.myTimestamp, values);
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private void refreshSoon() {
    myStamp = null;
    post(new Runnable() {
      public void run() {
        tick();
      }
    });
  }

  private void post(final Runnable job) {
    final int generation = myGeneration;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (generation == myGeneration)
          job.run();
      }
    });
  }

  private static <T> void keep(final List<T> list, final T item, Lifespan life) {
    list.add(item);
    life.add(new Detach() {
      protected void doDetach() {
        list.remove(item);
      }
    });
  }

  private void trace(String line) {
    if (myLogDir == null)
      return;
    try {
      Writer writer = new FileWriter(new File(myLogDir, "eapi-" + myProperties.get(ConnectorProperty.SHORT_NAME) + ".log"), true);
      try {
        writer.write(new Date() + " " + line + "\n");
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      LOG.log(Level.WARNING, "cannot log", e);
    }
  }

  private static final class Info implements ArtifactInfo {
    private final String myUrl;
    private final ArtifactInfoStatus myStatus;
    private final long myTimestamp;
    private final Map<ArtifactPresentationKey, Object> myValues;

    Info(String url, ArtifactInfoStatus status, long timestamp, Map<ArtifactPresentationKey, Object> values) {
      myUrl = url;
      myStatus = status;
      myTimestamp = timestamp;
      myValues = values;
    }

    public String getUrl() {
      return myUrl;
    }

    public ArtifactInfoStatus getStatus() {
      return myStatus;
    }

    public long getTimestamp() {
      return myTimestamp;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPresentation(ArtifactPresentationKey<T> key) {
      return (T) myValues.get(key);
    }

    public Collection<ArtifactPresentationKey> getApplicableKeys() {
      return myValues.keySet();
    }
  }
}
