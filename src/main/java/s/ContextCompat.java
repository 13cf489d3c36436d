/*
 * Starts a stack of activities at once and turns a RuntimeException from the platform into a false
 * result.
 */
package s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Context helpers (base of app.activity.ActivityCompat). */
public class ContextCompat {
  /** Starts the intents as one stack; false when the platform refused. */
  public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
    try {
      context.startActivities(intents, options);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
