package app.device;

import app.gps.BluetoothGpsModule;

/**
 * Events a BluetoothGpsModule delivers to the listeners added with addListener. The screens here
 * call removeListener in close and dispose.
 */
public interface DeviceEventListener {
	public void onDisconnected();
	public void onSessionData(String tok[]);
	public void onTrace(String tok[]);
	public void onGpsStatus(int fixType, int lat, int lng, int alt);
	public void onMeasurement(int flags, int start, int current, int m, int offset, int perMillion, int tempCentiDeg, int voltageMilliVolt, int gpsType, int decoder);
	public void onStatus(String tok[]);
	public void onVersion(String tok[]);
	public void onSatellites(String tok[]);
	public void onNavResult(String tok[]);
	public void onDeviceInfo(BluetoothGpsModule device, DeviceFilter s);
	public void onReply(String[] tok);
	public void onAssistData(int rev16, byte[] data);
	public void onConfig(String[] tok);
	public void onNcfg(String[] tok);
	public void onQuery(String[] tok);
	public void onResetDone();
	public void onInfo(String[] tok);
}
