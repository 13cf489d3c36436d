/*
 * Checks that with GPS open and no receiver stored the phone's location provider is used, and that
 * its positions and satellites reach the GPS manager and the map. Three positions and satellite
 * reports are simulated one second apart; the last position, the speed, the counts of used and
 * visible satellites and the map centre are then checked. A screenshot is saved at the end.
 */
package app.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import game.engine.GameEngine;
import game.engine.GeoPoint;
import testutil.TestApp;

/** With no receiver the phone's own location is the source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLocationTest {
	@Test
	public void thePhonesLocationAndSatellitesReachTheMap() throws Exception {
		ReceiverConnectTest.start();
		ShadowLocationManager phone = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled before GPS opens, so the manager picks it up.
		phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ReceiverConnectTest.gpsMenu(0);
		GpsManager gps = (GpsManager) GameEngine.getGpsManager();
		assertTrue(TestApp.waitFor(() -> gps.locationProvider != null, 3000));
		assertEquals(GameEngine.getString(1134), GameEngine.getMessage());
		GnssStatus.Builder sky = new GnssStatus.Builder();
		for (int i = 1; i <= 6; i++)
			sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10 * i, 50 * i, true, true, i <= 5, false, 0, false, 0);
		for (int i = 0; i < 3; i++) {
			phone.simulateGnssStatus(sky.build());
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(31.2 + i * 0.001);
			l.setLongitude(121.5);
			l.setAltitude(12);
			l.setSpeed(5);
			l.setBearing(0);
			l.setAccuracy(8);
			l.setTime(System.currentTimeMillis());
			// Elapsed time grows by 1 s per report, so each location is newer than the last.
			l.setElapsedRealtimeNanos((i + 1) * 1000000000L);
			phone.simulateLocation(l);
			TestApp.idle(1000);
		}
		assertTrue(gps.isFixAvailable());
		assertEquals(1, gps.getMode());
		GeoPoint p = gps.getCurrentFix();
		// The last latitude is 31.2 + 2 * 0.001 = 31.202, stored times 1e5 as 3120200; longitude
		// 121.5 gives 12150000.
		assertEquals(3120200, p.y);
		assertEquals(12150000, p.x);
		assertEquals(8, p.precision);
		// 5 m/s is 18 km/h.
		assertEquals(18, gps.getSpeed());
		// Five satellites were marked used, while all six are visible.
		assertEquals(5, gps.getSatelliteCount());
		assertEquals(6, gps.getVisibleSatellites().size());
		// The map follows the position to within 30 units.
		assertEquals(p.y, GameEngine.getMap().getCenter().y, 30);
		// as after a touch: the idle screen hides the buttons and the status line
		GameEngine.resetTimer();
		TestApp.saveScreen("phone-location");
	}
}
