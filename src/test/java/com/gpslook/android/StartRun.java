package com.gpslook.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import testutil.TestApp;

/**
 * The README's start command: builds and resumes MainActivity, lets the engine run for a moment and
 * saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		TestApp.start();
		TestApp.idle(1500);
		System.out.println("PNG: " + TestApp.saveScreen("screen").getAbsolutePath());
	}
}
