/*
 * Forwards each mouse move inside the editor to PsiLinkHighlighter.onMouseMoved, which records the
 * position and modifier keys and recomputes hover feedback; the highlighter registers this handler
 * in startListen and removes it when its lifespan detaches.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseMotionAdapter;

import java.awt.event.MouseEvent;

/**
 * Mouse hover adapter that passes mouse moves to the link highlighter
 */

class MouseHoverHandler extends EditorMouseMotionAdapter {
  private final PsiLinkHighlighter myLinkHighlighter;

  public MouseHoverHandler(PsiLinkHighlighter linkHighlighter) {
    myLinkHighlighter = linkHighlighter;
  }

  @Override
  public void mouseMoved(EditorMouseEvent e) {
    MouseEvent mouseEvent = e.getMouseEvent();
    myLinkHighlighter.onMouseMoved(mouseEvent);
  }
}
