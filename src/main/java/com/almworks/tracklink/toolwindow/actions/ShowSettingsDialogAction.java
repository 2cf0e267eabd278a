/*
 * Opens the plugin's configuration dialog, with the component the action was invoked from as its
 * parent. Both update and actionPerformed read the plugin and the context component from the
 * event's data context. The action is enabled only when both are present, and actionPerformed
 * checks them again and returns without effect if either is missing.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;

public class ShowSettingsDialogAction extends AnAction {
  public void update(AnActionEvent event) {
    DataContext context = event.getDataContext();
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(context);
    Component parent = (Component) context.getData(DataConstants.CONTEXT_COMPONENT);
    event.getPresentation().setEnabled(plugin != null && parent != null);
  }

  public void actionPerformed(AnActionEvent event) {
    DataContext context = event.getDataContext();
    TrackLinkPlugin plugin = Utils.getTrackLinkPlugin(context);
    Component parent = (Component) context.getData(DataConstants.CONTEXT_COMPONENT);
    if (plugin == null || parent == null)
      return;
		plugin.showConfigurationDialog(parent);
  }
}
