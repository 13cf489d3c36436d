/*
 * Callback given the kind of change and the root's URL when the file roots change.
 */
package net.valvovik;

/** Told when a file root is added (type 0). */
public interface RootListener {
  void onRootChanged(int changeType, String rootURL);
}
