// Stand-in for the missing tracker client library (com.almworks.tracker.alpha): the connector, serving a workspace
// folder's tracker.properties in place of the desktop tracker application.
package com.almworks.tracker.alpha;

import com.almworks.dup.util.EventSource;
import com.almworks.dup.util.Lifespan;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.eapi.alpha.*;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class AlphaConnector implements TrackerConnector, TrackerStarter, ArtifactLoader, ArtifactOpener,
  FindArtifactManager, ArtifactCollectionMonitor, ArtifactCollectionConfigurationManager {
  private final EventSource myEvents = new EventSource();
  private final ValueModel<TrackerConnectionStatus> myStatus =
    new ValueModel<TrackerConnectionStatus>(new TrackerConnectionStatus(ConnectionState.NOT_CONNECTED, null, null));

  public TrackerStarter getTrackerStarter() { return this; }
  public ArtifactLoader getArtifactLoader() { return this; }
  public ArtifactOpener getArtifactOpener() { return this; }
  public FindArtifactManager getFindArtifactManager() { return this; }
  public ArtifactCollectionMonitor getArtifactCollectionMonitor() { return this; }
  public ArtifactCollectionConfigurationManager getArtifactCollectionConfigurationManager() { return this; }
  public void setProperty(ConnectorProperty property, String value) { }
  public void start() { }
  public void stop() { }
  public void configureLogging(File dir) { }
  public ValueModel<TrackerConnectionStatus> getConnectionStatus() { return myStatus; }
  public void startTracker(TrackerApplication application) throws IOException { }
  public void startTracker(TrackerApplication application, File workspaceDir) throws IOException { }
  public void useTrackerDiscovery(TrackerApplication application, String hint) { }
  public void useTrackerWorkspace(File workspaceDir) { }
  public EventSource events() { return myEvents; }
  public void subscribeArtifacts(Lifespan life, Lifespan requestLife, Collection<String> urls, ArtifactLoadOption option) { }
  public void openArtifacts(Collection<String> urls) { }
  public void registerFindArtifactAcceptor(Lifespan life, FindArtifactAcceptor acceptor) { }
  public void watchCollection(Lifespan life, Lifespan requestLife, String collectionId) { }
  public void requestAddCollectionAction() { }
  public void requestAddDefaultCollections() { }
  public void registerAddCollectionAcceptor(Lifespan life, AddCollectionAcceptor acceptor) { }
}
