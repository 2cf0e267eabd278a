package com.almworks.tracklink.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Turns item events of checkboxes and radio buttons into one call with the new selected state.
 */
public abstract class ItemAdapter implements ItemListener {
  private final boolean myReportDeselection;

  protected ItemAdapter() {
    this(true);
  }

  /**
   * @param reportDeselection false to be called on selection only, so that switching a radio
   * group (one item deselected, another selected) makes one call
   */
  protected ItemAdapter(boolean reportDeselection) {
    myReportDeselection = reportDeselection;
  }

  public void itemStateChanged(ItemEvent e) {
    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
    if (selected || myReportDeselection)
      fireSelected(selected);
  }

  protected abstract void fireSelected(boolean isSelected);
}
