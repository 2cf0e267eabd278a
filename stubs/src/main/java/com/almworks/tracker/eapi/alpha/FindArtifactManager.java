// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.Lifespan;

public interface FindArtifactManager {
  void registerFindArtifactAcceptor(Lifespan life, FindArtifactAcceptor acceptor);
}
