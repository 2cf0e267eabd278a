/*
 * Opens an editor with one reference in a comment and one in a string literal, and waits until
 * only the one in the comment is highlighted. It then types a new block comment and waits again.
 * Last, it paints the editor into an image and looks for the link colour. highlighted() turns the
 * markup model into the list of highlighted texts.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.Test;

import standin.idea.editor.EditorJobCase;

import static org.junit.Assert.assertTrue;

/** The references in comments of the open editor are underlined, and kept so while the user types. */
public class LinkHighlightingTest extends EditorJobCase {
  @Test
  public void referencesInCommentsAreUnderlinedWhileTyping() throws Exception {
    open("artifact.a.url=" + URL + "12\n");
    // BUG-13 sits in a string literal, so it must not be highlighted, and the expected list holds
    // BUG-12 alone.
    final Editor editor = openEditor("Main.java", "// fixes BUG-12\nString s = \"BUG-13\";\n");
    waitFor("BUG-12 underlined, not the string", highlighted(editor, "[BUG-12]"));
    // Typing at the document's length appends the new comment after the last line.
    type(editor, editor.getDocument().getTextLength(), "/* and BUG-7 */\n");
    waitFor("the typed BUG-7 underlined too", highlighted(editor, "[BUG-12, BUG-7]"));
    onEdt(new Step() {
      public void run() {
        JComponent text = editor.getContentComponent();
        // The component is sized to its preferred size first, so the image covers all of the text
        // and is never zero wide, which BufferedImage refuses.
        text.setSize(text.getPreferredSize());
        BufferedImage image = new BufferedImage(text.getWidth(), text.getHeight(), BufferedImage.TYPE_INT_RGB);
        text.paint(image.getGraphics());
        boolean underlined = false;
        // A single pixel of exactly the link colour anywhere is enough; the whole image is scanned
        // without stopping early.
        for (int x = 0; x < image.getWidth(); x++)
          for (int y = 0; y < image.getHeight(); y++)
            underlined |= image.getRGB(x, y) == StyleConstants.CORPORATE.getRGB();
        assertTrue("an underline in the link colour is painted", underlined);
      }
    });
  }

  /**
   * Every highlighter of the markup model is included, whatever its kind, and the list's toString
   * form is compared, so both the count and the order must match.
   */
  private static Callable<Boolean> highlighted(final Editor editor, final String expected) {
    return new Callable<Boolean>() {
      public Boolean call() {
        List<String> texts = new ArrayList<String>();
        for (RangeHighlighter h : editor.getMarkupModel().getAllHighlighters())
          texts.add(editor.getDocument().getText().substring(h.getStartOffset(), h.getEndOffset()));
        return texts.toString().equals(expected);
      }
    };
  }
}
