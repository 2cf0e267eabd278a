/*
 * Opens each issue link in the current context in the web browser, one launch per link, for one to
 * MAX_OPEN links.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.util.Utils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collection;

public class OpenArtifactsInBrowserAction extends AnAction {
  /**
   * Caps how many browser windows one invocation can open; with 11 links both update and
   * actionPerformed treat the action as disabled.
   */
  private static final int MAX_OPEN = 10;

  @Override
  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Collection<IssueLink> links = Utils.getIssueLinks(dataContext);
    boolean enabled = (links != null && links.size() > 0 && links.size() <= MAX_OPEN);
    e.getPresentation().setEnabled(enabled);
    Utils.checkVisibility(e);
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Collection<IssueLink> links = Utils.getIssueLinks(dataContext);
    // The same bounds are checked again here, so an invocation outside update still launches
    // nothing unless there are one to MAX_OPEN links.
    boolean enabled = (links != null && links.size() > 0 && links.size() <= MAX_OPEN);
    if (!enabled) {
      return;
    }
    for (IssueLink link : links) {
      String url = link.getURL();
      BrowserUtil.launchBrowser(url);
    }
  }

}
