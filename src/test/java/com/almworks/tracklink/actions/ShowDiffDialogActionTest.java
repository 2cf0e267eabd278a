/*
 * Builds a three-commit git history in which commit 11 mentions BUG-12, changes B.java and adds
 * C.java. It finds the VCS usages of BUG-12 from A.java and runs the diff action on the B.java
 * usage. The diff window must show B.java as of commit 10 and commit 11, not the later b3 from
 * commit 12. The C.java usage is then selected and Enter is sent, for a file with no earlier
 * revision.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracklink.findusages.VCSLinkUsage;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTree;

import org.junit.Test;

import standin.idea.vcs.GitTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.idea.dialogs.DialogJobCase.all;

/** From a VCS usage, the diff of the change it points at: the revision before the commit and the commit's. */
public class ShowDiffDialogActionTest extends GitTestCase {
  @Test
  public void comparesTheUsagesRevisionWithThePreviousOne() throws Exception {
    init();
    write("A.java", "// BUG-12\n");
    write("B.java", "b1\n");
    commit(10, "start");
    write("B.java", "b2\n");
    write("C.java", "c\n");
    commit(11, "Fixes BUG-12");
    write("B.java", "b3\n");
    commit(12, "later");
    open();
    final UsageView view = findReferences("A.java", "BUG-12", false, true);
    final JTree tree = all(view.getComponent(), JTree.class).get(0);
    onEdt(new Step() {
      public void run() {
        view.selectUsages(new Usage[] {usage(view, "B.java")});
      }
    });
    // A synthetic single click at (5,5) on the usage tree serves as the action's input event.
    MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false);
    assertTrue(performAction("TrackLink.ShowDiffDialog", tree, click));
    List<JTextArea> panes = all(diffWindow(file("B.java").getPath()).getContentPane(), JTextArea.class);
    assertEquals("b1\n", panes.get(0).getText());
    assertEquals("b2\n", panes.get(1).getText());
    // the file's first revision has none before it: Enter on its usage shows nothing
    onEdt(new Step() {
      public void run() {
        view.selectUsages(new Usage[] {usage(view, "C.java")});
        tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      }
    });
  }

  /**
   * Every usage in the view is cast to VCSLinkUsage, so a usage of another class fails here with
   * ClassCastException.
   */
  private static Usage usage(UsageView view, String fileName) {
    for (Usage usage : view.getUsages())
      if (((VCSLinkUsage)usage).getFile().getName().equals(fileName))
        return usage;
    throw new AssertionError("no usage in " + fileName);
  }
}
