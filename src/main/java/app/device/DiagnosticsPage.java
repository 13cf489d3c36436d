/*
 * Shows the unit's fix and measurement reports as text. It subscribes to the unit on construction
 * and unsubscribes on close or dispose. Each callback rewrites its fields, refreshes the fix
 * counters read from the module, and invalidates the screen so the new values are drawn.
 */
package app.device;

import app.flight.InfoField;
import app.flight.Screen;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;

/**
 * The unit's own measurements as it reports them ($GPMRS: clock, temperature, voltage, GPS chip
 * and decoder; $GPSTS: its fix) and the link's fix counters.
 */
public class DiagnosticsPage extends BaseMenuScreen {
	InfoField fixField = new InfoField("GPS", "", 0, 64);
	InfoField linkField = new InfoField("Link", "", 0, 64);
	InfoField clockField = new InfoField("Clock", "", 0, 64);
	InfoField temperatureField = new InfoField("Temperature", "", 0, 32);
	InfoField voltageField = new InfoField("Voltage", "", 0, 32);
	InfoField chipField = new InfoField("GPS type", "", 0, 32);
	InfoField flagsField = new InfoField("Flags", "", 0, 32);
	BluetoothGpsModule device;

	public DiagnosticsPage(Screen parent, BluetoothGpsModule device) {
		super(GameEngine.getString(1354), parent);
		this.device = device;
		addField(fixField);
		addField(linkField);
		addField(clockField);
		addField(temperatureField);
		addField(voltageField);
		addField(chipField);
		addField(flagsField);
		// The counters show at once; the other fields stay empty until the first report.
		showLink();
		device.addListener(this);
	}

	@Override
	public boolean onClose() {
		device.removeListener(this);
		return super.onClose();
	}

	@Override
	public boolean dispose() {
		device.removeListener(this);
		return super.dispose();
	}

	void showLink() {
		linkField.setValue(device.fixCount + " fixes, " + device.okCount + " ok, " + device.failCount + " failed");
	}

	@Override
	public void onGpsStatus(int fixType, int lat, int lng, int alt) {
		// The coordinates are shown as the raw integers received, without scaling.
		fixField.setValue(fixType + ": " + lat + ", " + lng + ", " + alt);
		showLink();
		invalidate();
	}

	@Override
	public void onMeasurement(int flags, int start, int current, int m, int offset, int perMillion, int tempCentiDeg, int voltageMilliVolt, int gpsType, int decoder) {
		clockField.setValue(start + " - " + current + " (" + m + "), offset " + offset + ", " + perMillion + " ppm");
		// 2350 centidegrees shows "23.5 C", and 8200 mV shows "8.2 V".
		temperatureField.setValue(tempCentiDeg / 100.0 + " C");
		voltageField.setValue(voltageMilliVolt / 1000.0 + " V");
		chipField.setValue(gpsType + ", decoder " + decoder);
		// Hex without leading zeros, so flags 10 shows "0xa".
		flagsField.setValue("0x" + Integer.toHexString(flags));
		showLink();
		invalidate();
	}
}
