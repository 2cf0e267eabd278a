/*
 * Activates the URLs of the selected artifact nodes. The action is offered only while the
 * dashboard has no active URL.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;

import java.util.Collection;

public class StartWorkAction extends ArtifactInfoNodeCollectionAction {
	protected boolean isDashboardReady(Dashboard dashboard) {
		return dashboard.hasNoActiveURLs();
	}

	protected void perform(Dashboard dashboard, Collection<ArtifactInfoNode> data) {
		dashboard.activate(getUrls(data));
	}
}
