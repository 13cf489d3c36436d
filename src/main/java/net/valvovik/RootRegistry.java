/*
 * Holds the file root URLs in a lazily created store and tells the listeners when a new root is
 * added. Loading the class registers a FileConnectionImpl with the system event dispatcher.
 * registerRoot and getRegistry synchronize on the class.
 */
package net.valvovik;

import com.sun.midp.lcdui.SystemEventDispatcher;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import o5.RootStore;

/**
 * Keeps the registered file roots and notifies listeners when one is added.
 */
public class RootRegistry {

    private static RootStore registry;

    private static Vector listeners;

    static {
        SystemEventDispatcher.addListener(new FileConnectionImpl());
        listeners = new Vector(2);
    }

    /**
     * Checks if a root exists before adding it.
     */
    public static synchronized void registerRoot(String rootURL) {
        RootStore registry = getRegistry();
        // A URL already present is ignored, so listeners hear of each root only once; 0 is the
        // change type passed for an addition.
        if (!registry.contains(rootURL)) {
            registry.add(rootURL);
            notifyListeners(0, rootURL);
        }
    }

    private static synchronized RootStore getRegistry() {

        if (registry == null) {
            registry = RootStore.create(new RootRegistry());
        }

        return registry;
    }

    public static Enumeration listRoots() {
        return new Enumeration() {
            String[] roots = getRegistry().toArray();
            int index = 0;

            public boolean hasMoreElements() {
                return index < roots.length;
            }

            // Reading past the end turns the index error into NoSuchElementException, as
            // Enumeration requires.
            public Object nextElement() {
                try {
                    return roots[index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    private static void notifyListeners(int rootChangeType, String rootURL) {
        // Each listener's errors are caught and printed, so one failing listener does not stop the
        // rest.
        for (int i = 0; i < listeners.size(); i++) {
            try {
                RootListener l = (RootListener)listeners.elementAt(i);
                l.onRootChanged(rootChangeType, rootURL);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
