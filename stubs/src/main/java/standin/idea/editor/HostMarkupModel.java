/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * An editor's markup model: range highlighters that move with the text and are painted over it, lowest layer
 * first, with their text attributes' background, foreground, font style and effect (underline, wave, box, strikeout).
 * The error-stripe colour and tooltip are dropped: this editor has no error stripe to show them.
 */
package standin.idea.editor;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.UserDataHolderBase;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import standin.idea.Stubs;

/**
 * Keeps range highlighters in a list and paints them over the text area, lowest layer first; the
 * error stripe setters do nothing.
 */
public abstract class HostMarkupModel extends UserDataHolderBase implements MarkupModel {
  private final HostDocument myDocument;
  private final JTextArea myView;
  private final List<RangeHighlighter> myHighlighters = new ArrayList<RangeHighlighter>();

  protected HostMarkupModel(HostDocument document, JTextArea view) {
    myDocument = document;
    myView = view;
  }

  /**
   * The area argument is ignored, so a LINES_IN_RANGE highlighter covers only its exact range
   * here, not whole lines as in IDEA.
   */
  public RangeHighlighter addRangeHighlighter(int start, int end, int layer, TextAttributes attributes, HighlighterTargetArea area) {
    RangeHighlighter highlighter = myDocument.register(Stubs.create(Highlighter.class, myDocument, start, end, layer, attributes));
    myHighlighters.add(highlighter);
    myView.repaint();
    return highlighter;
  }

  public void removeHighlighter(RangeHighlighter highlighter) {
    myHighlighters.remove(highlighter);
    myView.repaint();
  }

  public void removeAllHighlighters() {
    myHighlighters.clear();
    myView.repaint();
  }

  public RangeHighlighter[] getAllHighlighters() {
    return myHighlighters.toArray(new RangeHighlighter[myHighlighters.size()]);
  }

  void paint(Graphics g) {
    List<RangeHighlighter> sorted = new ArrayList<RangeHighlighter>(myHighlighters);
    Collections.sort(sorted, new Comparator<RangeHighlighter>() {
      public int compare(RangeHighlighter a, RangeHighlighter b) {
        return a.getLayer() - b.getLayer();
      }
    });
    try {
      for (RangeHighlighter highlighter : sorted)
        if (highlighter.isValid() && highlighter.getTextAttributes() != null)
          for (int line = myDocument.getLineNumber(highlighter.getStartOffset()); line < myDocument.getLineCount()
               && myDocument.getLineStartOffset(line) <= highlighter.getEndOffset(); line++) {
            int start = Math.max(highlighter.getStartOffset(), myDocument.getLineStartOffset(line));
            int end = Math.min(highlighter.getEndOffset(), myDocument.getLineEndOffset(line));
            if (start < end)
              paint(g, start, end, highlighter.getTextAttributes());
          }
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  private void paint(Graphics g, int start, int end, TextAttributes attributes) throws BadLocationException {
    Rectangle from = myView.modelToView(start);
    Rectangle to = myView.modelToView(end);
    FontMetrics metrics = myView.getFontMetrics(myView.getFont());
    int baseline = from.y + metrics.getAscent();
    Color foreground = attributes.getForegroundColor();
    if (attributes.getBackgroundColor() != null || foreground != null || attributes.getFontType() != 0) {
      g.setColor(attributes.getBackgroundColor() != null ? attributes.getBackgroundColor() : myView.getBackground());
      g.fillRect(from.x, from.y, to.x - from.x, from.height);
      g.setColor(foreground != null ? foreground : myView.getForeground());
      g.setFont(myView.getFont().deriveFont(attributes.getFontType()));
      String text = myDocument.getSwingDocument().getText(start, end - start);
      int piece = 0;
      for (String part : text.split("\t", -1)) {
        g.drawString(part, myView.modelToView(start + piece).x, baseline);
        piece += part.length() + 1;
      }
    }
    EffectType effect = attributes.getEffectType();
    if (effect == null)
      return;
    g.setColor(attributes.getEffectColor() != null ? attributes.getEffectColor() : g.getColor());
    if (effect == EffectType.LINE_UNDERSCORE)
      g.drawLine(from.x, baseline + 1, to.x - 1, baseline + 1);
    else if (effect == EffectType.STRIKEOUT)
      g.drawLine(from.x, baseline - metrics.getAscent() / 3, to.x - 1, baseline - metrics.getAscent() / 3);
    else if (effect == EffectType.BOXED)
      g.drawRect(from.x, from.y, to.x - from.x - 1, from.height - 1);
    else
      for (int x = from.x; x + 2 <= to.x; x += 2)
        g.drawLine(x, baseline + 1 + (x - from.x) % 4, x + 2, baseline + 3 - (x - from.x) % 4);
  }

  public abstract static class Highlighter extends HostRangeMarker implements RangeHighlighter {
    private final int myLayer;
    private final TextAttributes myAttributes;

    protected Highlighter(HostDocument document, int start, int end, int layer, TextAttributes attributes) {
      super(document, start, end);
      myLayer = layer;
      myAttributes = attributes;
    }

    public int getLayer() {
      return myLayer;
    }

    public TextAttributes getTextAttributes() {
      return myAttributes;
    }

    public void setErrorStripeMarkColor(Color color) {
    }

    public void setErrorStripeTooltip(Object tooltip) {
    }
  }
}
