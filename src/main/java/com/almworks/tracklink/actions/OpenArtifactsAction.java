/*
 * Offers to open the issue links in the current context in a tracker client through the tracker
 * connector. update enables the action when exactly one link is available and the tracker is
 * reachable: either the connector reports a connected tracker, or the model names Deskzilla or
 * JIRA Client as the application. It also renames the action after that tracker. actionPerformed
 * first offers to start the tracker when it is not connected, asking for confirmation unless
 * auto-start is allowed. It then hands all link URLs to the connector's artifact opener.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracker.eapi.alpha.ConnectionState;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.dialogs.StartDeskzillaConfirmationDialog;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;

public class OpenArtifactsAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    Collection<IssueLink> links = Utils.getIssueLinks(dataContext);
    TrackerConnector connector = Utils.getConnector(dataContext);
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    boolean enabled = false;
    String trackerName = null;
    // All four inputs must be present; otherwise the action stays disabled and keeps its default
    // text.
    if (links != null && links.size() > 0 && connector != null && plugin != null) {
      TrackerConnectionStatus status = connector.getTrackerStarter().getConnectionStatus().getValue();
      // A live connection takes priority, and the tracker name it reports labels the action.
      if (status != null && status.getConnectionState() == ConnectionState.CONNECTED) {
        trackerName = status.getTrackerName();
        enabled = true;
      } else {
        // Without a connection the action is still enabled for a configured Deskzilla or JIRA
        // Client; any other application leaves it disabled with no tracker name.
        TrackerApplication app = plugin.getModel().getApplication();
        if (app == TrackerApplication.DESKZILLA) {
          trackerName = "Deskzilla";
          enabled = true;
        } else if (app == TrackerApplication.JIRA_CLIENT) {
          trackerName = "JIRA Client";
          enabled = true;
        }
      }
    }
    if (enabled) {
      // More than one link disables the action, yet the tracker name still replaces the text. For
      // example, two links under a connected tracker show the renamed action greyed out.
      if (links.size() > 1) {
        enabled = false;
      }
    }

    e.getPresentation().setEnabled(enabled);
    if (trackerName != null) {
      // replace action name with the name of the tracker
      trackerName = StringBundle.get("action.openIssues.inTracker", trackerName);
      e.getPresentation().setText(trackerName);
    }
    Utils.checkVisibility(e);
  }

  public void actionPerformed(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    TrackerConnector connector = Utils.getConnector(dataContext);
    if (connector == null) {
      return;
    }
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(dataContext);
    Project project = (Project)dataContext.getData(DataConstants.PROJECT);
    Component component = (Component)dataContext.getData(DataConstants.CONTEXT_COMPONENT);
    if (plugin == null || project == null || component == null) {
      return;
    }
    Collection<IssueLink> links = Utils.getIssueLinks(dataContext);
    if (links != null && links.size() > 0) {
      if (!Utils.isDeskzillaConnected(dataContext)) {
        // start Deskzilla
        maybeStartTracker(plugin, project, e);
      }
      // Every link's URL goes to the opener in a single call.
      connector.getArtifactOpener().openArtifacts(Arrays.asList(Utils.getUrls(links)));
    }
  }

  private boolean maybeStartTracker(TrackLinkPlugin plugin, Project project, AnActionEvent e) {
    IssueLinkModel model = plugin.getModel();
    // When auto-start is not allowed the user must confirm in a dialog; any exit other than OK
    // returns false without starting the tracker.
    if (!model.isAutoStartingAllowed()) {
      StartDeskzillaConfirmationDialog confirmationDialog = new StartDeskzillaConfirmationDialog(model, project);
      confirmationDialog.show();
      if (DialogWrapper.OK_EXIT_CODE != confirmationDialog.getExitCode())
        return false;
    }
    return Utils.startDeskzilla(e);
  }

}
