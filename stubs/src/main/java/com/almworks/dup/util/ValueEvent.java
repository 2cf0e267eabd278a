// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

/**
 * Tells that a {@link ValueModel}'s value has changed; listeners read the new value from the model.
 */
public class ValueEvent {
  ValueEvent() {
  }
}
