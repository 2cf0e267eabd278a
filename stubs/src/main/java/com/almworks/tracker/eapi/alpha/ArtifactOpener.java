// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.Collection;

public interface ArtifactOpener {
  void openArtifacts(Collection<String> urls);
}
