/*
 * Base for actions that work on the artifact nodes the project's Dashboard returns under the
 * "ArtifactInfoNodes" data key. update enables the action only when the project and dashboard
 * exist, the subclass's isDashboardReady passes, and at least one node is present. actionPerformed
 * reads the nodes again and passes a non-empty collection to the subclass's perform.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class ArtifactInfoNodeCollectionAction extends AnAction {

  public void update(AnActionEvent event) {
    Project project = (Project) event.getDataContext().getData(DataConstants.PROJECT);
    // The finally block makes checkVisibility run on every early return as well as on the normal
    // path.
    try {
      if (project == null) {
        event.getPresentation().setEnabled(false);
        return;
      }
      Dashboard dashboard = project.getComponent(Dashboard.class);
      if (dashboard == null || !isDashboardReady(dashboard)) {
        event.getPresentation().setEnabled(false);
        return;
      }

      // The data is fetched untyped and cast unchecked, so the dashboard must return
      // ArtifactInfoNode items for this key.
      Collection<ArtifactInfoNode> data = (Collection) dashboard.getData("ArtifactInfoNodes");
      event.getPresentation().setEnabled(data != null && !data.isEmpty());
    } finally {
			Utils.checkVisibility(event);
		}
  }

	protected abstract boolean isDashboardReady(Dashboard dashboard);

  public void actionPerformed(AnActionEvent event) {
    Project project = (Project) event.getDataContext().getData(DataConstants.PROJECT);
    if (project == null)
      return;
    Dashboard dashboard = project.getComponent(Dashboard.class);
    if (dashboard == null)
      return;
    // Only the presence of nodes is checked again here; isDashboardReady is not called.
    Collection<ArtifactInfoNode> data = (Collection) dashboard.getData("ArtifactInfoNodes");
    if (data != null && !data.isEmpty()) {
			perform(dashboard, data);
		}
  }

	protected abstract void perform(Dashboard dashboard, Collection<ArtifactInfoNode> data);

	protected static Collection<String> getUrls(Collection<ArtifactInfoNode> data) {
		// A LinkedHashSet drops repeated URLs but keeps the nodes' order. For example, nodes with
		// URLs a, b, a give [a, b].
		Collection<String> urls = new LinkedHashSet<String>();
		for (ArtifactInfoNode node : data) {
			urls.add(node.getUrl());
		}
		return urls;
	}
}
