/*
 * A plain record of one satellite with public fields; the constructor sets only the system and prn
 * pair that identifies it.
 */
package location;

/**
 * One satellite a receiver reports. system is the constellation letter of the NMEA talker ('P'
 * GPS, 'L' GLONASS, 'B' BeiDou, 'A' Galileo, 'Q' QZSS); prn is its number within that system.
 */
public class Satellite {
	public int system;
	public int prn;
	/** Signal to noise ratio in dB, 0 when not tracked. */
	public int snr;
	/** When it was last reported in view (ms). */
	public long time;
	/** When it was last reported as used in the fix (ms). */
	public long seenAt;

	public Satellite(int system, int prn) {
		this.system = system;
		this.prn = prn;
	}
}
