// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An undo action kept by a {@link Lifespan}. It runs at most once; what it throws is logged.
 */
public abstract class Detach {
  private boolean myDetached;

  protected abstract void doDetach() throws Exception;

  final void detach() {
    synchronized (this) {
      if (myDetached)
        return;
      myDetached = true;
    }
    try {
      doDetach();
    } catch (Exception e) {
      Logger.getLogger(Detach.class.getName()).log(Level.WARNING, "detach failed", e);
    }
  }
}
