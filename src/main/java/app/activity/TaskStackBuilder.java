/*
 * Collects intents for a back stack and starts them in one call. addParentStack walks
 * parent-activity metadata upward and puts the ancestors in front of what it walked from, while
 * addNextIntent appends, so the list runs from root to top. startActivities refuses an empty list
 * and starts all intents, with the root one opening a fresh task.
 */
package app.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {
  private final ArrayList<Intent> intents=new ArrayList<Intent>();
  private final Context c;
  
  private TaskStackBuilder(Context context) {
    this.c=context;
  }
  
  public static TaskStackBuilder create(Context context) {
    return new TaskStackBuilder(context);
  }
  
  public TaskStackBuilder addNextIntent(Intent nextIntent) {
    intents.add(nextIntent);
    return this;
  }
  
  public TaskStackBuilder addParentStack(Activity between) {
    Intent parent=null;
    // An activity implementing SupportParentable may name its parent intent itself, and a null
    // from it counts as no parent.
    if(between instanceof SupportParentable)
      parent=((SupportParentable)between).getSupportParentActivityIntent();
    // Falls back to NavUtils.getParentActivityIntent when the activity supplies no parent intent.
    if(parent==null)
      parent=NavUtils.getParentActivityIntent(between);
    if(parent!=null) {
      ComponentName target=parent.getComponent();
      // An intent without an explicit component is resolved through the package manager, so the
      // parent walk has a starting point.
      if(target==null)
        target=parent.resolveActivity(c.getPackageManager());
      // The parent's own ancestors go in first and then the parent itself, so the stack reads root
      // first.
      addParentStack(target);
      addNextIntent(parent);
    }
    return this;
  }
  
  public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
    // Every parent found is inserted at this fixed index, which pushes nearer parents to the
    // right: walking up from C, whose parent is B and B's is A, yields A then B after what was
    // already in the list.
    final int insertAt=intents.size();
    ComponentName checkParent=sourceActivityName;
    while(true) {
      try {
        Intent parent=NavUtils.getParentActivityIntent(c,checkParent);
        if(parent==null) {
          break;
        }
        intents.add(insertAt,parent);
        checkParent=parent.getComponent();
      }catch(PackageManager.NameNotFoundException e) {
        Log.e("TaskStackBuilder","Bad ComponentName while traversing activity parent metadata");
        throw new IllegalArgumentException(e);
      }
    }
    return this;
  }
  
  public void startActivities() {
    startActivities(null);
  }
  
  public void startActivities(Bundle options) {
    if(intents.isEmpty()) {
      throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
    }
    
    Intent[] intentAry=intents.toArray(new Intent[intents.size()]);
    // Only a copy of the root intent gets the new-task flags, so the stored list keeps its intents
    // unchanged.
    intentAry[0]=new Intent(intentAry[0]).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    // When s.ContextCompat.startActivities returns false, only the top intent is started, in a new task.
    if(!s.ContextCompat.startActivities(c,intentAry,options)) {
      Intent v4Intent=new Intent(intentAry[intentAry.length-1]);
      v4Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(v4Intent);
    }
  }
  
  @Override
  @Deprecated
  public Iterator<Intent> iterator() {
    return intents.iterator();
  }
  
  public interface SupportParentable {
    public Intent getSupportParentActivityIntent();
  }
  
}
