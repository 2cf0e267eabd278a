/*
 * Static wrappers over the java.util.logging logger named "com.almworks". Its level is set to
 * WARNING when the class loads, so debug messages, logged at INFO, are dropped by that logger.
 * Errors are logged at SEVERE with an optional message and throwable.
 */
package com.almworks.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

@NonNls
public class Log {
  static {
    getLogger().setLevel(Level.WARNING);
  }

  public static void error(Exception e) {
    error(null, e);
  }

  public static void error(@NonNls String s) {
    error(s, null);
  }

  private static void error(String s, Throwable t) {
    getLogger().log(Level.SEVERE, s, t);
  }

  private static Logger getLogger() {
    return Logger.getLogger("com.almworks");
  }

  public static void warn(@NonNls String s, Throwable t) {
    getLogger().log(Level.WARNING, s, t);
  }

  public static void warn(@NonNls String s) {
    getLogger().log(Level.WARNING, s);
  }

  public static void debug(@NonNls String s) {
    getLogger().log(Level.INFO, s);
  }
}
