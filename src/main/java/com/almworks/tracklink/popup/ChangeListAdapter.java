package com.almworks.tracklink.popup;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Any change of the list arrives at contentsChanged, the only method listeners override.
 */
public class ChangeListAdapter implements ListDataListener {
  public void intervalAdded(ListDataEvent e) {
    contentsChanged(e);
  }

  public void intervalRemoved(ListDataEvent e) {
    contentsChanged(e);
  }

  public void contentsChanged(ListDataEvent e) {
  }
}
