/*
 * An integer snapshot of one fix with public fields, turned into the JSON form the track store
 * sends.
 */
package location;

import net.JsonObject;

/**
 * One position fix handed to the track store: position in 1e-5 degrees, altitude in metres,
 * speed in km/h, heading in degrees and time in ms since 1970.
 */
public class LocationFix {
	public int latitude;
	public int longitude;
	public int altitude;
	public int speed;
	public int heading;
	public int satellites;
	public long time;

	public LocationFix(int latitude, int longitude, int altitude, int speed, int heading, int satellites, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.speed = speed;
		this.heading = heading;
		this.satellites = satellites;
		this.time = time;
	}

	/**
	 * The fix as a JSON object: lat, lon (1e-5 degrees), alt, spd, hdg, sat and time (seconds).
	 */
	public JsonObject toJson() {
		JsonObject o = JsonObject.newInstance();
		o.putLong("lat", latitude);
		o.putLong("lon", longitude);
		o.putLong("alt", altitude);
		o.putLong("spd", speed);
		o.putLong("hdg", heading);
		o.putLong("sat", satellites);
		// Only time is rescaled, and it is truncated: 1500 ms becomes 1. The other fields go out
		// in their stored units.
		o.putLong("time", time / 1000);
		return o;
	}
}
