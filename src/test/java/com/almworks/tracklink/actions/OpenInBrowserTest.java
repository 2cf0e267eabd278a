/*
 * Right-clicks on BUG-12 in an editor, finds a showing "Open in Browser" item in any open window
 * and clicks it. It then waits until the browser log file holds exactly the issue URL followed by
 * one newline. BUG-13 on the second line is not under the click, so the exact match also shows
 * that only the clicked reference was opened.
 */
package com.almworks.tracklink.actions;

import com.intellij.openapi.editor.Editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertNotNull;

/** "Open in Browser" in the editor's popup menu opens the issue of the reference under the click. */
public class OpenInBrowserTest extends EditorJobCase {
  @Test
  public void editorPopupOpensTheIssueInTheBrowser() throws Exception {
    final File log = browserLog();
    open("artifact.a.url=" + URL + "12\n");
    Editor editor = openEditor("Main.java", "int a; // fixes BUG-12\n// and BUG-13\n");
    press(editor, 18, 0, MouseEvent.BUTTON3);
    onEdt(new Step() {
      public void run() {
        JMenuItem item = null;
        // The first window holding a match wins; once item is set, later windows are not searched.
        for (Window window : Window.getWindows())
          item = item != null ? item : menuItem(window, "Open in Browser");
        assertNotNull("the editor's popup menu offers the browser", item);
        item.doClick();
      }
    });
    waitFor("the issue's address in the browser's log", new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").equals(URL + "12\n");
      }
    });
  }

  /**
   * Depth-first search of the component tree; isShowing skips same-named items of menus that are
   * not on screen.
   */
  private static JMenuItem menuItem(Component c, String text) {
    if (c instanceof JMenuItem && c.isShowing() && text.equals(((JMenuItem)c).getText()))
      return (JMenuItem)c;
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents()) {
        JMenuItem found = menuItem(child, text);
        if (found != null)
          return found;
      }
    return null;
  }
}
