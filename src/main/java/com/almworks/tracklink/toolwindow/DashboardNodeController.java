/*
 * Gives dashboard tree nodes access to shared project services, namely the project, tracker
 * connector, artifact info cache, file mapper and collections cache. Any of these may be null. It
 * also offers two callbacks: one to expand a node, and one that is called before a node is
 * removed.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.filemonitoring.FileMapper;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public interface DashboardNodeController {
	@Nullable
	Project getProject();
	@Nullable
	TrackerConnector getConnector();
	@Nullable
	ArtifactInfoCacheImpl getArtifactInfoCache();
	void expandNode(DashboardTreeNode<?> node);
	@Nullable
	FileMapper getFileMapper();
	@Nullable
	CollectionsCache getCollectionsCache();
	void onBeforeNodeRemoving(DashboardTreeNode<?> treeNode);
}
