package com.almworks.tracklink.toolwindow.actions;

import com.almworks.tracklink.toolwindow.DashboardCase;
import com.almworks.tracklink.toolwindow.tree.ArtifactInfoNode;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dashboard's collections added and removed, and its tree or flat view. */
public class DashboardActionsTest extends DashboardCase {
  private static final String ISSUE = "http://bugs.example.org/show_bug.cgi?id=";
  private static final String TRACKER = "artifact.a.url=" + ISSUE + "1\nartifact.b.url=" + ISSUE + "2\n"
    + "collection.mine.name=Mine\ncollection.mine.default=true\ncollection.all.name=All\ncollection.all.artifacts=a b\n";

  /** The default collection on the first connection, one the user picks, and the tracker's changes to them. */
  @Test
  public void collectionsAreAddedAndFollowTheTracker() throws Exception {
    open(TRACKER + "collection.mine.artifacts=a\n");
    waitFor("the default collection", shown("[Mine (1)[" + ISSUE + "1]]"));
    assertTrue(performAction("TrackLink.AddIssueCollection", view().getTree()));
    final JOptionPane[] pick = new JOptionPane[1];
    waitFor("the tracker asks which collection to add", new Callable<Boolean>() {
      public Boolean call() {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
            pick[0] = find(JOptionPane.class, w);
        return pick[0] != null;
      }
    });
    onEdt(new Step() {
      public void run() {
        assertEquals(1, pick[0].getSelectionValues().length);
        pick[0].setInputValue(pick[0].getSelectionValues()[0]);
        pick[0].setValue(JOptionPane.OK_OPTION);
      }
    });
    waitFor("the picked collection", shown("[Mine (1)[" + ISSUE + "1], All (2)[" + ISSUE + "1, " + ISSUE + "2]]"));
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + TRACKER
      + "collection.mine.artifacts=a b\n");
    waitFor("the tracker's change", shown("[Mine (2)[" + ISSUE + "1, " + ISSUE + "2], All (2)[" + ISSUE + "1, " + ISSUE + "2]]"));
  }

  /**
   * The tracker renumbers an issue (the tree keeps its place), then drops two issues at once: both leave the
   * tree, and the model names the positions they had.
   */
  @Test
  public void issuesDroppedByTheTrackerLeaveTheTree() throws Exception {
    String tracker = TRACKER + "artifact.c.url=" + ISSUE + "3\nartifact.d.url=" + ISSUE + "4\ncollection.mine.artifacts=a b c d\n";
    open(tracker);
    waitFor("the default collection", shown("[Mine (4)[" + ISSUE + "1, " + ISSUE + "2, " + ISSUE + "3, " + ISSUE + "4]]"));
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + tracker + "artifact.a.id=9\n");
    waitFor("issue 1 renumbered", new Callable<Boolean>() {
      public Boolean call() {
        return "9".equals(((ArtifactInfoNode)((TreeNode)view().getTree().getModel().getRoot()).getChildAt(0).getChildAt(0)).getText());
      }
    });
    final List<String> removed = new ArrayList<String>();
    onEdt(new Step() {
      public void run() {
        view().getTree().getModel().addTreeModelListener(new TreeModelListener() {
          public void treeNodesChanged(TreeModelEvent e) {
          }

          public void treeNodesInserted(TreeModelEvent e) {
          }

          public void treeStructureChanged(TreeModelEvent e) {
          }

          public void treeNodesRemoved(TreeModelEvent e) {
            for (int i = 0; i < e.getChildIndices().length; i++)
              removed.add(e.getChildIndices()[i] + " " + ((ArtifactInfoNode)e.getChildren()[i]).getUrl());
          }
        });
      }
    });
    write(new File(myWorkspace, "tracker.properties"), "tracker.name=Work\ntracker.application=DESKZILLA\n" + tracker
      + "artifact.a.id=9\ncollection.mine.artifacts=c d\n");
    waitFor("the tracker's change", shown("[Mine (2)[" + ISSUE + "3, " + ISSUE + "4]]"));
    assertEquals("[0 " + ISSUE + "1, 1 " + ISSUE + "2]", removed.toString());
  }

  /** The selected collection is forgotten once the user says yes. */
  @Test
  public void selectedCollectionIsRemovedAfterConfirmation() throws Exception {
    open(TRACKER + "collection.mine.artifacts=a\n");
    waitFor("the default collection", shown("[Mine (1)[" + ISSUE + "1]]"));
    try {
      Messages.setTestDialog(new TestDialog() {
        public int show(String message) {
          return 1;
        }
      });
      removeFirstCollection();
      waitFor("kept on no", shown("[Mine (1)[" + ISSUE + "1]]"));
      Messages.setTestDialog(TestDialog.OK);
      removeFirstCollection();
      waitFor("removed on yes", shown("[]"));
    } finally {
      Messages.setTestDialog(TestDialog.DEFAULT);
    }
  }

  /** Selects the first collection and runs Remove on it at once (the tracker's updates may reset the selection). */
  private void removeFirstCollection() throws Exception {
    onEdt(new Step() {
      public void run() throws Exception {
        view().getTree().setSelectionRow(0);
        assertTrue(performAction("TrackLink.RemoveIssueCollection", view().getTree()));
      }
    });
  }

  /** The toolbar's toggle switches between the tree and the flat list; the choice is kept with the workspace. */
  @Test
  public void toggleSwitchesBetweenTreeAndFlatList() throws Exception {
    open(TRACKER);
    final JToggleButton toggle = find(JToggleButton.class, dashboard().getComponent());
    waitFor("the toggle shows the tree, as the workspace says", selected(toggle, true));
    onEdt(new Step() {
      public void run() {
        assertTrue(view().getTreeView().isShowing());
        toggle.doClick();
        assertFalse(dashboard().nowIsTreeView());
        assertTrue(view().getFlatView().isShowing());
      }
    });
    waitFor("the toggle shows the flat list", selected(toggle, false));
    reopen();
    onEdt(new Step() {
      public void run() {
        assertFalse("kept", dashboard().nowIsTreeView());
        find(JToggleButton.class, dashboard().getComponent()).doClick();
        assertTrue(dashboard().nowIsTreeView());
        assertTrue(view().getTreeView().isShowing());
      }
    });
  }

  private Callable<Boolean> shown(final String expected) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return collections().equals(expected);
      }
    };
  }

  private static Callable<Boolean> selected(final JToggleButton toggle, final boolean selected) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return toggle.isSelected() == selected;
      }
    };
  }
}
