package com.almworks.tracklink.util;

/**
 * Served by the check-in dialog to the toolbar actions, which check or uncheck the issues shown.
 */
public interface SelectionMarkupProvider {
  /**
   * @param selectionOnly ask about the selected rows only, or about every row shown
   * @return true when there is nothing to act on
   */
  boolean isEmpty(boolean selectionOnly);

  void doMarkup(boolean mark, boolean selectionOnly);
}
