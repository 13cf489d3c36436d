/*
 * A helper shared by the UI tests. start builds a new MainActivity through Robolectric and keeps
 * its controller for pause and resume. idle and waitFor pass real time while running the main
 * looper every 20 ms. tap and touch feed MotionEvents to the engine's canvas view, and screen and
 * saveScreen draw that view into a bitmap or a PNG file.
 */
package testutil;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.gpslook.android.MainActivity;
import game.engine.GameEngine;

/** Starts the program the way its users do (MainActivity) and drives its screen. */
public class TestApp {
	/**
	 * Set by start and used by tests that pause and resume the activity.
	 */
	public static ActivityController<MainActivity> controller;

	/** Builds, starts and resumes MainActivity; the engine's map screen is then shown. */
	public static MainActivity start() {
		// Each test gets a new Android environment: the engine left by an earlier test goes first.
		if (GameEngine.isInstanceCreated()) {
			GameEngine.shutdownAll();
		}
		// setup() takes the activity through create, start and resume; the 300 ms idle lets the
		// first screen come up.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(300);
		return controller.get();
	}

	/** Lets the engine's loop and the main looper run for ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while, so even idle(0) runs the looper once inside the loop and once after it.
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** Waits up to ms for cond, idling meanwhile. */
	public static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// The condition is tested before the deadline, so a condition already true returns
			// without idling, and a last check follows the final idle.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(50);
		}
		return true;
	}

	/** A tap on the engine's canvas at (x, y), as a finger would give it. */
	public static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// The 450 ms idle lets the engine handle the tap before the caller inspects the screen.
		idle(450);
	}

	public static void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up are stamped with the current uptime as both down and event time.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		GameEngine.canvasView.dispatchTouchEvent(e);
		// Recycled after dispatch, because obtain takes events from a shared pool.
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** What the engine's canvas shows now. */
	public static Bitmap screen() {
		ShadowLooper.idleMainLooper();
		android.view.View view = GameEngine.canvasView;
		// Full canvas size in ARGB_8888; the view must already be laid out, since a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws the engine's canvas into target/NAME.png. */
	public static File saveScreen(String name) throws Exception {
		Bitmap bitmap = screen();
		// Relative to the working directory, so the file lands in target/ under wherever the tests
		// run.
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
