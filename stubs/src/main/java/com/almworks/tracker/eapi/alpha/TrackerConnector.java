// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.io.File;

/**
 * The IDE's connection to a desktop tracker. Its services exist from construction on; what they report is
 * delivered later, on the Swing event thread.
 */
public interface TrackerConnector {
  TrackerStarter getTrackerStarter();

  ArtifactLoader getArtifactLoader();

  ArtifactOpener getArtifactOpener();

  FindArtifactManager getFindArtifactManager();

  ArtifactCollectionMonitor getArtifactCollectionMonitor();

  ArtifactCollectionConfigurationManager getArtifactCollectionConfigurationManager();

  void setProperty(ConnectorProperty property, String value);

  void start();

  void stop();

  void configureLogging(File dir);
}
