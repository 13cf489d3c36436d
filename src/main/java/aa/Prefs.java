/*
 * Declares a typed store whose byte and double puts become visible only after commit(); reads fall
 * back to the caller's default.
 */
package aa;

/** A key-value store with batched writes: puts take effect at commit(). */
public interface Prefs {
  void putDouble(String key, double value);

  void putByte(String key, byte value);

  void commit();

  byte getByte(String key, byte defaultValue);

  double getDouble(String key, double defaultValue);
}
