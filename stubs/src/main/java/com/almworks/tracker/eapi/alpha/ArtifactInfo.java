// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

/**
 * What the tracker knows of one issue, identified by its URL, as of its timestamp.
 */
public interface ArtifactInfo {
  String getUrl();

  ArtifactInfoStatus getStatus();

  long getTimestamp();

  <T> T getPresentation(ArtifactPresentationKey<T> key);

  Collection<ArtifactPresentationKey> getApplicableKeys();
}
