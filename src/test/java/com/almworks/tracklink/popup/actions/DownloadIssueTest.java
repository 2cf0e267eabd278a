/*
 * Ctrl-clicks a reference to an issue marked as not downloaded and waits for the popup to say so.
 * It then runs the download action on the popup and waits until the popup shows the issue's id and
 * summary.
 */
package com.almworks.tracklink.popup.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertTrue;

/** The popup of an issue the tracker has not downloaded downloads it. */
public class DownloadIssueTest extends EditorJobCase {
  @Test
  public void popupDownloadsTheIssue() throws Exception {
    open("artifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\nartifact.a.local=false\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n");
    // Offset 18 lies inside BUG-12, which starts at 16, after the 7-character declaration and the
    // 9-character comment prefix.
    press(editor, 18, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
    waitFor("the popup saying it is not downloaded", shows("not downloaded"));
    assertTrue(performAction("TrackLink.DownloadIssue", popupPane()));
    waitFor("the downloaded issue in the popup", shows("12: Crash on save"));
  }
}
