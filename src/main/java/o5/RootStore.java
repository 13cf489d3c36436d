/*
 * List of root URLs kept in the order added, with every method holding the store's lock; add keeps
 * duplicates, and contains lets a caller check first.
 */
package o5;

import java.util.Vector;

import net.valvovik.RootRegistry;

/** The file roots of a RootRegistry, in registration order. */
public class RootStore {
  final Vector<String> roots = new Vector<String>();

  /** The store of the given registry (there is one registry, so one store). */
  public static RootStore create(RootRegistry owner) {
    // Always a new, empty store; the owner argument is not kept.
    return new RootStore();
  }

  public synchronized boolean contains(String root) {
    return roots.contains(root);
  }

  public synchronized void add(String root) {
    roots.addElement(root);
  }

  public synchronized String[] toArray() {
    // A snapshot copy; later adds don't change the returned array.
    String[] result = new String[roots.size()];
    roots.copyInto(result);
    return result;
  }
}
