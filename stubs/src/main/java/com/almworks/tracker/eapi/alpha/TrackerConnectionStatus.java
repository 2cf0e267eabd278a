// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

/**
 * Whether the connector reaches a tracker, and which one.
 */
public class TrackerConnectionStatus {
  private final ConnectionState myConnectionState;
  private final String myTrackerName;
  private final String myWorkspaceDirectory;

  public TrackerConnectionStatus(ConnectionState state, String trackerName, String workspaceDirectory) {
    myConnectionState = state;
    myTrackerName = trackerName;
    myWorkspaceDirectory = workspaceDirectory;
  }

  public boolean isConnected() {
    return myConnectionState == ConnectionState.CONNECTED;
  }

  public ConnectionState getConnectionState() {
    return myConnectionState;
  }

  public String getTrackerName() {
    return myTrackerName;
  }

  public String getWorkspaceDirectory() {
    return myWorkspaceDirectory;
  }
}
