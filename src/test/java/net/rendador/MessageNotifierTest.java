/*
 * Runs the push notifier against a local PushServer. setUp points the MN host and port options at
 * it, fills in a signed-in account, starts the app and waits for the session's first registration.
 * PushServer.await(session, n, ms) counts registrations, and with n 0 it sees the connection
 * closed. send and loginStatusChanged push messages whose effects are then polled for on the
 * message line, the presence list, the account and the current screen.
 */
package net.rendador;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import o6.PresenceManager;
import push.PushServer;
import testutil.TestApp;
import tools.AccountScreen;
import ui.dialog.Dialogs;
import ui.panel.BannerPanel;

/** The push notifier against the stand-in push server, with the account signed in at start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageNotifierTest {
	/**
	 * loginStatusChanged with this id counts as the signed-in user appearing elsewhere; any other
	 * id only touches presence.
	 */
	static final int USER = 1201;
	static final String SESSION = "s-1201";
	PushServer push;

	@Before
	public void setUp() throws Exception {
		push = new PushServer(0);
		GameEngine.setStringOption("MN_HOST", "127.0.0.1");
		GameEngine.setStringOption("MN_PORT", String.valueOf(push.port()));
		GameEngine.account.userId = USER;
		GameEngine.account.sessionId = SESSION;
		TestApp.start();
		// The notifier registers by itself at start because an account is filled in.
		assertTrue("registered at start", push.await(SESSION, 1, 8000));
	}

	@After
	public void tearDown() throws Exception {
		push.stop();
	}

	@Test
	public void notifyPresenceAndForcedSignOut() throws Exception {
		assertTrue(push.send(SESSION, "{\"msg\":\"notify\"}"));
		assertTrue(TestApp.waitFor(() -> GameEngine.getString(1907).equals(GameEngine.getMessage()), 3000));
		TestApp.saveScreen("push-notify");

		// A status change for another user only updates PresenceManager's online state.
		push.loginStatusChanged(77, 1);
		assertTrue(TestApp.waitFor(() -> PresenceManager.getInstance().isOnline(77), 3000));
		push.loginStatusChanged(77, 0);
		assertTrue(TestApp.waitFor(() -> !PresenceManager.getInstance().isOnline(77), 3000));
		assertTrue("another user's sign-in leaves this one signed in", GameEngine.account.isLoggedIn());

		// The same user signs in elsewhere: notice 43/1687, signed out, the notifier stops.
		push.loginStatusChanged(USER, 1);
		assertTrue(TestApp.waitFor(() -> GameEngine.getCurrentScreen() instanceof Dialogs, 3000));
		TestApp.saveScreen("push-forced-signout");
		assertFalse(GameEngine.account.isLoggedIn());
		assertTrue("connection closed", push.await(SESSION, 0, 15000));
		// The engine stays up while the notice dialog shows, and shuts down only once back closes
		// it.
		assertTrue("the engine waits for the notice", GameEngine.isInstanceCreated());

		GameEngine.canvasView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("shut down once the notice is closed", TestApp.waitFor(() -> !GameEngine.isInstanceCreated(), 3000));

		// Started again, the map shows the notice as a banner that opens the account screen.
		TestApp.start();
		TestApp.idle(500);
		BannerPanel banner = null;
		for (Object c : GameEngine.mapView.children)
			if (c instanceof BannerPanel)
				banner = (BannerPanel) c;
		assertNotNull(banner);
		TestApp.saveScreen("push-banner");
		// Tapping the banner's centre opens the account screen directly.
		TestApp.tap(banner.bounds.centerX(), banner.bounds.centerY());
		assertTrue(GameEngine.getCurrentScreen() instanceof AccountScreen);
	}

	@Test
	public void droppedConnectionsRegisterAgain() throws Exception {
		// A frame over 64 KB fails the receiver: the notifier reconnects and registers again.
		TestApp.idle(4000);
		// The 70000 'x' characters come from a zero-filled char array with every NUL replaced,
		// which puts the frame over the limit.
		assertTrue(push.send(SESSION, "{\"msg\":\"" + new String(new char[70000]).replace('\0', 'x') + "\"}"));
		assertTrue("registered again after the bad frame", push.await(SESSION, 2, 20000));
		TestApp.idle(4000);
		// Pausing drops the connection and resuming reconnects, bringing the session's
		// registration count to 3.
		TestApp.controller.pause();
		assertTrue("dropped on pause", push.await(SESSION, 0, 15000));
		TestApp.controller.resume();
		assertTrue("registered again on resume", push.await(SESSION, 3, 8000));
	}
}
