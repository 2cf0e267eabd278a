package com.almworks.tracklink.codelinks.highlight;

import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/**
 * Looks of issue links in the editor.
 */
class StyleConstants {
  /**
   * The plug-in's own colour: link underlines and their marks on the error stripe.
   */
  static final Color CORPORATE = new Color(0x3C, 0x6E, 0xB4);

  /**
   * Every link in a comment: the text keeps its colour and gets an underline.
   */
  static final TextAttributes STATIC_TEXT_ATTRIBUTES =
    new TextAttributes(null, null, CORPORATE, EffectType.LINE_UNDERSCORE, Font.PLAIN);

  /**
   * The link under the mouse while Ctrl or Alt is held: a hyperlink.
   */
  static final TextAttributes DYNAMIC_TEXT_ATTRIBUTES =
    new TextAttributes(Color.BLUE, null, Color.BLUE, EffectType.LINE_UNDERSCORE, Font.PLAIN);

  private StyleConstants() {
  }
}
