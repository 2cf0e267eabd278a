// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import com.almworks.dup.util.EventSource;
import com.almworks.dup.util.Lifespan;

import java.util.Collection;

public interface ArtifactLoader {
  /** {@link ArtifactInfoEvent}s of the subscribed URLs */
  EventSource events();

  /**
   * Reports each URL's info and its later changes until the first lifespan ends; the option asks the tracker to
   * download the issues it lacks (and first to set up a connection to their server).
   */
  void subscribeArtifacts(Lifespan life, Lifespan requestLife, Collection<String> urls, ArtifactLoadOption option);
}
