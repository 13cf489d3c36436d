package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import game.engine.GeoPoint;
import receiver.Receiver;
import testutil.TestApp;
import ui.widget.Component;
import ui.widget.ListPanel;

/** A stored receiver connects; its fixes and satellites reach the map and the flight info (job C3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiverConnectTest {
	Receiver unit;

	@After
	public void off() {
		unit.stop();
	}

	/** Starts the app with the phone's Bluetooth on and the user's permissions given. */
	public static void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TestApp.start();
	}

	/** Taps entry i of the GPS button's menu while GPS is closed: 0 opens GPS, 1 the receivers. */
	public static void gpsMenu(int i) {
		GpsMenu.show(GameEngine.menu.bounds.width, GameEngine.menu.bounds.height / 2, 6);
		ListPanel menu = null;
		for (Component c : GameEngine.menu.children)
			if (c instanceof ListPanel)
				menu = (ListPanel) c;
		TestApp.tap(menu.bounds.centerX(), menu.bounds.y + menu.bounds.height * (2 * i + 1) / 4);
	}

	GpsManager connect(Receiver r) {
		start();
		unit = r.start();
		GameEngine.getAudio().updateSource(r.address, r.name, (r.ble ? "blspp://" : "btspp://") + r.address, true, true);
		gpsMenu(0);
		GpsManager gps = (GpsManager) GameEngine.getAudio();
		assertTrue(TestApp.waitFor(() -> gps.mode == 2 && gps.isFixAvailable(), 25000));
		assertEquals(GameEngine.getString(1136), GameEngine.getMessage());
		TestApp.idle(1500);
		// the position moves along the receiver's route and the map follows it
		GeoPoint p = gps.getCurrentFix();
		assertEquals(unit.lat, p.y / 1e5, 2e-4);
		assertEquals(unit.lon, p.x / 1e5, 2e-4);
		GeoPoint center = GameEngine.getConnection().getCenter();
		assertEquals(p.y, center.y, 30);
		assertEquals(p.x, center.x, 30);
		assertEquals(36, gps.getSpeed());
		assertEquals(8, gps.getSatelliteCount());
		assertEquals(8, gps.getVisibleSatellites().size());
		assertEquals(0, gps.getMode());
		return gps;
	}

	@Test
	public void aClassicReceiverFeedsTheMapAndComesBackAfterTheLinkIsLost() throws Exception {
		GpsManager gps = connect(new Receiver("MR50-3", "00:11:22:33:44:03", false));
		// as after a touch: the idle screen hides the buttons and the status line
		GameEngine.resetTimer();
		TestApp.saveScreen("receiver-classic");
		unit.drop();
		// the phone's own location stands in until the receiver is back through its handshake
		assertTrue(TestApp.waitFor(() -> gps.mode == 1 && gps.currentSource == null, 10000));
		assertTrue(TestApp.waitFor(() -> gps.mode == 2, 30000));
		assertEquals(2, unit.count("GPSQOK"));
		assertTrue(gps.isFixAvailable());
	}

	@Test
	public void aBleReceiverFeedsTheMap() throws Exception {
		connect(new Receiver("MR52-4", "00:11:22:33:44:04", true));
		// as after a touch: the idle screen hides the buttons and the status line
		GameEngine.resetTimer();
		TestApp.saveScreen("receiver-ble");
	}
}
