/*
 * Asks the tracker to start its own add-collection flow. The action is enabled only while the
 * tracker is connected, and it does nothing when the data context yields no connector.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

public class AddIssueCollectionAction extends AnAction {
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    presentation.setEnabled(Utils.isDeskzillaConnected(e.getDataContext()));
		Utils.checkVisibility(e);
  }

  public void actionPerformed(final AnActionEvent e) {
    TrackerConnector connector = Utils.getConnector(e.getDataContext());
    if (connector != null) {
      connector.getArtifactCollectionConfigurationManager().requestAddCollectionAction();
    }
  }
}
