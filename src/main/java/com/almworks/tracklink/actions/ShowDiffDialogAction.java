package com.almworks.tracklink.actions;

import com.almworks.tracklink.vcslinks.VCSUtil;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/** Shows VCS difference dialog. Visible and enabled only if the following is true:

 1. VirtualFile is selected
 2. VirtualFile has VCS_MODIFICATION_DATE user data;
 3. VirtualFile has VCS_DIFFERENCE_TYPE user data and this data is "MODIFIED"

 When the action is invoked, the following takes place:
 1. Appropriate revision pair is calculated
 2. Diff dialog is shown
 */
public class ShowDiffDialogAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);
    VirtualFile file = (VirtualFile) e.getDataContext().getData(DataConstants.VIRTUAL_FILE);
    Date date = file != null ? file.getUserData(VCSUtil.VCS_MODIFICATION_DATE) : null;
    // Hidden unless the file carries a modification date. When it does, it is visible only for
    // MODIFIED files. Enabled always mirrors visibility.
    if (file == null || project == null || date == null)
      e.getPresentation().setVisible(false);
    else {
      DifferenceType type = file.getUserData(VCSUtil.VCS_DIFFERENCE_TYPE);
      e.getPresentation().setVisible(type == DifferenceType.MODIFIED);
    }
    e.getPresentation().setEnabled(e.getPresentation().isVisible());
  }

  public void actionPerformed(AnActionEvent e) {
    // Only mouse invocations that pass the usage-pane check go on to show a diff.
    if (!checkUsageEvent(e.getInputEvent()))
      return;
    Project project = (Project) e.getDataContext().getData(DataConstants.PROJECT);
    VirtualFile file = (VirtualFile) e.getDataContext().getData(DataConstants.VIRTUAL_FILE);
    if (file == null || project == null)
      return;
    Date date = file.getUserData(VCSUtil.VCS_MODIFICATION_DATE);
    try {
      Pair<VcsFileRevision, VcsFileRevision> pair =
        VCSUtil.getAppropriateRevisionPair(project, file, date, VCSUtil.MIN_DIFF);
      // Both revisions are required. A partial pair ends the action without a message.
      if (pair == null || pair.getFirst() == null || pair.getSecond() == null) {
        return;
      } else
        VCSUtil.showDiffDialog(pair.getFirst(), pair.getSecond(), project, file);
    } catch (VcsException e1) {
      Log.warn("" + file, e1);
    } catch (IOException e1) {
      Log.warn("" + file, e1);
    }
  }

  /** if action on file in usage pane, do not show diff dialog for dummy record. Note that it is not possible
   to identify "dummy" record - they are not UsageNode, and do not implement Navigatable in a usual way. */
  private boolean checkUsageEvent(InputEvent event) {
    // Non-mouse events are rejected, so keyboard invocation never shows the dialog.
    if (!(event instanceof MouseEvent))
      return false;
    MouseEvent me = (MouseEvent) event;
    // Single clicks are always accepted. Only double clicks are inspected further.
    if (me.getClickCount() != 2)
      return true;
    Point point = me.getPoint();
    Component c = me.getComponent();
    // Takes the deepest component under the click, which must be a tree.
    Component srcComponent = SwingUtilities.getDeepestComponentAt(c, point.x, point.y);
    if (!(srcComponent instanceof JTree))
      return false;
    JTree tree = (JTree) srcComponent;
    // The click point is converted into tree coordinates before the path lookup.
    Point treePoint = SwingUtilities.convertPoint(c, point, srcComponent);
    TreePath path = tree.getPathForLocation(treePoint.x, treePoint.y);
    if (path == null)
      return false;
    Object node = path.getLastPathComponent();
    if (node == null) {
      assert false : path;
      return false;
    }
    // The node is identified by its class-name suffix, since no UsageNode type is referenced here.
    String s = node.getClass().getName();
    if (!s.endsWith(".UsageNode"))
      return false;
    if (!(node instanceof Navigatable)) {
      return false;
    }
    // A navigable usage node returns false, so double-clicking it does not open the diff.
    boolean canNavigate = ((Navigatable)node).canNavigateToSource();
    return !canNavigate;
  }

}
