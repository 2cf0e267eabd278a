/*
 * Contract for the component that tracks the selected issue collections and their artifacts. It
 * switches artifacts between active and inactive by URL, and it reports whether any URLs are
 * active.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.filemonitoring.FileMapper;

import java.util.Collection;
import java.util.Set;

public interface IssueMonitor {
  Collection<CollectionData> getSelectedCollections();
  Set<ArtifactInfo> getAllMonitoringArtifactInfos();
  void forgetCollections(Collection<CollectionData> collections);

  void activate(Collection<String> urls);
  void deactivate(Collection<String> urls);

	boolean hasActiveURLs();
	boolean hasNoActiveURLs();

	FileMapper getFileMapper();

	boolean isEmpty();
}
