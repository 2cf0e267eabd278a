package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.Dashboard;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.localVcs.LocalVcs;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;

import javax.swing.JTree;

import com.intellij.ui.dualView.DualView;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;
import standin.idea.editor.HostLocalVcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13: while work on an issue is started from the dashboard, edited files are linked to it in local history. */
public class WorkOnIssuesTest extends EditorJobCase {
  @Test
  public void filesEditedWhileWorkingAreLinkedToTheIssue() throws Exception {
    open("artifact.a.url=" + URL + "12\ncollection.c.name=Mine\ncollection.c.artifacts=a\ncollection.c.default=true\n");
    final Dashboard dashboard = myProject.getComponent(Dashboard.class);
    final JTree tree = find(DualView.class, dashboard.getComponent()).getTree();
    onEdt(new Step() {
      public void run() {
        dashboard.switchView(true);
      }
    });
    waitFor("the issue on the dashboard", new Callable<Boolean>() {
      public Boolean call() {
        return select(tree, URL + "12");
      }
    });
    assertTrue(performAction("TrackLink.StartWork", tree));
    final Editor editor = openEditor("Main.java", "class Main {}\n");
    type(editor);
    HostLocalVcs history = (HostLocalVcs)LocalVcs.getInstance(myProject);
    assertEquals(1, history.getLabels().length);
    assertTrue(history.getLabels()[0].toString().contains("Working on issue BUG-12"));
    assertEquals("[" + URL + "12]", dashboard.getFileMapper().getURLs(FileDocumentManager.getInstance().getFile(editor.getDocument())).toString());

    onEdt(new Step() {
      public void run() {
        select(tree, URL + "12");
      }
    });
    assertTrue(performAction("TrackLink.StopWork", tree));
    type(openEditor("Other.java", "class Other {}\n"));
    assertEquals(1, history.getLabels().length);
  }

  /** Selects the issue's node in the dashboard's tree, as a click on it does. */
  private static boolean select(JTree tree, String url) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
      Object node = tree.getPathForRow(row).getLastPathComponent();
      if (node instanceof ArtifactInfoNode && ((ArtifactInfoNode)node).getUrl().equals(url))
        tree.setSelectionRow(row);
    }
    return tree.getSelectionCount() == 1;
  }

  private static void type(final Editor editor) throws Exception {
    onEdt(new Step() {
      public void run() {
        editor.getDocument().insertString(0, "// edited\n");
      }
    });
  }

  private static <T> T find(Class<T> type, Component c) {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents())
        if (find(type, child) != null)
          return find(type, child);
    return null;
  }
}
