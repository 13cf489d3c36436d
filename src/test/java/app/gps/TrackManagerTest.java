package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.flight.BaseDialog;
import app.flight.Screen;
import game.engine.GameEngine;
import testutil.TestApp;
import trackio.TrackConverter;
import ui.widget.Button3;
import ui.widget.Component;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackManagerTest {

	static Screen top() {
		return GameEngine.getInstance().getActionHandler().getCurrentScreen();
	}

	/** Taps the button labelled label on the dialog on top. */
	static void press(String label) {
		BaseDialog d = (BaseDialog) top();
		for (int y = GameEngine.canvasView.getHeight() - 1; y >= 0; y -= 6)
			for (int x = 2; x < GameEngine.canvasView.getWidth(); x += 6) {
				Component c = d.findTarget(x, y);
				if (c instanceof Button3 && label.equals(((Button3) c).getText())) {
					TestApp.tap(x, y);
					return;
				}
			}
		fail("no button " + label);
	}

	/** Types text into the focused field and presses enter. */
	static void type(String text) {
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			if (e.getAction() == KeyEvent.ACTION_DOWN)
				GameEngine.canvasView.dispatchKeyEvent(e);
		press(GameEngine.getString(115));
	}

	static LocationManager phoneGps() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	static void fix(LocationManager lm, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(50);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		TestApp.idle(1100);
	}

	@Test
	public void recordAndReadBack() throws Exception {
		ShadowLog.stream = System.out;
		LocationManager lm = phoneGps();
		TestApp.start();
		TrackManager tm = GameEngine.getMusicPlayer();
		GameEngine.getConnection().startRecording();
		TestApp.idle(200);
		System.out.println("TOP1 " + top() + " " + ((BaseDialog) top()).getItem(0).getCaption());
		press(GameEngine.getString(115));
		GameEngine.getAudio().connect();
		TestApp.idle(1500);
		GameEngine.getConnection().startRecording();
		TestApp.idle(200);
		System.out.println("TOP2 " + top());
		type("walk");
		System.out.println("TOP3 " + top() + " rec=" + tm.isRecording());
		for (int i = 0; i < 3; i++)
			fix(lm, 39.9 + i * 0.001, 116.4 + i * 0.001);
		System.out.println("pts " + new TrackConverter("tracks/walk.ltt").getPoints().size() + " live=" + new TrackConverter("tracks/LiveTrack.ltt").getPoints().size());
		GameEngine.getConnection().stopRecording();
		System.out.println("msg " + GameEngine.getMessage());
		System.out.println("PNG " + TestApp.saveScreen("tracks-rec").getAbsolutePath());
	}
}
