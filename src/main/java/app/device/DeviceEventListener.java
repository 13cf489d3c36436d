package app.device;

import app.gps.BluetoothGpsModule;

/**
 * Events a BluetoothGpsModule delivers to the listeners added with addListener. The screens here
 * call removeListener in close and dispose. Each event is ignored unless a listener overrides it.
 */
public interface DeviceEventListener {
	public default void onDisconnected() {}
	public default void onSessionData(String tok[]) {}
	public default void onTrace(String tok[]) {}
	public default void onGpsStatus(int fixType, int lat, int lng, int alt) {}
	public default void onMeasurement(int flags, int start, int current, int m, int offset, int perMillion, int tempCentiDeg, int voltageMilliVolt, int gpsType, int decoder) {}
	public default void onStatus(String tok[]) {}
	public default void onVersion(String tok[]) {}
	public default void onSatellites(String tok[]) {}
	public default void onNavResult(String tok[]) {}
	public default void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {}
	public default void onReply(String[] tok) {}
	public default void onAssistData(int rev16, byte[] data) {}
	public default void onConfig(String[] tok) {}
	public default void onNcfg(String[] tok) {}
	public default void onQuery(String[] tok) {}
	public default void onResetDone() {}
	public default void onInfo(String[] tok) {}
}
