/*
 * Toggles the dashboard between tree view and its other view. It shows as selected while the
 * dashboard reports tree view, and setting it passes the new state to switchView. Without a
 * dashboard it is disabled and unselected, and setting it does nothing.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

public class SwitchViewAction extends ToggleAction {
  public void update(AnActionEvent event) {
    // The superclass update refreshes the toggle's selected state before enablement is set below.
    super.update(event);
		Dashboard dashboard = Utils.getDashboard(event.getDataContext());
		event.getPresentation().setEnabled(dashboard != null);
  }

  public boolean isSelected(AnActionEvent event) {
		Dashboard dashboard = Utils.getDashboard(event.getDataContext());
		return dashboard != null && dashboard.nowIsTreeView();

  }

  public void setSelected(AnActionEvent event, boolean state) {
    Dashboard dashboard = Utils.getDashboard(event.getDataContext());
    if (dashboard != null) {
      dashboard.switchView(state);
    }
  }
}
