/*
 * Base class for the device menu screens. It is a BasePage that also implements
 * DeviceEventListener, with empty handlers for every event except onDeviceInfo, which keeps the
 * interface default. The subclasses shown override only the events they react to and register with
 * the module's addListener.
 */
package app.device;

import app.flight.BasePage;
import app.flight.Screen;

public class BaseMenuScreen extends BasePage implements DeviceEventListener {
	/**
	 * Title and parent go straight to BasePage; the subclasses shown pass a null parent.
	 */
	public BaseMenuScreen(String title, Screen parent) {
		super(title, parent);
	}
	
	@Override
	public void onDisconnected() {}

	@Override
	public void onConfig(String[] tok) {}

	@Override
	public void onSessionData(String[] tok) {}

	@Override
	public void onTrace(String[] tok) {}

	@Override
	public void onGpsStatus(int fixType, int lat, int lng, int alt) {}

	@Override
	public void onMeasurement(int flags, int start, int current, int m, int offset, int perMillion, int tempCentiDeg, int voltageMilliVolt, int gpsType, int decoder) {}

	@Override
	public void onStatus(String[] tok) {}

	@Override
	public void onVersion(String[] tok) {}

	@Override
	public void onSatellites(String[] tok) {}

	@Override
	public void onNavResult(String[] tok) {}
	
	@Override
	public void onReply(String[] tok) {}

	@Override
	public void onAssistData(int rev16, byte[] data) {}
	
	@Override
	public void onNcfg(String[] tok) {}

	@Override
	public void onQuery(String[] tok) {}

	@Override
	public void onResetDone() {}

	@Override
	public void onInfo(String[] tok) {}
}
