package com.almworks.tracklink.dialogs;

/**
 * Told whether a form's input is valid, after each edit.
 */
public interface CorrectnessChangeListener {
  void correctnessChanged(boolean isCorrectNow);
}
