/*
 * Runs the clock-sync request on a thread of its own and reports the outcome as a device state.
 * The constructor starts the first attempt; restart starts another only while thread is null.
 */
package app.device;

import app.gps.BluetoothGpsModule;

/**
 * The SYN step of the connect handshake: sets the unit's clock ($GPVOC,<epoch s>,) and waits for
 * the unit to echo "$GPVOC,...". Ends the step with SYN_OK (11), or SYN_FAILD (12) when the unit
 * does not answer.
 */
public class MagicSyncTask implements Runnable {
	static final int SYN_OK = 11;
	static final int SYN_FAILD = 12;
	BluetoothGpsModule device;
	Thread thread = null;

	public MagicSyncTask(BluetoothGpsModule device) {
		this.device = device;
		restart();
	}

	/** Runs the step again unless it is still under way. */
	public synchronized void restart() {
		if (thread == null) {
			thread = new Thread(this, "MagicSync");
			thread.start();
		}
	}

	@Override
	public void run() {
		// request blocks this worker thread until it returns; a null reply selects SYN_FAILD
		// below.
		String[] reply = DeviceService.forDevice(device).request("$GPVOC," + (System.currentTimeMillis() / 1000) + ",\r\n", "GPVOC");
		// thread is cleared before setState, so a restart prompted by the new state can start a
		// fresh attempt.
		synchronized (this) {
			thread = null;
		}
		device.setState(reply != null ? SYN_OK : SYN_FAILD);
	}
}
