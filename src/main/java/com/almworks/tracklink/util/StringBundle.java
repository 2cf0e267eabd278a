package com.almworks.tracklink.util;

import com.almworks.util.Log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * The plug-in's texts, read from StringBundle.properties beside this class (the forms read the same
 * file through SupportCode).
 */
public final class StringBundle {
  @NonNls
  private static final String BUNDLE_NAME = "com/almworks/tracklink/util/StringBundle";

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private StringBundle() {
  }

  /**
   * Without arguments the value is returned as written, so callers may format it themselves; with
   * arguments it is a MessageFormat pattern. A missing key is logged and gives null.
   */
  @Nullable
  public static String get(@NonNls String key, Object... args) {
    String value;
    try {
      value = BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      Log.error("no string for key " + key);
      return null;
    }
    return args.length == 0 ? value : MessageFormat.format(value, args);
  }
}
