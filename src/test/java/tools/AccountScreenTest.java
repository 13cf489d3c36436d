package tools;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import appserver.AccountHandler;
import appserver.AppServer;
import game.engine.GameEngine;
import push.PushServer;
import testutil.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountScreenTest {
	@Test
	public void explore() throws Exception {
		ShadowLog.stream = System.out;
		PushServer push = new PushServer(0);
		AppServer app = new AppServer(0);
		AccountHandler.register(app);
		GameEngine.setStringOption("SERVER_URL", app.url());
		GameEngine.setStringOption("MN_HOST", "127.0.0.1");
		GameEngine.setStringOption("MN_PORT", String.valueOf(push.port()));
		TestApp.start();
		System.out.println("XX started=" + GameEngine.isStarted() + " open=" + GameEngine.getAudio().isOpen() + " in=" + GameEngine.account.isLoggedIn());
		TestApp.idle(6000);
		System.out.println("XX open=" + GameEngine.getAudio().isOpen());
		SettingsScreen s = new SettingsScreen();
		GameEngine.show(s);
		s.onItemClick(s.accountButton);
		TestApp.idle(300);
		AccountScreen a = (AccountScreen) GameEngine.getFrameInfo();
		TestApp.saveScreen("push-account");
		a.userField.setText("alice");
		a.passwordField.setText("pw");
		a.onItemClick(a.loginButton);
		assertTrue(TestApp.waitFor(() -> GameEngine.account.isLoggedIn(), 5000));
		String sid = GameEngine.account.sessionId;
		System.out.println("XX sid=" + sid + " uid=" + GameEngine.account.userId + " screen=" + GameEngine.getFrameInfo());
		push.await(sid, 1, 10000);
		System.out.println("XX reg=" + push.registrations(sid));
		TestApp.idle(6000);
		System.out.println("XX open=" + GameEngine.getAudio().isOpen());
		push.send(sid, "{\"msg\":\"notify\"}");
		TestApp.idle(1000);
		System.out.println("XX msg=" + GameEngine.getMessage());
		TestApp.saveScreen("push-notify");
		android.view.View v = GameEngine.canvasView;
		push.loginStatusChanged(GameEngine.account.userId, 1);
		TestApp.idle(1000);
		System.out.println("XX in=" + GameEngine.account.isLoggedIn() + " pm=" + GameEngine.account.pendingMessage + " reg=" + push.isRegistered(sid));
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/push-forced.png")) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		TestApp.start();
		TestApp.idle(1000);
		System.out.println("XX pm2=" + GameEngine.account.pendingMessage + " top=" + GameEngine.getFrameInfo());
		for (int i = 0; i < GameEngine.menu.children.size(); i++) { Object c = GameEngine.menu.children.elementAt(i); if (c instanceof ui.panel.BannerPanel) System.out.println("XX banner " + ((ui.panel.BannerPanel) c).bounds + " menu " + GameEngine.menu.bounds); }
		TestApp.saveScreen("push-banner");
	}
}
