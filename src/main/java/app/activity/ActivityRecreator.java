/*
 * Recreates an activity directly when called on the main thread, or posts the recreation to the
 * main looper from any other thread.
 */
package app.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.prefs.MainThreads;

/** Recreates an activity on the main thread. */
class ActivityRecreator {
  /** True when the activity is being recreated; false when it is finishing (nothing done). */
  static boolean recreate(final Activity activity) {
    if (activity.isFinishing()) {
      return false;
    }
    if (MainThreads.isMainThread()) {
      activity.recreate();
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // The activity may start finishing between the post and this run, so it is checked
          // again. The caller has already received true.
          if (!activity.isFinishing()) {
            activity.recreate();
          }
        }
      });
    }
    return true;
  }
}
