/*
 * IntelliJ action that shows a diff between the two most recent VCS history entries of the file in
 * the current data context. update enables and labels the action only when a project and a valid
 * file that is not a directory are present. actionPerformed repeats those checks, reads the file
 * history through VCSUtil and passes the last two revisions to showDiffDialog, which loads their
 * contents and opens the IDE diff tool. VCS and I/O failures are logged as warnings and no diff is
 * shown.
 */
package com.almworks.tracklink.vcslinks.actions;

import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.vcslinks.CustomDiffContent;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diff.DiffManager;
import com.intellij.openapi.diff.DiffTool;
import com.intellij.openapi.diff.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.List;

public class ShowDiffAction extends AnAction {
  public void update(AnActionEvent e) {
    super.update(e);
    DataContext dataContext = e.getDataContext();
    VirtualFile file = (VirtualFile) dataContext.getData(DataConstants.VIRTUAL_FILE);
    Project project = (Project) dataContext.getData(DataConstants.PROJECT);
    boolean enabled = isFileAppropriate(file);
    // The action is enabled only when both a usable file and a project exist. When it is disabled
    // the text is set to null, and the "?" placeholder name is used only when no file is present.
    e.getPresentation().setEnabled(enabled && project != null);
    String name = file == null ? "?" : file.getName();
    e.getPresentation().setText(enabled && project != null ? StringBundle.get("usages.show.diff", name) : null);
  }

  private boolean isFileAppropriate(VirtualFile file) {
    return file != null && !file.isDirectory() && file.isValid();
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = (Project) dataContext.getData(DataConstants.PROJECT);
    VirtualFile file = (VirtualFile) dataContext.getData(DataConstants.VIRTUAL_FILE);
    // update only changes the presentation, so these guards are what keep a missing project or an
    // unusable file from reaching the VCS calls.
    if (project == null) {
      Log.debug("no project");
      return;
    }
    if (!isFileAppropriate(file)) {
      Log.debug("No appropriate file");
      return;
    }
    try {
      List<VcsFileRevision> revisions = VCSUtil.getRevisionsFromVcsHistory(file, project);
      // Requires at least two history entries, sorted oldest first: the newest becomes the left
      // content and the one before it the right. With fewer, nothing is shown.
      if (revisions.size() < 2) {
        Log.debug("fewer than two revisions");
        return;
      }
      // For example, with five entries, index 4 is passed as v1 and index 3 as v2.
      VcsFileRevision lastRevision = revisions.get(revisions.size() - 1);
      VcsFileRevision preLastRevision = revisions.get(revisions.size() - 2);
      showDiffDialog(lastRevision, preLastRevision, project, file);
    }
    catch (VcsException e1) {
      Log.warn("cannot show diff", e1);
    }
    catch (IOException e1) {
      Log.warn("cannot show diff", e1);
    }
  }

  private void showDiffDialog(VcsFileRevision v1, VcsFileRevision v2, Project project, VirtualFile file) throws VcsException, IOException {

    // Both contents are loaded before the request is built, so a load failure surfaces as
    // VcsException or IOException before any diff window opens. The first argument fills the left
    // side and its title.
    v1.loadContent();
    v2.loadContent();
    DiffManager diff = DiffManager.getInstance();
    DiffTool ideaDiffTool = diff.getIdeaDiffTool();
    SimpleDiffRequest request = new SimpleDiffRequest(project, file.getPath());
    request.setContents(new CustomDiffContent(file, v1), new CustomDiffContent(file, v2));
    request.setContentTitles(v1.getRevisionNumber().asString(), v2.getRevisionNumber().asString());
    ideaDiffTool.show(request);
  }
}
