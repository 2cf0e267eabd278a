package com.almworks.tracklink.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

/** J14: Ctrl+click on a reference shows the issue in a popup. */
public class IssuePopupTest extends EditorJobCase {
  @Test
  public void ctrlClickShowsTheIssue() throws Exception {
    open("artifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\nartifact.a.description=Saving a file crashes.\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n");
    press(editor, 18, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
    waitFor("the issue's popup", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return popupText() != null && popupText().contains("12: Crash on save") && popupText().contains("Saving a file crashes.");
      }
    });
  }
}
