/*
 * Signs in and out through the settings' account page with a local AppServer running the account
 * handler and a PushServer. It checks the account state, the notifier's registration count, and
 * the GPS connect that waits for sign-in. The servers are created inside the test, so tearDown
 * relies on the test having set both.
 */
package tools;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import appserver.AccountHandler;
import appserver.AppServer;
import game.engine.GameEngine;
import push.PushServer;
import testutil.TestApp;

/** Signing in from the settings' account page with the sign-in and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountScreenTest {
	PushServer push;
	AppServer app;

	@After
	public void tearDown() throws Exception {
		push.stop();
		app.stop();
	}

	AccountScreen openAccount() {
		// The settings screen is shown first, so that after sign-in the account screen returns to
		// it.
		SettingsScreen s = new SettingsScreen();
		GameEngine.show(s);
		s.onItemClick(s.accountButton);
		TestApp.idle(200);
		return (AccountScreen) GameEngine.getCurrentScreen();
	}

	void signIn(AccountScreen a, String user, String password) {
		a.userField.setText(user);
		a.passwordField.setText(password);
		a.onItemClick(a.loginButton);
		// waiting is the screen's busy flag during a request; the waitFor result isn't asserted,
		// and callers check the account state instead.
		TestApp.waitFor(() -> !a.waiting, 5000);
	}

	@Test
	public void signInStartsConnectAndRegistersSignOutStops() throws Exception {
		push = new PushServer(0);
		app = new AppServer(0);
		AccountHandler.register(app);
		GameEngine.setStringOption("SERVER_URL", app.url());
		GameEngine.setStringOption("MN_HOST", "127.0.0.1");
		GameEngine.setStringOption("MN_PORT", String.valueOf(push.port()));
		TestApp.start();
		// Signed out, the map's start-up GPS connect waits.
		TestApp.idle(6000);
		assertFalse(GameEngine.getGpsManager().isOpen());

		AccountScreen a = openAccount();
		TestApp.saveScreen("push-account");
		signIn(a, "alice", "pw");
		assertTrue(GameEngine.account.isLoggedIn());
		String session = GameEngine.account.sessionId;
		assertTrue("registered at once", push.await(session, 1, 5000));
		assertTrue("start-up connect after sign-in", TestApp.waitFor(() -> GameEngine.getGpsManager().isOpen(), 7000));
		assertTrue("back to the settings", GameEngine.getCurrentScreen() instanceof SettingsScreen);

		// A fresh account screen is opened, because a successful sign-in left the first one for
		// the settings screen.
		a = openAccount();
		a.onItemClick(a.logoutButton);
		assertFalse(GameEngine.account.isLoggedIn());
		assertTrue("the notifier stops", push.await(session, 0, 15000));

		// A wrong password leaves the account signed out and keeps the account screen current.
		signIn(a, "alice", "wrong");
		assertFalse(GameEngine.account.isLoggedIn());
		assertSame(a, GameEngine.getCurrentScreen());
		signIn(a, "alice", "pw");
		assertTrue(GameEngine.account.isLoggedIn());
		// Each sign-in gets a new session id.
		assertNotEquals(session, GameEngine.account.sessionId);
	}
}
