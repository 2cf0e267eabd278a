package com.almworks.tracklink.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

/** J14: Ctrl+click on a reference shows the issue in a popup; Enter closes it. */
public class IssuePopupTest extends EditorJobCase {
  @Test
  public void ctrlClickShowsTheIssueAndEnterClosesIt() throws Exception {
    open("artifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\nartifact.a.description=Saving a file crashes.\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n");
    press(editor, 18, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
    waitFor("the issue's popup", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return popupText() != null && popupText().contains("12: Crash on save") && popupText().contains("Saving a file crashes.");
      }
    });
    waitFor("the popup closed by Enter", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focused != null)
          focused.dispatchEvent(new KeyEvent(focused, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        return popupPane() == null;
      }
    });
  }
}
