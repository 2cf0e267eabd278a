/*
 * Deactivates the URLs of the selected artifact nodes. The action is offered only while the
 * dashboard has at least one active URL.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;

import java.util.Collection;

public class StopWorkAction extends ArtifactInfoNodeCollectionAction {
	protected boolean isDashboardReady(Dashboard dashboard) {
		return dashboard.hasActiveURLs();
	}

	protected void perform(Dashboard dashboard, Collection<ArtifactInfoNode> data) {
		dashboard.deactivate(getUrls(data));
	}
}
