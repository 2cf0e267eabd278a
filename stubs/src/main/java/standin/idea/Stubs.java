/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * Makes instances of the stand-in's partial implementations of IDE types: a stand-in class is written abstract,
 * with only the members the plug-in's jobs reach; the members left abstract are filled here with bodies that throw
 * UnsupportedOperationException, so an unreached member fails loudly.
 */
package standin.idea;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class Stubs {
  private static final Map<Class<?>, Class<?>> ourConcrete = new HashMap<Class<?>, Class<?>>();

  private Stubs() {
  }

  /** A new instance of {@code partial}, made with the constructor that takes {@code args}. */
  public static <T> T create(Class<T> partial, Object... args) {
    Class<? extends T> type = concrete(partial);
    for (Constructor<?> c : type.getDeclaredConstructors()) {
      if (!fits(c.getParameterTypes(), args))
        continue;
      try {
        c.setAccessible(true);
        return partial.cast(c.newInstance(args));
      } catch (Exception e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        if (cause instanceof RuntimeException)
          throw (RuntimeException)cause;
        throw new IllegalStateException("cannot create " + partial.getName(), cause);
      }
    }
    throw new IllegalArgumentException("no constructor of " + partial.getName() + " fits the arguments");
  }

  @SuppressWarnings("unchecked")
  private static synchronized <T> Class<? extends T> concrete(Class<T> partial) {
    if (!Modifier.isAbstract(partial.getModifiers()))
      return partial;
    Class<?> type = ourConcrete.get(partial);
    if (type == null) {
      type = new ByteBuddy()
        .subclass(partial)
        .name(partial.getName() + "$Made")
        .method(ElementMatchers.isAbstract())
        .intercept(MethodDelegation.to(Unimplemented.class))
        .make()
        .load(partial.getClassLoader(), ClassLoadingStrategy.Default.INJECTION)
        .getLoaded();
      ourConcrete.put(partial, type);
    }
    return (Class<? extends T>)type;
  }

  /** The body of every member a stand-in leaves abstract. */
  public static class Unimplemented {
    @RuntimeType
    public static Object fail(@Origin Method method) {
      throw new UnsupportedOperationException("not implemented by the stand-in IDE: " + method);
    }
  }

  private static boolean fits(Class<?>[] params, Object[] args) {
    if (params.length != args.length)
      return false;
    for (int i = 0; i < params.length; i++) {
      Class<?> p = params[i].isPrimitive() ? box(params[i]) : params[i];
      if (args[i] != null && !p.isInstance(args[i]))
        return false;
    }
    return true;
  }

  private static Class<?> box(Class<?> primitive) {
    if (primitive == boolean.class) return Boolean.class;
    if (primitive == int.class) return Integer.class;
    if (primitive == long.class) return Long.class;
    if (primitive == char.class) return Character.class;
    return Object.class;
  }
}
