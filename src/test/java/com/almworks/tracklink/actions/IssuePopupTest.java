/*
 * Drives the editor's Ctrl+click on a BUG-12 reference and checks the resulting issue popup end to
 * end. Its text comes from the tracker properties. It keeps its scroll offset when
 * tracker.properties is rewritten with a new summary. An Enter key press sent to the focus owner
 * closes it.
 */
package com.almworks.tracklink.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JViewport;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertEquals;

/** Ctrl+click on a reference shows the issue in a popup, which follows the tracker's changes; Enter closes it. */
public class IssuePopupTest extends EditorJobCase {
  @Test
  public void ctrlClickShowsTheIssueAndEnterClosesIt() throws Exception {
    // Repeating the sentence 400 times makes the description long enough for the popup to scroll
    // to y=40; the summary is appended separately so the rewrite below changes only it.
    String issue = "artifact.a.url=" + URL + "12\nartifact.a.description=Saving a file crashes." + repeat(" Again.", 400) + "\n";
    open(issue + "artifact.a.summary=Crash on save\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n");
    // Offset 18 is the G of BUG-12 in "int a; // fixes BUG-12", so the click lands inside the
    // reference.
    press(editor, 18, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
    waitFor("the issue's popup", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return popupText() != null && popupText().contains("12: Crash on save") && popupText().contains("Saving a file crashes.");
      }
    });
    // scrolled down, the popup keeps its place when the tracker changes the issue
    onEdt(new Step() {
      public void run() {
        ((JViewport)popupPane().getParent()).setViewPosition(new Point(0, 40));
      }
    });
    write(new File(myWorkspace, "tracker.properties"), "tracker.application=DESKZILLA\n" + issue + "artifact.a.summary=Crash on exit\n");
    waitFor("the changed issue", shows("12: Crash on exit"));
    flush();
    onEdt(new Step() {
      public void run() {
        assertEquals(40, ((JViewport)popupPane().getParent()).getViewPosition().y);
      }
    });
    // Enter is resent on every poll, because the focus owner may not be the popup on the first
    // tries; the wait ends once popupPane returns null.
    waitFor("the popup closed by Enter", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focused != null)
          focused.dispatchEvent(new KeyEvent(focused, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        return popupPane() == null;
      }
    });
  }

  private static String repeat(String text, int times) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < times; i++)
      result.append(text);
    return result.toString();
  }
}
