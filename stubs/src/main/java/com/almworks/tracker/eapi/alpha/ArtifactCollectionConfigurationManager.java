// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.Lifespan;

public interface ArtifactCollectionConfigurationManager {
  /** lets the user pick collections in the tracker; each pick goes to the acceptors */
  void requestAddCollectionAction();

  /** hands the tracker's default collections to the acceptors */
  void requestAddDefaultCollections();

  void registerAddCollectionAcceptor(Lifespan life, AddCollectionAcceptor acceptor);
}
