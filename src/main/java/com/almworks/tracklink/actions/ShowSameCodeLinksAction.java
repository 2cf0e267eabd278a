/*
 * Searches the project for other code references to the issue links in the current context by
 * passing their URLs to FindUtils.findUsages.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.findusages.FindUtils;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public class ShowSameCodeLinksAction extends AnAction {

  @Override
  public void update(AnActionEvent e) {
    Collection<IssueLink> links = Utils.getIssueLinks(e.getDataContext());
    Project project = (Project)e.getDataContext().getData(DataConstants.PROJECT);
    // Only visibility is set here; actionPerformed repeats the null and empty checks before
    // searching.
    e.getPresentation().setVisible(links != null && links.size() > 0 && project != null);
  }

  public void actionPerformed(AnActionEvent e) {
    final Project project = (Project)e.getDataContext().getData(DataConstants.PROJECT);
    Collection<IssueLink> links = Utils.getIssueLinks(e.getDataContext());
    if (links == null || project == null || links.size() == 0) {
      return;
    }
    String[] urls = Utils.getUrls(links);
    FindUtils.findUsages(project, urls);
  }
}
