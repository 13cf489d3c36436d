/*
 * Three public fields with no behaviour of their own.
 */
package app.device;

/**
 * What the map's Bluetooth button shows of a unit: link up, work mode (1 = in use) and the
 * unit's reported state (3 = the unit is not tracking).
 */
public class DeviceState {
	public boolean connected = false;
	public int mode = 0;
	public int status = 0;
}
