// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

/**
 * Takes the tracker's requests to find references to issues in the IDE.
 */
public interface FindArtifactAcceptor {
  void acceptFindArtifacts(Collection<String> urls);
}
