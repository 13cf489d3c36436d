/*
 * Keeps a static registry of system event listeners in a shared Vector. addListener checks
 * contains, which compares with equals, so registering the same listener again still leaves one
 * entry.
 */
package com.sun.midp.lcdui;

import java.util.Vector;

import t5.SystemEventListener;

/** The listeners of platform system events. */
public class SystemEventDispatcher {
  static final Vector<SystemEventListener> listeners = new Vector<SystemEventListener>();

  /** Registers a listener (once). */
  public static void addListener(SystemEventListener listener) {
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }
}
