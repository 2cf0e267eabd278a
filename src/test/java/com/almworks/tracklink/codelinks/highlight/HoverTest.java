package com.almworks.tracklink.codelinks.highlight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertEquals;

/** Hovering a reference shows the summary; with Ctrl held it looks like a link under a hand cursor. */
public class HoverTest extends EditorJobCase {
  @Test
  public void hoverShowsSummaryAndCtrlMakesALink() throws Exception {
    open("artifact.a.url=" + URL + "12\nartifact.a.summary=Crash on save\n");
    final Editor editor = openEditor("Main.java", "// fixes BUG-12\n");
    final JComponent text = editor.getContentComponent();
    waitFor("the summary as tooltip", new Callable<Boolean>() {
      public Boolean call() {
        Point p = editor.logicalPositionToXY(editor.offsetToLogicalPosition(11));
        text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_MOVED, 0, 0, p.x + 2, p.y + 2, 0, false));
        return "<html><body><b>12</b> Crash on save".equals(text.getToolTipText());
      }
    });
    onEdt(new Step() {
      public void run() {
        text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
        assertEquals(Cursor.HAND_CURSOR, text.getCursor().getType());
        assertEquals("Click to show issue BUG-12", text.getToolTipText());
        assertEquals("BUG-12 in link look", 1, linkLooks(editor));
        text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
        assertEquals(Cursor.TEXT_CURSOR, text.getCursor().getType());
        assertEquals(0, linkLooks(editor));
      }
    });
  }

  private static int linkLooks(Editor editor) {
    int found = 0;
    for (RangeHighlighter h : editor.getMarkupModel().getAllHighlighters())
      if (h.getTextAttributes() == StyleConstants.DYNAMIC_TEXT_ATTRIBUTES)
        found++;
    return found;
  }
}
