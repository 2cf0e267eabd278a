package com.almworks.tracklink.util;

/**
 * Plain holder of a flag; starts false.
 */
public class BooleanWrapperImpl implements BooleanWrapper {
  private boolean myValue;

  public boolean getValue() {
    return myValue;
  }

  public void setValue(boolean value) {
    myValue = value;
  }
}
