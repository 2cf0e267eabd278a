/*
 * Builds a git history with GitTestCase helpers, opens the project and runs the ShowDiff action
 * from an editor's component. With three commits of src/A.java, the diff window titled with the
 * file's path must show the newest content first and the one before it second, each labelled with
 * its commit hash from git rev-parse. With a single commit, or for a file outside the project
 * folder, the action still runs, but no visible frame may carry the file's path as its title.
 */
package com.almworks.tracklink.vcslinks.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.Test;

import standin.idea.vcs.Git;
import standin.idea.vcs.GitTestCase;
import standin.idea.vfs.HostLocalFileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.idea.dialogs.DialogJobCase.all;

/** The diff of a file's two newest revisions, from a context that holds the file. */
public class ShowDiffActionTest extends GitTestCase {
  @Test
  public void comparesTheTwoNewestRevisions() throws Exception {
    init();
    write("src/A.java", "one\n");
    commit(10, "first");
    write("src/A.java", "two\n");
    commit(11, "second");
    write("src/A.java", "three\n");
    commit(12, "third");
    open();
    Editor editor = openEditor(new OpenFileDescriptor(myProject, file("src/A.java")));
    assertTrue(performAction("TrackLink.ShowDiff", editor.getContentComponent()));
    // The diff window is found by the file's path as its title.
    JFrame diff = diffWindow(file("src/A.java").getPath());
    // all() walks the children depth-first in layout order, so index 0 is the newest revision's
    // pane.
    List<JTextArea> panes = all(diff.getContentPane(), JTextArea.class);
    assertEquals("three\n", panes.get(0).getText());
    assertEquals("two\n", panes.get(1).getText());
    List<JLabel> titles = all(diff.getContentPane(), JLabel.class);
    // The expected titles come from git itself: HEAD is the third commit and HEAD~1 the second.
    assertEquals(new Git(myFolder).text("rev-parse", "HEAD").trim(), titles.get(0).getText());
    assertEquals(new Git(myFolder).text("rev-parse", "HEAD~1").trim(), titles.get(1).getText());
  }

  /** Nothing to compare for a file committed once, nor for one no VCS covers. */
  @Test
  public void showsNothingWithoutTwoRevisions() throws Exception {
    init();
    write("src/A.java", "one\n");
    commit(10, "first");
    // B.java is made in the temporary root, outside the project folder, so no VCS covers it.
    final File outside = myTemp.newFile("B.java");
    open();
    for (VirtualFile file : new VirtualFile[]{file("src/A.java"), HostLocalFileSystem.getHost().findFileByIoFile(outside)}) {
      Editor editor = openEditor(new OpenFileDescriptor(myProject, file));
      // The action is still enabled and runs; the check below finds that it showed nothing.
      assertTrue(performAction("TrackLink.ShowDiff", editor.getContentComponent()));
      for (Frame frame : Frame.getFrames())
        assertFalse(frame.isVisible() && file.getPath().equals(frame.getTitle()));
    }
  }
}
