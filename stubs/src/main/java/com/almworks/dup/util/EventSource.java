// Stand-in for the missing tracker client library (com.almworks.dup.util), written from the plug-in's calls.
package com.almworks.dup.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners by event class, each registered until its lifespan ends. {@link #fire} calls them in the caller's
 * thread; the connector fires only from runnables it has posted on the event thread.
 */
public class EventSource {
  private final List<Registration> myRegistrations = new CopyOnWriteArrayList<Registration>();

  public <E> void addListener(Lifespan life, Class<E> eventClass, EventListener<? super E> listener) {
    final Registration registration = new Registration(eventClass, listener);
    myRegistrations.add(registration);
    life.add(new Detach() {
      protected void doDetach() {
        myRegistrations.remove(registration);
      }
    });
  }

  @SuppressWarnings("unchecked")
  public void fire(Object event) {
    for (Registration registration : myRegistrations) {
      // a listener removed by an earlier one in this loop gets nothing
      if (registration.myEventClass.isInstance(event) && myRegistrations.contains(registration))
        ((EventListener<Object>) registration.myListener).onEvent(event);
    }
  }

  private static final class Registration {
    private final Class<?> myEventClass;
    private final EventListener<?> myListener;

    Registration(Class<?> eventClass, EventListener<?> listener) {
      myEventClass = eventClass;
      myListener = listener;
    }
  }
}
