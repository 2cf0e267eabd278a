// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

/**
 * A scope that collects undo actions and runs them when it ends.
 */
public interface Lifespan {
  /** Never ends: it keeps nothing and runs nothing. */
  Lifespan FOREVER = new Lifespan() {
    public void add(Detach detach) {
    }
  };

  void add(Detach detach);
}
