/*
 * Turns a stored receiver record into a live GpsSource. The url is checked first, then a
 * BluetoothGpsModule is built from the name, address and agps flag, and finally its url and enable
 * flag are set.
 */
package receivers;

import app.gps.BluetoothGpsModule;

/**
 * Builds a receiver from its stored url. "btspp://" (classic serial) and "blspp://" (BLE serial)
 * units are both Bluetooth GPS modules; the url picks the transport when the module opens.
 */
public class GpsSourceFactory {
	public static GpsSource create(String addr, String name, String url, boolean enabled,
			boolean agps) {
		// A null url or any other scheme is refused here, so nothing is ever built for an unknown
		// transport.
		if (url == null || !(url.startsWith("btspp://") || url.startsWith("blspp://")))
			throw new IllegalArgumentException("unsupported receiver url " + url);
		// The url is set right after construction and before the module is returned, so callers
		// never see a module without its transport.
		BluetoothGpsModule module = new BluetoothGpsModule(name, addr, agps);
		module.setUrl(url);
		module.setEnabled(enabled);
		return module;
	}
}
