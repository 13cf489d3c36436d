/*
 * Six read-only fields filled from the unit's record, once at construction if a record exists and
 * again on each onDeviceInfo while the screen is registered as the unit's listener. The listener
 * is removed on both close and dispose, so either path ends the updates.
 */
package app.device;

import app.flight.InfoField;
import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;

/**
 * What the unit tells of itself in its version reply: model, versions, serial and battery.
 */
public class DeviceInfoScreen extends BaseMenuScreen {
	InfoField modelField = new InfoField("Model", "", 0, 32);
	InfoField versionField = new InfoField("Version", "", 0, 32);
	InfoField firmwareField = new InfoField("Firmware", "", 0, 32);
	InfoField protocolField = new InfoField("Protocol", "", 0, 32);
	InfoField serialField = new InfoField("Serial", "", 0, 32);
	InfoField voltageField = new InfoField("Voltage", "", 0, 32);
	BluetoothGpsModule device;

	public DeviceInfoScreen(BluetoothGpsModule device) {
		super(GameEngine.getString(390), null);
		this.device = device;
		addField(modelField);
		addField(versionField);
		addField(firmwareField);
		addField(protocolField);
		addField(serialField);
		addField(voltageField);
		// Before the unit has answered its version query, the fields stay empty until the first
		// onDeviceInfo.
		if (device.session != null)
			onDeviceInfo(device, device.session);
		// Registered after the initial fill, so the first callback only overwrites the same
		// fields.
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

	@Override
	public void onDeviceInfo(BluetoothGpsModule device, DeviceInfo s) {
		modelField.setValue(s.model);
		versionField.setValue(s.version);
		firmwareField.setValue(s.firmwareVersion);
		protocolField.setValue(s.protocolVersion);
		serialField.setValue(s.serial);
		// A unit that sent no VOL shows an empty voltage rather than "null".
		voltageField.setValue(s.voltage == null ? "" : s.voltage);
		invalidate();
	}
}
