// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.ValueModel;

import java.io.File;
import java.io.IOException;

public interface TrackerStarter {
  /** never holds null */
  ValueModel<TrackerConnectionStatus> getConnectionStatus();

  void startTracker(TrackerApplication application) throws IOException;

  void startTracker(TrackerApplication application, File workspaceDir) throws IOException;

  /** looks for a running tracker of that application (any, when null); the hint is not used */
  void useTrackerDiscovery(TrackerApplication application, String hint);

  void useTrackerWorkspace(File workspaceDir);
}
