/*
 * Shows an info dialog for the issue link in the current context, using the artifact info cache
 * and the tracker connector. update shows and enables the action only when a link and a connector
 * are found. actionPerformed also needs a context component and the cache before opening the
 * dialog near the editor caret.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.popup.ArtifactInfoDialogWrapper;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class ShowArtifactInfoAction extends AnAction {

  @Override
  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackerConnector connector = Utils.getConnector(dataContext);
    // this is ugly - it is a bit hard to get active element from popup menu
    boolean lookAtDashboard = false;
    InputEvent event = e.getInputEvent();
    if (event instanceof KeyEvent) {
      int modifiersEx = event.getModifiersEx();
      int check = KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
      // All three modifiers must be held for the dashboard lookup, because the masked bits must
      // equal the full mask; Ctrl+Shift alone leaves lookAtDashboard false.
      if ((modifiersEx & check) == check)
        lookAtDashboard = true;
    }

    IssueLink link = Utils.getIssueLink(dataContext, lookAtDashboard);
    e.getPresentation().setEnabled(link != null && connector != null);
    // Visibility follows enablement, so the entry is hidden when there is no link or no connector.
    e.getPresentation().setVisible(link != null && connector != null);
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackerConnector connector = Utils.getConnector(dataContext);
    // Here any key event switches to the dashboard lookup regardless of modifiers; other
    // invocations use the ordinary lookup.
    boolean lookAtDashboard = e.getInputEvent() instanceof KeyEvent;
    IssueLink link = Utils.getIssueLink(dataContext, lookAtDashboard);
    ArtifactInfoCache infoCache = Utils.getArtifactInfoCache();
    Component component = (Component)dataContext.getData(DataConstants.CONTEXT_COMPONENT);
    Editor editor = (Editor)dataContext.getData(DataConstants.EDITOR);
    if (component != null && infoCache != null && link != null && connector != null) {
      // Without an editor the point stays null and the dialog keeps its default placement.
      Point point = (editor != null) ? Utils.getCaretScreenPoint(editor) : null;
      ArtifactInfoDialogWrapper dialog =
        new ArtifactInfoDialogWrapper(component, infoCache, link.getURL(), connector);
      if (point != null)
        dialog.setLocation(point);
      dialog.show();
    }
  }
}
