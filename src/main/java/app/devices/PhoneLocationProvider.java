/*
 * Wraps Android's LocationManager and GnssStatus callbacks. open registers both on the main looper
 * and close removes them. onLocationChanged builds a fresh FlightData, copies it into the shared
 * fix under that object's lock and hands it to the GPS manager. updateSatellites replaces the
 * satellite list under the list's own lock, and every fix takes its satellite counts from the
 * latest status. isAvailable turns false again three seconds after the last fix.
 */
package app.devices;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;
import location.FlightData;
import location.GpsService;
import location.Satellite;

import java.util.Vector;

/**
 * The phone's own location provider (LocationManager GPS). Each location goes to the GPS service
 * as a fix of kind KIND_PHONE, with this provider as its sender. GpsManager loads it by name, as
 * d7.h.
 */
public class PhoneLocationProvider implements GpsService.FixSource, LocationListener {
	/** A fix older than this no longer counts as available (ms). */
	static final long FIX_TIMEOUT = 3000;

	/**
	 * Null until open succeeds and again after close; close uses it to tell whether anything is
	 * registered.
	 */
	LocationManager manager = null;
	/**
	 * Last fix, shared by the location callback and the readers; guarded by synchronizing on the
	 * object itself.
	 */
	final FlightData fix = new FlightData(FlightData.KIND_PHONE);
	/**
	 * Wall-clock time of the last fix; volatile because isAvailable reads it without a lock.
	 */
	volatile long lastFixTime = 0;
	/** Location time of the last fix (ms), for the climb rate. */
	long fixTime = 0;
	/**
	 * Latest GNSS status, replaced whole by updateSatellites; guarded by synchronizing on the
	 * vector.
	 */
	final Vector<Satellite> satellites = new Vector<Satellite>();
	GnssStatus.Callback gnssCallback = null;

	public boolean open() {
		Context context = MainActivity.instance;
		// Without the activity no system service can be reached, so open fails.
		if (context == null)
			return false;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return false;
		try {
			// Asks for an update every 1000 ms with no minimum distance, delivered on the main
			// thread.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
					Looper.getMainLooper());
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					updateSatellites(status);
				}
			};
			manager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
			return true;
		} catch (SecurityException e) {
			GameEngine.logWarning("location permission " + e);
			close();
			return false;
		}
	}

	public void close() {
		if (manager == null)
			return;
		try {
			manager.removeUpdates(this);
			if (gnssCallback != null)
				manager.unregisterGnssStatusCallback(gnssCallback);
		} catch (SecurityException e) {
			GameEngine.logWarning("location close " + e);
		}
		gnssCallback = null;
		manager = null;
	}

	/** A valid fix arrived within the last 3 s. */
	public boolean isAvailable() {
		return fix.valid && System.currentTimeMillis() - lastFixTime < FIX_TIMEOUT;
	}

	/** Accuracy radius of the last fix in metres. */
	public float getAccuracy() {
		synchronized (fix) {
			return (float) fix.accuracy;
		}
	}

	public void fillSatellites(Vector<Satellite> list) {
		synchronized (satellites) {
			list.addAll(satellites);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		FlightData f = new FlightData(FlightData.KIND_PHONE);
		f.valid = true;
		// Seconds since the epoch, taken from the location's millisecond time.
		f.timestamp = location.getTime() / 1000;
		f.receivedAt = GameEngine.startMillis;
		f.latitude = location.getLatitude();
		f.longitude = location.getLongitude();
		synchronized (fix) {
			// Altitude carries over from the stored fix; updateAltitude gets the stored fix time
			// only when that fix was valid, else 0.
			f.altitude = fix.altitude;
			if (location.hasAltitude())
				f.updateAltitude(location.getAltitude(), location.getTime(), fix.valid ? fixTime : 0);
		}
		// m/s to km/h
		f.speed = location.getSpeed() * 3.6;
		f.heading = location.getBearing();
		f.updateVelocity();
		f.accuracy = location.getAccuracy();
		f.precision = (int) location.getAccuracy();
		f.fixQuality = 1;
		f.fixStatus = location.hasAltitude() ? 3 : 2;
		// A satellite counts as used when it was in a fix within the last 3 s; updateSatellites
		// sets seenAt only for satellites used in the fix.
		int used = 0;
		synchronized (satellites) {
			long now = System.currentTimeMillis();
			for (Satellite s : satellites)
				if (now - s.seenAt < FIX_TIMEOUT)
					used++;
			f.visibleCount = satellites.size();
		}
		f.satellites = used;
		f.usedCount = used;
		// fix and fixTime change together under the lock, so the next update pairs the stored
		// altitude with its own time.
		synchronized (fix) {
			fix.copyFrom(f);
			fixTime = location.getTime();
		}
		// Set after the copy, so a fresh time is never paired with the previous fix.
		lastFixTime = System.currentTimeMillis();
		GameEngine.getGpsManager().onFix(f, this);
		GameEngine.getGpsManager().onTimeSync(f.timestamp, false, true, this);
	}

	void updateSatellites(GnssStatus status) {
		long now = System.currentTimeMillis();
		Vector<Satellite> list = new Vector<Satellite>();
		// The new list is built outside the lock, so readers wait only for the swap.
		for (int i = 0; i < status.getSatelliteCount(); i++) {
			Satellite s = new Satellite(systemOf(status.getConstellationType(i)), status.getSvid(i));
			s.snr = (int) status.getCn0DbHz(i);
			s.time = now;
			if (status.usedInFix(i))
				s.seenAt = now;
			list.add(s);
		}
		synchronized (satellites) {
			satellites.clear();
			satellites.addAll(list);
		}
	}

	/** The same constellation letters the receivers' NMEA talkers give. */
	static int systemOf(int constellation) {
		switch (constellation) {
		case GnssStatus.CONSTELLATION_GLONASS:
			return 'L';
		case GnssStatus.CONSTELLATION_BEIDOU:
			return 'B';
		case GnssStatus.CONSTELLATION_GALILEO:
			return 'A';
		case GnssStatus.CONSTELLATION_QZSS:
			return 'Q';
		case GnssStatus.CONSTELLATION_SBAS:
			return 'S';
		// Any other constellation, GPS included, maps to 'P'.
		default:
			return 'P';
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the stored fix is marked invalid: isAvailable turns false at once, and nothing is
		// sent to the GPS manager.
		synchronized (fix) {
			fix.valid = false;
		}
	}
}
