// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.EventSource;
import com.almworks.dup.util.Lifespan;

public interface ArtifactCollectionMonitor {
  /** {@link CollectionUpdateEvent}s of the watched collections */
  EventSource events();

  void watchCollection(Lifespan life, Lifespan requestLife, String collectionId);
}
