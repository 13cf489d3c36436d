/*
 * Listener for GpsManager fixes: onFixDetails carries a whole fix as scaled integers, while
 * onDopChanged carries only the dilution values and the precision.
 */
package location;

/**
 * Registered with GpsManager.addFixListener: type 1 gets every new position, type 0 every change
 * of the dilution values.
 */
public interface FixCallback {
	/**
	 * Coordinates are degrees x 100000, heading degrees x 1000, vdop and pdop x 10; hdop is
	 * unscaled.
	 */
	void onFixDetails(int mode, int satellites, int latitude, int longitude, int precision,
			int heading, int altitude, double hdop, int vdop, int pdop, int diffAge, int fixStatus,
			int fixQuality);

	void onDopChanged(double hdop, double vdop, int precision);
}
