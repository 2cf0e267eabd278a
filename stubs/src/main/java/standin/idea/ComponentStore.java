/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The services and components of the application or of a project, looked up by type, and created by constructor
 * type as the IDE's container does.
 */
package standin.idea;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentStore {
  private final ComponentStore myParent;
  private final Map<Class<?>, Object> myInstances = new LinkedHashMap<Class<?>, Object>();
  /** Declared but not yet created components (key -> implementation class). */
  private final Map<Class<?>, Class<?>> myPending = new LinkedHashMap<Class<?>, Class<?>>();
  private final List<Object> myExtras = new ArrayList<Object>();

  public ComponentStore(ComponentStore parent) {
    myParent = parent;
  }

  public synchronized <T> void register(Class<? super T> key, T instance) {
    myInstances.put(key, instance);
  }

  /** Declares a component to be created later by {@link #createPending}. */
  public synchronized void declare(Class<?> key, Class<?> implementation) {
    myPending.put(key, implementation);
  }

  /** Creates every declared component, in declaration order, each after the ones its constructor takes. */
  public synchronized List<Object> createPending() {
    List<Object> made = new ArrayList<Object>();
    while (!myPending.isEmpty()) {
      Class<?> key = myPending.keySet().iterator().next();
      made.addAll(create(key));
    }
    return made;
  }

  private List<Object> create(Class<?> key) {
    List<Object> made = new ArrayList<Object>();
    Class<?> implementation = myPending.remove(key);
    Constructor<?> best = null;
    for (Constructor<?> c : implementation.getConstructors())
      if (best == null || c.getParameterTypes().length > best.getParameterTypes().length)
        best = c;
    if (best == null)
      throw new IllegalStateException("no public constructor: " + implementation.getName());
    Class<?>[] types = best.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Class<?> pendingKey = findPending(types[i]);
      if (pendingKey != null)
        made.addAll(create(pendingKey));
      args[i] = getComponent(types[i]);
      if (args[i] == null)
        throw new IllegalStateException(implementation.getName() + " needs a " + types[i].getName());
    }
    try {
      Object instance = best.newInstance(args);
      myInstances.put(key, instance);
      made.add(instance);
    } catch (Exception e) {
      throw new IllegalStateException("cannot create " + implementation.getName(), e.getCause() != null ? e.getCause() : e);
    }
    return made;
  }

  private Class<?> findPending(Class<?> type) {
    for (Map.Entry<Class<?>, Class<?>> e : myPending.entrySet())
      if (type.isAssignableFrom(e.getKey()) || type.isAssignableFrom(e.getValue()))
        return e.getKey();
    return null;
  }

  /** Keeps a strong reference to an object nothing else holds (an extension). */
  public synchronized void hold(Object o) {
    myExtras.add(o);
  }

  public synchronized List<Object> getHeld() {
    return new ArrayList<Object>(myExtras);
  }

  public synchronized <T> T getComponent(Class<T> type) {
    Object o = myInstances.get(type);
    if (o == null)
      for (Object candidate : myInstances.values())
        if (type.isInstance(candidate)) {
          o = candidate;
          break;
        }
    if (o == null && myParent != null)
      return myParent.getComponent(type);
    return type.cast(o);
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> T[] getComponents(Class<T> type) {
    List<Object> found = new ArrayList<Object>();
    for (Object candidate : myInstances.values())
      if (type.isInstance(candidate) && !found.contains(candidate))
        found.add(candidate);
    return found.toArray((T[])Array.newInstance(type, found.size()));
  }

  public synchronized List<Object> getAll() {
    return new ArrayList<Object>(myInstances.values());
  }
}
