/*
 * Checks GpsManager's handling of two simulated units: handshake timeouts, which unit becomes
 * current and which backup, where each command goes, and pausing when the phone is still. units()
 * creates the units without starting them, so a test can make them ignore commands first; open()
 * then starts and stores both and opens GPS. off() releases the manager before stopping whatever
 * units exist. The last test instead uses the phone's location and a fake accelerometer.
 */
package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import game.engine.GameEngine;
import receiver.Receiver;
import testutil.TestApp;

/** GpsManager's rules: the handshake's timeouts, the receivers' roles and commands, auto-pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GpsRulesTest {
	/**
	 * Null until units() runs; off() checks for that because the stillness test never creates
	 * them.
	 */
	Receiver classic, le;

	@After
	public void off() {
		// the app lets go of its links first, so that none of its dials reaches the next test's units
		GameEngine.getGpsManager().destroy();
		if (classic != null)
			classic.stop();
		if (le != null)
			le.stop();
	}

	/** A classic MR50 unit and a BLE MR61 (radio) unit, which takes assistance. */
	void units() {
		ReceiverConnectTest.start();
		classic = new Receiver("MR50-5", "00:11:22:33:44:05", false);
		le = new Receiver("MR61-6", "00:11:22:33:44:06", true);
		le.info += ",AGE,1";
	}

	/**
	 * Both units are stored with the same flags; entry 0 of the GPS menu opens GPS.
	 */
	GpsManager open() {
		classic.start();
		le.start();
		GpsManager gps = (GpsManager) GameEngine.getGpsManager();
		gps.updateSource(classic.address, classic.name, "btspp://" + classic.address, true, true);
		gps.updateSource(le.address, le.name, "blspp://" + le.address, true, true);
		ReceiverConnectTest.gpsMenu(0);
		return gps;
	}

	BluetoothGpsModule module(Receiver r) {
		// The manager holds each unit as a BluetoothGpsModule under its address.
		return (BluetoothGpsModule) GameEngine.getGpsManager().getSource(r.address);
	}

	@Test
	public void aUnitSilentToTheProbeIsTakenOnItsStreamAndOneSilentToTheSyncIsNot() {
		units();
		// Ignored commands get no answer from the unit: the classic unit stays silent to the probe
		// and the BLE unit to the sync.
		classic.ignored.add("GPSQOK");
		le.ignored.add("GPVOC");
		GpsManager gps = open();
		// no answer to $GPSQOK but NMEA flowing: after 5 s the module works without the handshake
		assertTrue(TestApp.waitFor(() -> module(classic).isReady(), 10000));
		// With the probe unanswered, the version query is never sent.
		assertEquals(0, classic.count("GPSQVER"));
		assertTrue(TestApp.waitFor(() -> gps.currentSource == module(classic) && classic.count("GPOUT") > 0, 3000));
		// no echo of $GPVOC: three tries of 5 s, then the sync has failed and the unit stays unused
		assertTrue(module(le).isInCommand());
		// 20 s covers three 5 s tries with margin; a single try would end too early.
		assertTrue(TestApp.waitFor(() -> !module(le).isInCommand(), 20000));
		assertEquals(3, le.count("GPVOC"));
		assertFalse(module(le).isReady());
		// The failed unit is not taken as backup either.
		assertNull(gps.backupSource);
	}

	@Test
	public void theRadioUnitIsTheBackupAndCommandsGoToTheirUnit() {
		units();
		GpsManager gps = open();
		// the classic unit is current once both units are up
		assertTrue(TestApp.waitFor(() -> gps.mode == 2 && gps.backupSource == module(le) && gps.currentSource == module(classic), 30000));
		// the radio unit's own output is off; it is sent the current fix as assistance
		assertTrue(le.received.contains("$GPOUT,0,ADCG"));
		assertTrue(TestApp.waitFor(() -> le.count("GPLOC") > 0, 3000));
		String loc = le.received.stream().filter(s -> s.startsWith("$GPLOC,")).findFirst().get();
		// Only the time field and the low digits of latitude and longitude may vary; the rest of
		// the assistance sentence is fixed.
		assertTrue(loc, loc.matches("\\$GPLOC,\\d+,3990\\d{3},11640\\d{3},1,360,60,8,4,OK"));
		gps.restartReceiver();
		gps.startReceiver();
		gps.refreshSource();
		gps.setReceiverMode(1);
		gps.setTimeout(5);
		gps.flushSource();
		// Gives the six calls time to reach the units.
		TestApp.idle(500);
		// The configuration, clear and enable commands reach only the classic unit, and the
		// location query and GPOIP only the BLE unit; the next assertion checks none crossed over.
		assertTrue(classic.received.containsAll(java.util.Arrays.asList("$GPSNCFG,TRE,1,R,ADCG", "$GPSNCFG,TRE,0,R,ADCG",
				"$TRCLR,ADCG", "$GPSCNAB,")));
		assertTrue(le.received.containsAll(java.util.Arrays.asList("$GPSQLOC,5,", "$GPOIP,0,0")));
		assertEquals(0, le.count("GPSNCFG") + le.count("TRCLR") + classic.count("GPSQLOC") + classic.count("GPOIP"));
		assertEquals(GameEngine.getString(874), GameEngine.getMessage());
	}

	@Test
	public void stillnessPausesTrackingAndMovementResumesIt() {
		ReceiverConnectTest.start();
		Context app = RuntimeEnvironment.getApplication();
		// The phone's GPS provider and a fake accelerometer are set up before GPS opens, so the
		// manager finds the sensor.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(motion);
		GameEngine.setOption("GBAE", 2);
		ReceiverConnectTest.gpsMenu(0);
		GpsManager gps = (GpsManager) GameEngine.getGpsManager();
		// A non-zero pauseStartTime shows the stillness timer has begun.
		assertTrue(TestApp.waitFor(() -> gps.pauseStartTime != 0, 3000));
		// 30 s without movement
		gps.pauseStartTime -= 30000;
		assertTrue(TestApp.waitFor(gps::isPaused, 3000));
		assertEquals(GameEngine.getString(1598), GameEngine.getMessage());
		for (int i = 0; i < 2; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[] { 0, 3, 14 }).build());
		TestApp.idle(1000);
		// One second after the movement tracking is still paused; it resumes only later, within
		// the next 3 s.
		assertTrue(gps.isPaused());
		assertTrue(TestApp.waitFor(() -> !gps.isPaused(), 3000));
		assertEquals(GameEngine.getString(1599), GameEngine.getMessage());
	}
}
