// Stand-in for the missing tracker client library (com.almworks.tracker.eapi.alpha), written from the plug-in's calls.
package com.almworks.tracker.eapi.alpha;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The whole current membership of a collection.
 */
public class CollectionUpdateEvent {
  private final Collection<ArtifactInfo> myArtifacts;
  private final CollectionData myCollectionData;

  public CollectionUpdateEvent(Collection<ArtifactInfo> artifacts, CollectionData data) {
    myArtifacts = new ArrayList<ArtifactInfo>(artifacts);
    myCollectionData = data;
  }

  public CollectionData getCollectionData() {
    return myCollectionData;
  }

  /** @return the members' URLs, each once, in order */
  public Collection<String> getArtifactUrls() {
    Collection<String> urls = new LinkedHashSet<String>();
    for (ArtifactInfo info : myArtifacts)
      urls.add(info.getUrl());
    return new ArrayList<String>(urls);
  }
}
