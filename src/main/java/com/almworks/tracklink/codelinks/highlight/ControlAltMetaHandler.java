/*
 * Turns key presses and releases on the editor component into modifier-state updates for a
 * PsiLinkHighlighter, which redraws hover feedback only when its stored Ctrl/Meta or Alt flag
 * actually changes.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracklink.util.Utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ControlAltMetaHandler extends KeyAdapter {

  private final PsiLinkHighlighter myHighlighter;

  public ControlAltMetaHandler(PsiLinkHighlighter highlighter) {
    myHighlighter = highlighter;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Repeated presses are harmless, because the highlighter ignores a state it already holds.
    if (Utils.isControlOrMetaPressed(e)) {
      myHighlighter.onCtrlStateChanged(true);
    }
    if (Utils.isAltPressed(e)) {
      myHighlighter.onAltStateChanged(true);
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
    if (!Utils.isControlOrMetaPressed(e)) {
      myHighlighter.onCtrlStateChanged(false);
    }
    if (!Utils.isAltPressed(e)) {
      myHighlighter.onAltStateChanged(false);
    }
  }
}
