/*
 * Static helpers that forward activity calls to the matching platform Activity methods, plus a
 * static getter for a shared result delegate. Only recreate branches on the platform version.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ActivityCompat extends s.ContextCompat {
  
  private static ActivityResultDelegate delegate;
  
  public interface ActivityResultDelegate {
    public boolean onActivityResult(Activity parent,int requestCode,int resultCode,Intent intent);
  }
  
  public static void finishAffinity(Activity finisher) {
    finisher.finishAffinity();
  }
  
  public static ActivityResultDelegate getDelegate() {
    return delegate;
  }
  
  /**
   * Recreates on API 28 and later; on older versions, only when ActivityRecreator.recreate returns false.
   */
  public static void recreate(Activity activity) {
    // Short-circuit order matters here: on API 28 and later ActivityRecreator is never called at
    // all.
    if(Build.VERSION.SDK_INT>=28 || !ActivityRecreator.recreate(activity)) {
      activity.recreate();
    }
  }
  
  public static void startActivityForResult(Activity activity,Intent intent,int requestCode,Bundle options) {
    activity.startActivityForResult(intent,requestCode,options);
  }
}
