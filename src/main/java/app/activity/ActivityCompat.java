package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ActivityCompat extends s.a_2 {
  
  private static a_3 b;
  
  public interface a_3 {
    public boolean onActivityResult(Activity parent,int requestCode,int resultCode,Intent intent);
  }
  
  /**
   * Finishes this activity and the ones below it in the task that share its affinity.
   */
  public static void f(Activity finisher) {
    finisher.finishAffinity();
  }
  
  public static a_3 g() {
    return b;
  }
  
  /**
   * Recreates on API 28 and later; on older versions, only when ActivityRecreator.recreate returns false.
   */
  public static void h(Activity activity) {
    if(Build.VERSION.SDK_INT>=28 || !ActivityRecreator.recreate(activity)) {
      activity.recreate();
    }
  }
  
  public static void i(Activity activity,Intent intent,int requestCode,Bundle options) {
    activity.startActivityForResult(intent,requestCode,options);
  }
}
