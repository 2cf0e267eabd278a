package com.almworks.tracklink.settings;

import com.almworks.util.Log;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Tells whether a tracker application is installed: installers record a key named by the product
 * id ("deskzilla", "jiraclient") in the user preferences.
 */
public class TrackerInstallHelper {
  public static boolean isInstalled(String productId) {
    // nodeExists is tested first because node() would create the missing node; a backing-store
    // failure is logged and counts as not installed.
    try {
      if (Preferences.userRoot().nodeExists("/com/almworks/applications"))
        return Preferences.userRoot().node("com/almworks/applications").get(productId, null) != null;
    } catch (BackingStoreException e) {
      Log.error(e);
    }
    return false;
  }
}
