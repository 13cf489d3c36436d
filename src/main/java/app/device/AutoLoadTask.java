/*
 * Starts an upload of the current session's navigation data to one unit, then listens to that unit
 * until a nav result or a disconnect arrives, at which point it unregisters itself.
 */
package app.device;

import app.gps.BluetoothGpsModule;
import app.session.Session;

import game.engine.GameEngine;

/**
 * Loads the current navigation data into the unit on request (the same upload the unit gets on
 * connect when NAUN is on). It listens to the unit until the unit answers or goes away.
 */
public class AutoLoadTask implements DeviceEventListener {

	BluetoothGpsModule host = null;

	public void start(BluetoothGpsModule host) {
		this.host = host;
		byte[] data = Session.current().getData();
		// Without data, the failure text is shown and no listener is added.
		if (data == null) {
			GameEngine.showMessage(GameEngine.audioHost.getFailureText());
			return;
		}
		host.addListener(this);
		// sendNavData refuses too large data itself, with message 1158
		host.sendNavDataWithCt(data, 0, Session.current().fileParts);
		if (host.session != null) {
			// Records the sent length in the unit's record, the same field that a NAVL key in the
			// version reply fills.
			host.session.navDataLength = data.length;
		}
	}

	@Override
	public void onNavResult(String[] tok) {
		this.host.removeListener(this);
	}

	@Override
	public void onDisconnected() {
		this.host.removeListener(this);
	}

}
