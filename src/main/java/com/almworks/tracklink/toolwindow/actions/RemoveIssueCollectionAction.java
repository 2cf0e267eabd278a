/*
 * Removes the issue collections selected in the dashboard after the user confirms with Yes. update
 * enables the action only when a dashboard exists and its "DashboardSelection" data is non-empty.
 * actionPerformed reads the same selection, builds the confirmation text from the selection size
 * and, for a single collection, its name. It then calls forgetCollections if the answer is Yes.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;

import java.util.Collection;

public class RemoveIssueCollectionAction extends AnAction {
  public void update(AnActionEvent event) {
		// The finally block makes checkVisibility run whether or not the dashboard lookup returns
		// early.
		try {
			Dashboard dashboard = Utils.getDashboard(event.getDataContext());
			if (dashboard == null) {
				event.getPresentation().setEnabled(false);
				return;
			}
			Collection<CollectionData> selection = (Collection) dashboard.getData("DashboardSelection");
			event.getPresentation().setEnabled(selection != null && !selection.isEmpty());
		} finally {
			Utils.checkVisibility(event);
		}
  }

  public void actionPerformed(AnActionEvent event) {
    Dashboard dashboard = Utils.getDashboard(event.getDataContext());
    if (dashboard == null) {
      event.getPresentation().setEnabled(false);
      return;
    }
    Collection<CollectionData> selection = (Collection<CollectionData>) dashboard.getData("DashboardSelection");
    if (selection == null || selection.isEmpty()) {
      return;
    }

    // The name is looked up only for a single selection. With, say, three collections selected,
    // the message gets the count 3 and the blank default name.
    String collectionName = "";
    if (selection.size() == 1)
      collectionName = (String) selection.iterator().next().getProperty(CollectionData.COLLECTION_NAME);
    int res = Messages.showYesNoDialog(
            dashboard.getComponent(),
            StringBundle.get("RemoveIssueCollection.Confirmation", selection.size(), collectionName),
            StringBundle.get("RemoveIssueCollection.Confirmation.Title"),
            Messages.getQuestionIcon());
    // 0 is the "Yes" answer
    if (0 == res) {
      dashboard.forgetCollections(selection);
    }
  }
}
