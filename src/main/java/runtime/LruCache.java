/*
 * Bounded key-value table that drops the least recently used entry once the capacity is exceeded.
 */
package runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A table that keeps the capacity most recently used entries. */
public class LruCache {
  final Map<Object, Object> map;

  public LruCache(final int capacity) {
    // True selects access order, so each get moves its entry to the newest end. That is why get is
    // synchronized too.
    map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        // This runs after each insert. With capacity 2, putting a third key removes the entry
        // touched longest ago.
        return size() > capacity;
      }
    };
  }

  public synchronized Object get(Object key) {
    return map.get(key);
  }

  public synchronized void put(Object key, Object value) {
    map.put(key, value);
  }
}
