/*
 * Opens a project whose settings put issue 12 into a default collection, switches the dashboard
 * view and waits until the issue's node can be selected. It then starts work on the issue through
 * the StartWork action. Editing a file while working must add exactly one local-history label
 * naming the issue and map the file to the issue's address. After StopWork, editing another file
 * must add no label. Selecting the node and running an action happen in one event-thread step
 * through runOnSelected.
 */
package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.localVcs.LocalVcs;
import com.intellij.ui.dualView.DualView;

import java.util.concurrent.Callable;

import javax.swing.JTree;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;
import standin.idea.editor.HostLocalVcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** While work on an issue is started from the dashboard, edited files are linked to it in local history. */
public class WorkOnIssuesTest extends EditorJobCase {
  @Test
  public void filesEditedWhileWorkingAreLinkedToTheIssue() throws Exception {
    // URL + "12" is issue 12's address, as HostTestCase defines it; select looks for the same
    // address, and the file mapper must report it.
    open("artifact.a.url=" + URL + "12\ncollection.c.name=Mine\ncollection.c.artifacts=a\ncollection.c.default=true\n");
    final Dashboard dashboard = myProject.getComponent(Dashboard.class);
    final JTree tree = find(DualView.class, dashboard.getComponent()).getTree();
    onEdt(new Step() {
      public void run() {
        dashboard.switchView(true);
      }
    });
    // The tree fills in later, so selection is retried until exactly one row is selected.
    waitFor("the issue on the dashboard", new Callable<Boolean>() {
      public Boolean call() {
        return select(tree);
      }
    });
    assertTrue(runOnSelected("TrackLink.StartWork", tree));
    final Editor editor = openEditor("Main.java", "class Main {}\n");
    type(editor, 0, "// edited\n");
    HostLocalVcs history = (HostLocalVcs)LocalVcs.getInstance(myProject);
    // One edit while working gives exactly one label.
    assertEquals(1, history.getLabels().length);
    assertTrue(history.getLabels()[0].toString().contains("Working on issue BUG-12"));
    // The edited file's document is mapped back to its file, and the file mapper must list only
    // the issue's address.
    assertEquals("[" + URL + "12]", dashboard.getFileMapper().getURLs(FileDocumentManager.getInstance().getFile(editor.getDocument())).toString());

    assertTrue(runOnSelected("TrackLink.StopWork", tree));
    type(openEditor("Other.java", "class Other {}\n"), 0, "// edited\n");
    // Still one label: the edit of Other.java after StopWork must not add another.
    assertEquals(1, history.getLabels().length);
  }

  /** Selects the issue's node in the dashboard's tree, as a click on it does. */
  private static boolean select(JTree tree) {
    // getRowCount is read again on each pass and grows as rows expand, so children of an expanded
    // row are visited in the same loop.
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
      Object node = tree.getPathForRow(row).getLastPathComponent();
      // setSelectionRow replaces any earlier selection, so a match leaves exactly one row
      // selected.
      if (node instanceof ArtifactInfoNode && ((ArtifactInfoNode)node).getUrl().equals(URL + "12"))
        tree.setSelectionRow(row);
    }
    return tree.getSelectionCount() == 1;
  }

  /** Selects the issue and runs the action on the dashboard at once (the tracker's updates reset the tree). */
  private static boolean runOnSelected(final String id, final JTree tree) throws Exception {
    // The array carries performAction's result out of the event-thread step.
    final boolean[] ran = new boolean[1];
    onEdt(new Step() {
      public void run() throws Exception {
        select(tree);
        ran[0] = performAction(id, tree);
      }
    });
    return ran[0];
  }
}
