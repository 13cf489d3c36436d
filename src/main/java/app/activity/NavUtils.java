/*
 * Looks up an activity's declared parent through the package manager, with its meta-data, and
 * builds an explicit intent to that parent. The one-argument form turns a failed lookup into null,
 * while the two-argument form passes the exception on to its caller.
 */
package app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The parent activity declared in the manifest: android:parentActivityName, or the meta-data
 * "android.support.PARENT_ACTIVITY" (a class name, relative when it starts with '.').
 */
class NavUtils {
  static final String PARENT_ACTIVITY = "android.support.PARENT_ACTIVITY";

  /** The intent of the activity's parent, or null when it declares none. */
  static Intent getParentActivityIntent(Activity activity) {
    try {
      return getParentActivityIntent(activity, activity.getComponentName());
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** The intent of the component's parent, or null at the root. */
  static Intent getParentActivityIntent(Context context, ComponentName component) throws PackageManager.NameNotFoundException {
    ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
    String parent = info.parentActivityName;
    // The meta-data entry is read only when the manifest attribute is absent.
    if (parent == null && info.metaData != null) {
      parent = info.metaData.getString(PARENT_ACTIVITY);
      if (parent != null && parent.charAt(0) == '.') {
        // A relative name gets the app's package prepended, so ".Main" becomes the package name
        // followed by ".Main".
        parent = context.getPackageName() + parent;
      }
    }
    if (parent == null) {
      return null;
    }
    // The component is built in the child's package, with the parent class name as resolved above.
    return new Intent().setComponent(new ComponentName(component.getPackageName(), parent));
  }
}
