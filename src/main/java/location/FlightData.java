/*
 * A mutable record of one fix with public fields that producers fill in directly. Besides the
 * fields it offers a range-checked validity test, the split of speed into east and north parts,
 * climb derived from successive altitudes, and a field-by-field copy.
 */
package location;

/**
 * One position fix as a receiver or the phone's location provider reports it. Angles are degrees,
 * speeds km/h, lengths metres, timestamp unix seconds (UTC).
 */
public class FlightData {
	/** Who made the fix: 0 unknown or merged, 1 an external receiver, 2 the phone's provider. */
	public static final int KIND_RECEIVER = 1;
	public static final int KIND_PHONE = 2;

	public int kind;
	/**
	 * Set by whoever fills the fix; isValid also range-checks the coordinates.
	 */
	public boolean valid;
	public long timestamp;
	/** Engine time the fix arrived (ms). */
	public long receivedAt;
	public double latitude;
	public double longitude;
	public double altitude;
	public double speed;
	/** Speed east and north (km/h), and vertical speed (m/s). */
	public double speedX;
	public double speedY;
	public double climb;
	public double heading;
	public double accuracy;
	public int precision;
	public double hdop;
	public double vdop;
	public double pdop;
	/** Satellites used in the fix. */
	public int satellites;
	public int visibleCount;
	public int viewCount;
	public int usedCount;
	/** NMEA fix quality (0 none, 1 GPS, 2 differential, ...) and fix type (1 none, 2 2D, 3 3D). */
	public int fixQuality;
	public int fixStatus;
	public int diffAge;
	/** Degrees Celsius; 100 = no reading. */
	public int temperature = 100;

	public FlightData() {
		this(0);
	}

	public FlightData(int kind) {
		this.kind = kind;
	}

	public boolean isValid() {
		// Example: valid true with latitude 91 is still invalid, and valid false fails whatever
		// the coordinates.
		return valid && latitude >= -90 && latitude <= 90 && longitude >= -180
				&& longitude <= 180;
	}

	/** Splits speed along heading into its east and north parts. */
	public void updateVelocity() {
		// Heading 0 is north: speed 10 gives speedX 0 and speedY 10, and heading 90 gives speedX
		// 10 and speedY about 0.
		double a = Math.toRadians(heading);
		speedX = speed * Math.sin(a);
		speedY = speed * Math.cos(a);
	}

	/** Sets the altitude and the climb rate since the altitude set at the earlier time (ms). */
	public void updateAltitude(double meters, long time, long previousTime) {
		// Climb needs the old altitude, so it is computed before altitude is overwritten: 100 m to
		// 110 m over 5000 ms gives 10 * 1000 / 5000 = 2 m/s. With no earlier time, or a time not
		// after it, climb keeps its previous value.
		if (previousTime > 0 && time > previousTime)
			climb = (meters - altitude) * 1000.0 / (time - previousTime);
		altitude = meters;
	}

	/** The fix comes from the phone's own location provider. */
	public boolean isLocal() {
		return kind == KIND_PHONE;
	}

	public void copyFrom(FlightData f) {
		// Copies every field, kind included, so the copy cannot be told from f by its fields.
		kind = f.kind;
		valid = f.valid;
		timestamp = f.timestamp;
		receivedAt = f.receivedAt;
		latitude = f.latitude;
		longitude = f.longitude;
		altitude = f.altitude;
		speed = f.speed;
		speedX = f.speedX;
		speedY = f.speedY;
		climb = f.climb;
		heading = f.heading;
		accuracy = f.accuracy;
		precision = f.precision;
		hdop = f.hdop;
		vdop = f.vdop;
		pdop = f.pdop;
		satellites = f.satellites;
		visibleCount = f.visibleCount;
		viewCount = f.viewCount;
		usedCount = f.usedCount;
		fixQuality = f.fixQuality;
		fixStatus = f.fixStatus;
		diffAge = f.diffAge;
		temperature = f.temperature;
	}
}
