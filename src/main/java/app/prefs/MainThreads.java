/*
 * Tells whether the caller runs on the Android main looper's thread by comparing Thread objects.
 */
package app.prefs;

import android.os.Looper;

import java.util.logging.Logger;

public final class MainThreads {
    private static final Logger LOG = Logger.getLogger(MainThreads.class.getName());

    private MainThreads() {
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
