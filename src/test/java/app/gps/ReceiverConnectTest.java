/*
 * Connects a simulated receiver stored as the only source and checks the handshake, the state and
 * position listeners, the map following the position and the status message. connect() is shared
 * by the classic and BLE tests, which then break the link and expect the handshake to run again.
 * start() and gpsMenu() are public and are used by the other GPS and device tests to start the app
 * and to open GPS or the receiver list. The last test connects a port directly to a lower-case BLE
 * address and watches its failure events.
 */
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import events.EventBus;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import location.FixCallback;
import port.PortBase;
import receiver.Receiver;
import testutil.TestApp;
import ui.widget.Component;
import ui.widget.ListPanel;

/** A stored receiver connects; its fixes and satellites reach the map and the flight info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiverConnectTest {
	Receiver unit;
	/**
	 * Written by the listener callback and read by the waiting test, hence volatile.
	 */
	volatile int[] fix;

	@After
	public void off() {
		// The app releases its links first, then the unit stops, so no reconnect outlives the
		// test.
		GameEngine.getGpsManager().destroy();
		if (unit != null)
			unit.stop();
	}

	/** Starts the app with the phone's Bluetooth on and the user's permissions given. */
	public static void start() {
		// Permissions and an enabled adapter are set before the app starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TestApp.start();
	}

	/** Taps entry i of the GPS button's menu while GPS is closed: 0 opens GPS, 1 the receivers. */
	public static void gpsMenu(int i) {
		GpsMenu.show(GameEngine.mapView.bounds.width, GameEngine.mapView.bounds.height / 2, 6);
		ListPanel menu = null;
		// If several ListPanels are children, the last one in the list is used.
		for (Component c : GameEngine.mapView.children)
			if (c instanceof ListPanel)
				menu = (ListPanel) c;
		// The menu has two equal rows: (2i + 1) / 4 puts i = 0 at a quarter and i = 1 at three
		// quarters of its height.
		TestApp.tap(menu.bounds.centerX(), menu.bounds.y + menu.bounds.height * (2 * i + 1) / 4);
	}

	GpsManager connect(Receiver r) {
		start();
		unit = r.start();
		GpsManager gps = (GpsManager) GameEngine.getGpsManager();
		Vector<Integer> states = new Vector<Integer>();
		gps.addStateListener(states::add);
		gps.addFixListener(new FixCallback() {
			@Override
			public void onFixDetails(int mode, int satellites, int latitude, int longitude, int precision, int heading,
					int altitude, double hdop, int vdop, int pdop, int diffAge, int fixStatus, int fixQuality) {
				// Only mode, satellites, latitude and heading are kept for the checks below.
				fix = new int[] { mode, satellites, latitude, heading };
			}

			@Override
			public void onDopChanged(double hdop, double vdop, int precision) {
			}
		}, 1);
		// BLE units are addressed by a blspp URL and classic ones by btspp.
		gps.updateSource(r.address, r.name, (r.ble ? "blspp://" : "btspp://") + r.address, true, true);
		gpsMenu(0);
		assertTrue(TestApp.waitFor(() -> gps.mode == 2 && gps.isFixAvailable(), 25000));
		List<String> handshake = unit.received.subList(0, 4);
		// The first four commands must be the probe, the version query, the sync and the output
		// switch, in that order.
		assertTrue(handshake.toString(), handshake.get(0).equals("$GPSQOK,") && handshake.get(1).startsWith("$GPSQVER,")
				&& handshake.get(2).startsWith("$GPVOC,") && handshake.get(3).equals("$GPOUT,1,ADCG"));
		// Lets the status message settle before it is compared.
		TestApp.idle(1500);
		assertEquals(GameEngine.getString(1136), GameEngine.getMessage());
		// The state listener sees exactly 1 and then 10, with nothing else.
		assertEquals(Arrays.asList(1, 10), states);
		// listeners get each position: mode, satellites, latitude and heading scaled
		assertArrayEquals(new int[] { 2, 8, 60000 }, new int[] { fix[0], fix[1], fix[3] });
		assertEquals(unit.lat * 1e5, fix[2], 10);
		// the position moves along the receiver's route and the map follows it
		GeoPoint p = gps.getCurrentFix();
		// Positions are stored times 1e5; 2e-4 degrees allows for the unit moving between
		// readings.
		assertEquals(unit.lat, p.y / 1e5, 2e-4);
		assertEquals(unit.lon, p.x / 1e5, 2e-4);
		GeoPoint center = GameEngine.getMap().getCenter();
		assertEquals(p.y, center.y, 30);
		assertEquals(p.x, center.x, 30);
		assertEquals(36, gps.getSpeed());
		assertEquals(8, gps.getSatelliteCount());
		assertEquals(8, gps.getVisibleSatellites().size());
		// getMode() reports 0 while the mode field is 2.
		assertEquals(0, gps.getMode());
		return gps;
	}

	@Test
	public void aClassicReceiverFeedsTheMapAndTheFallbackCoversItWhileItIsOff() throws Exception {
		GpsManager gps = connect(new Receiver("MR50-3", "00:11:22:33:44:03", false));
		// as after a touch: the idle screen hides the buttons and the status line
		GameEngine.resetTimer();
		TestApp.saveScreen("receiver-classic");
		// Stopping the unit makes the phone's location stand in, with mode 1, no current source
		// and message 1137.
		unit.stop();
		// the phone's own location stands in until the receiver is back through its handshake
		assertTrue(TestApp.waitFor(() -> gps.mode == 1 && gps.currentSource == null
				&& GameEngine.getString(1137).equals(GameEngine.getMessage()), 10000));
		unit.start();
		assertTrue(TestApp.waitFor(() -> gps.mode == 2, 30000));
		// A second probe shows the handshake ran again after the restart.
		assertEquals(2, unit.count("GPSQOK"));
		assertTrue(gps.isFixAvailable());
	}

	@Test
	public void aBleReceiverFeedsTheMap() throws Exception {
		GpsManager gps = connect(new Receiver("MR52-4", "00:11:22:33:44:04", true));
		// as after a touch: the idle screen hides the buttons and the status line
		GameEngine.resetTimer();
		TestApp.saveScreen("receiver-ble");
		// the link breaks; the port connects again and the handshake is run again
		unit.drop();
		// A second output switch and a current source again show the reconnect completed its
		// handshake.
		assertTrue(TestApp.waitFor(() -> unit.count("GPOUT") == 2 && gps.currentSource != null, 20000));
		assertEquals(2, unit.count("GPSQOK"));
	}

	/** A BLE receiver that refuses the larger MTU keeps the default one and is served all the same. */
	@Test
	public void aBleReceiverThatRefusesTheLargerMtuFeedsTheMap() throws Exception {
		Receiver r = new Receiver("MR52-6", "00:11:22:33:44:06", true);
		// The unit turns down the larger MTU; connect() then expects the same results as usual.
		r.refusesMtu = true;
		connect(r);
	}

	/** An address the adapter rejects (lower case) fails each try; the port is not left stuck connecting. */
	@Test
	public void aBleAddressTheAdapterRejectsFailsEachTry() throws Exception {
		start();
		Vector<Object> states = new Vector<Object>();
		EventBus.Listener l = (k, v) -> states.add(v);
		// Port states are published on the event bus under the address string.
		EventBus.getInstance().subscribe("00:11:22:33:44:0a", l);
		PortBase port = PortBase.connect("blspp://00:11:22:33:44:0a");
		try {
			// At least two failed states show the port keeps retrying instead of hanging in a
			// connecting state.
			assertTrue(TestApp.waitFor(() -> Collections.frequency(states, "failed") >= 2, 15000));
		} finally {
			// Closing and unsubscribing run in finally, so a failed wait leaves no port or
			// listener behind.
			port.close();
			EventBus.getInstance().unsubscribe("00:11:22:33:44:0a", l);
		}
	}
}
