// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public enum ArtifactInfoStatus {
  OK, NO_ARTIFACT, NO_CONNECTION, WAIT_CONNECTION_SETUP, WAIT_DOWNLOADING;

  public String getExternalName() {
    return name();
  }

  public boolean isOk() {
    return this == OK;
  }
}
