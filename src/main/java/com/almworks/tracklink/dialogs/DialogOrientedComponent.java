package com.almworks.tracklink.dialogs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A form shown by DialogWrapperImpl, which enables its OK button as the form reports its input
 * correct or not.
 */
public abstract class DialogOrientedComponent {
  /**
   * Subclasses notify these after each check of their input.
   */
  protected final List<CorrectnessChangeListener> myCorrectnessChangeListeners = new ArrayList<CorrectnessChangeListener>();

  /** The listener is told the input's correctness at once, then after each check. */
  public void addCorrectnessChangeListener(CorrectnessChangeListener listener) {
    myCorrectnessChangeListeners.add(listener);
    listener.correctnessChanged(checkCorrectness());
  }

  protected abstract boolean checkCorrectness();

  public abstract JComponent getCenterPanel();

  public abstract JComponent getPreferredFocusedComponent();
}
