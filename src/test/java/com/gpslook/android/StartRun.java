/*
 * Registers every handler on one local AppServer and starts a PushServer, then writes their
 * addresses into the preferences before TestApp.start, so the activity reads them at launch.
 */
package com.gpslook.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import appserver.*;
import push.PushServer;
import testutil.TestApp;
import util.PrefUtils;

/**
 * The README's start command: starts the stand-in servers and points the settings at them, builds and
 * resumes MainActivity, lets the engine run for a moment and saves what the screen shows to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
	@Test
	public void run() throws Exception {
		// Routes android.util.Log output to stdout, so the engine's log shows in the build output.
		ShadowLog.stream = System.out;
		AppServer server = new AppServer(0);
		AccountHandler.register(server);
		AgpsHandler.register(server);
		CloudHandler.register(server);
		DeviceHandler.register(server);
		MapTracksHandler.register(server);
		SearchHandler.register(server);
		WeatherHandler.register(server);
		PushServer push = new PushServer(0);
		// Written through PrefUtils before TestApp.start, so the engine started there picks these
		// values up.
		PrefUtils.putString("SERVER_URL", server.url());
		PrefUtils.putString("MN_HOST", "127.0.0.1");
		PrefUtils.putInt("MN_PORT", push.port());
		TestApp.start();
		TestApp.idle(1500);
		System.out.println("PNG: " + TestApp.saveScreen("screen").getAbsolutePath());
		push.stop();
		server.stop();
	}
}
