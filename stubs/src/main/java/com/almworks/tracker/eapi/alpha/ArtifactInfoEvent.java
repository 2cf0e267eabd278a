// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

public class ArtifactInfoEvent {
  private final ArtifactInfo myArtifactInfo;

  public ArtifactInfoEvent(ArtifactInfo info) {
    myArtifactInfo = info;
  }

  public ArtifactInfo getArtifactInfo() {
    return myArtifactInfo;
  }
}
