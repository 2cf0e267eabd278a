/*
 * Lets the user launch the tracker desktop application from the dashboard. The action is enabled
 * and visible only when a chain of conditions holds, and is hidden otherwise. actionPerformed
 * hands the launch to Utils.startDeskzilla.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;

public class StartDeskzillaAction extends AnAction {
  public void update(final AnActionEvent event) {
    final Presentation pres = event.getPresentation();
    boolean visible = false;
    Dashboard dashboard = Utils.getDashboard(event.getDataContext());
    if (dashboard != null) {
      TrackerApplication app = dashboard.getModel().getApplication();
				String productId = null;
				// Only these two applications map to a product id. Any other application leaves it
				// null and keeps the action hidden.
				if (app == TrackerApplication.DESKZILLA) {
					productId = "deskzilla";
				} else if (app == TrackerApplication.JIRA_CLIENT) {
					productId = "jiraclient";
				}

			if (productId != null) {
	      // The install check takes the product id string, so JIRA_CLIENT is looked up as
	      // "jiraclient".
	      visible = TrackerInstallHelper.isInstalled(productId);
        if (visible) {
          TrackerConnector tc = dashboard.getConnector();
          // Shown only when the product is installed, a connector exists and the tracker is not
          // connected yet (or its status is not known yet).
          visible = tc != null && !Utils.isDeskzillaConnected(event.getDataContext());
        }

      }
    }
    // Enabled and visible are set from the same flag, so the action never appears greyed out; it
    // is either usable or hidden.
    pres.setEnabled(visible);
    pres.setVisible(visible);
  }

  public void actionPerformed(AnActionEvent event) {
    Utils.startDeskzilla(event);
  }
}
