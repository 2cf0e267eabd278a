// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A lifespan ended by {@link #detach()}, which runs every detach added, the last first. A detach added to an
 * ended composite runs at once. {@link #reset()} makes it usable again and keeps what was added.
 */
public class DetachComposite implements Lifespan {
  private final List<Detach> myDetaches = new ArrayList<Detach>();
  private boolean myEnded;

  public void add(Detach detach) {
    synchronized (myDetaches) {
      if (!myEnded) {
        myDetaches.add(detach);
        return;
      }
    }
    detach.detach();
  }

  public void detach() {
    Detach[] detaches;
    synchronized (myDetaches) {
      myEnded = true;
      detaches = myDetaches.toArray(new Detach[myDetaches.size()]);
      myDetaches.clear();
    }
    for (int i = detaches.length - 1; i >= 0; i--)
      detaches[i].detach();
  }

  public void reset() {
    synchronized (myDetaches) {
      myEnded = false;
    }
  }
}
