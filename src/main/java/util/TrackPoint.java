/*
 * A plain mutable record of one track sample, with public fields and no checks on range.
 */
package util;

/**
 * One stored track point: position in 1e-5 degrees, altitude in metres and time in seconds since
 * 1970 (0 when unknown).
 */
public class TrackPoint {
	public int latitude;
	public int longitude;
	public int altitude;
	public int time;

	public TrackPoint(int latitude, int longitude, int altitude, int time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.time = time;
	}
}
