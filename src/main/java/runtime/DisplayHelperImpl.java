/*
 * Keeps one instance per class, created on first request by its no-argument constructor. find
 * returns only existing ones, refresh rebuilds each cached class anew, and destroy drops all of
 * them.
 */
package runtime;

import java.util.Hashtable;

import display.DisplayHelper;

/** DisplayHelper over a table of instances by class. */
public class DisplayHelperImpl implements DisplayHelper {
  final Hashtable<Class, Object> services = new Hashtable<Class, Object>();

  @Override
  public synchronized Object get(Class type) {
    Object service = services.get(type);
    if (service == null) {
      try {
        // A declared, possibly private, no-argument constructor is required; any failure is
        // rethrown as IllegalArgumentException naming the class.
        java.lang.reflect.Constructor c = type.getDeclaredConstructor();
        c.setAccessible(true);
        service = c.newInstance();
      } catch (Exception e) {
        throw new IllegalArgumentException("cannot create " + type.getName(), e);
      }
      services.put(type, service);
    }
    return service;
  }

  @Override
  public synchronized Object find(Class type) {
    return services.get(type);
  }

  @Override
  public synchronized void refresh() {
    // The keys are copied before the table is cleared, so each type gets a fresh instance from
    // get.
    Class[] types = services.keySet().toArray(new Class[0]);
    services.clear();
    for (int i = 0; i < types.length; i++) {
      get(types[i]);
    }
  }

  @Override
  public synchronized void destroy() {
    services.clear();
  }
}
