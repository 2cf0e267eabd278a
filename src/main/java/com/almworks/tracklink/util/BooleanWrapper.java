package com.almworks.tracklink.util;

/**
 * A boolean flag handed around by reference, so whoever holds it sees later changes.
 */
public interface BooleanWrapper {
  boolean getValue();

  void setValue(boolean value);
}
