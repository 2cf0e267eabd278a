package com.almworks.tracklink.popup.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertTrue;

/** The popup of an issue on a server the tracker has no connection to makes one and downloads the issue. */
public class CreateConnectionTest extends EditorJobCase {
  @Test
  public void popupConnectsToTheIssuesServer() throws Exception {
    open("tracker.connections=http://other.example.org/\nartifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n");
    press(editor, 18, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
    waitFor("the popup saying there is no connection", shows("no connection"));
    assertTrue(performAction("TrackLink.CreateConnection", popupPane()));
    waitFor("the issue in the popup", shows("12: Crash on save"));
  }
}
