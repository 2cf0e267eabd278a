package com.almworks.tracklink.popup;

/**
 * A dialog whose content changes while it is shown.
 */
public interface LiveDialog {
  /**
   * Called after each content change, so the dialog can fit its new content.
   */
  void checkSizeAndLocation();
}
