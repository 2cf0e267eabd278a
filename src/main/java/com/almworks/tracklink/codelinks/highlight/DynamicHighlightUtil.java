/*
 * Draws and removes the hover marker for a code link and sets the editor's tooltip.
 * setDynamicHighlighterAndCursor adds a range highlighter tagged with a private key and switches
 * to the hand cursor. clearDynamicHighlightersAndCursor scans the markup model for that tag,
 * removes every tagged marker and restores the text cursor. The tag is what keeps hover markers
 * apart from the static link markers. showTooltip shows an HTML description when the artifact info
 * has status OK.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;

import java.awt.Cursor;

import javax.swing.JComponent;

class DynamicHighlightUtil {
  /**
   * The stored value is only a marker: its presence, not its content, identifies hover
   * highlighters.
   */
  private static final Key<Class> DYNAMIC_HIGHLIGHTER_KEY = Key.create("DynamicLinkHighlighter");

  public static void setDynamicHighlighterAndCursor(Editor editor, URLTextRange range) {
    editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    MarkupModel markupModel = editor.getMarkupModel();
    // One layer above the static link markers, so the hover style is drawn over them.
    RangeHighlighter highlighter =
      markupModel.addRangeHighlighter(range.getStartOffset(), range.getEndOffset(), HighlighterLayer.ERROR + 1
        , StyleConstants.DYNAMIC_TEXT_ATTRIBUTES
        , HighlighterTargetArea.EXACT_RANGE);
    highlighter.putUserData(DYNAMIC_HIGHLIGHTER_KEY, DynamicHighlightUtil.class);
  }

  public static void clearDynamicHighlightersAndCursor(Editor editor) {
    editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    MarkupModel markupModel = editor.getMarkupModel();
    RangeHighlighter[] allHighlighters = markupModel.getAllHighlighters();
    for (RangeHighlighter highlighter : allHighlighters) {
      Class tag = highlighter.getUserData(DYNAMIC_HIGHLIGHTER_KEY);
      // Every tagged highlighter is removed, not just the latest one, so one call clears all hover
      // markers added since the last clear.
      if (tag != null) {
        markupModel.removeHighlighter(highlighter);
      }
    }
  }

  public static void showTooltip(ArtifactInfo info, JComponent component) {
    ArtifactInfoStatus status = info.getStatus();
    if (status == ArtifactInfoStatus.OK) {
      component.setToolTipText("<html><body>" + info.getPresentation(GenericKeys.SHORT_DESCRIPTION_HTML));
    } else {
      // Any status other than OK shows the raw URL instead of a description.
      component.setToolTipText(info.getUrl());
    }
  }
}
