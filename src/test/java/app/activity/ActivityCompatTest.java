/*
 * Drives ActivityCompat, TaskStackBuilder and the map's quit button under Robolectric.
 * TestApp.start supplies a running MainActivity, and the shadows record the activities that were
 * started.
 */
package app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import com.gpslook.android.MainActivity;

import app.map.MapView;
import game.engine.GameEngine;
import testutil.TestApp;
import ui.widget.Component;

/** Activity helpers: the program's quit, results, recreation and task stacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityCompatTest {

	@Test
	public void quitFinishesTheActivities() throws Exception {
		MainActivity a = TestApp.start();
		// The quit button is private to MapView, so reflection fetches it so it can be passed to
		// onAction.
		java.lang.reflect.Field quit = MapView.class.getDeclaredField("quitButton");
		quit.setAccessible(true);
		GameEngine.mapView.onAction((Component) quit.get(GameEngine.mapView));
		// The finish happens asynchronously, so the test polls isFinishing for up to 4000 ms.
		assertTrue(TestApp.waitFor(a::isFinishing, 4000));
	}

	@Test
	public void startsForAResultAndRecreates() {
		MainActivity a = TestApp.start();
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		ActivityCompat.startActivityForResult(a, pick, 7, null);
		// The shadow records the started intent, so the request code 7 can be checked without a
		// real result.
		assertEquals(7, shadowOf(a).getNextStartedActivityForResult().requestCode);
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		Activity before = c.get();
		ActivityCompat.recreate(before);
		// Recreation is posted to the main looper, and the controller only holds the new instance
		// after the looper idles.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// recreated: the controller holds a new instance
		assertNotSame(before, c.get());
	}

	@Test
	public void aStackStartsAsANewTaskAndBadEntriesAreRefused() {
		MainActivity a = TestApp.start();
		TaskStackBuilder stack = TaskStackBuilder.create(a);
		try {
			// An empty stack has nothing to start and must throw IllegalStateException.
			stack.startActivities();
			fail();
		} catch (IllegalStateException expected) {
		}
		// MainActivity declares no parent, so only the intent itself is stacked
		stack.addParentStack(a).addNextIntent(new Intent(a, MainActivity.class));
		stack.startActivities();
		Intent started = shadowOf(a).getNextStartedActivity();
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
		// Masking with flags checks only these three, so any other flags set on the intent do not
		// affect the test.
		assertEquals(flags, started.getFlags() & flags);
		try {
			// A component name that no activity declares is refused with IllegalArgumentException.
			stack.addParentStack(new ComponentName(a, a.getPackageName() + ".NoSuchActivity"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
