// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

public interface EventListener<E> {
  void onEvent(E event);
}
