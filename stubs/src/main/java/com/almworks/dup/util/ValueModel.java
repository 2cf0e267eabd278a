// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

/**
 * A value that fires a {@link ValueEvent} on {@link #events()} each time it is set.
 */
public class ValueModel<T> {
  private final EventSource myEvents = new EventSource();
  private volatile T myValue;

  public ValueModel(T value) {
    myValue = value;
  }

  public T getValue() {
    return myValue;
  }

  public void setValue(T value) {
    myValue = value;
    myEvents.fire(new ValueEvent());
  }

  public EventSource events() {
    return myEvents;
  }
}
