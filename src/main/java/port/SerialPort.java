/*
 * Keeps one RFCOMM link to a device up and lets the PortBase streams read and write through it.
 * open parses the address and options and starts the Connector thread. That thread dials while
 * there is no socket; otherwise it wakes every second to check again. socket, input and output are
 * swapped together under lock: dial sets them when a link comes up, and dropLink clears them when
 * a read or write fails. Readers waiting for a link are woken by notifyAll on that same lock. Each
 * state change is reported to StatusNotifier under the device address.
 */
package port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

import status.StatusNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth serial port (RFCOMM, Serial Port Profile). A connector thread dials the device
 * and dials again after the link drops, while autoReconnect is on; reads wait for the link.
 */
public class SerialPort extends PortBase {
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/** Pause between two dial attempts. */
	static final long RETRY_DELAY = 3000;

	String address = "";
	boolean autoReconnect = true;
	/**
	 * Guards the swap of socket, input and output, and is the monitor that readers and the
	 * connector wait on.
	 */
	final Object lock = new Object();
	volatile BluetoothSocket socket = null;
	volatile InputStream input = null;
	volatile OutputStream output = null;
	Connector connector = null;

	@Override
	public void open(String uri, int mode, boolean timeouts) {
		// Only "//" followed by an address is accepted; options after ';' are key=value pairs, and
		// unknown keys or malformed pairs are ignored.
		if (!uri.startsWith("//") || uri.length() <= 2)
			throw new IllegalArgumentException("Missing device address");
		String[] prop = uri.substring(2).split(";");
		address = prop[0];
		for (int i = 1; i < prop.length; i++) {
			String[] pair = prop[i].split("=");
			// Any value other than "1" turns reconnecting off, e.g. autoReconnect=true.
			if (pair.length == 2 && pair[0].equals("autoReconnect"))
				autoReconnect = pair[1].equals("1");
		}
		connector = new Connector();
		connector.start();
	}

	/** Dials once; true when the link is up. */
	boolean dial() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;
		// A disabled adapter asks the activity to enable Bluetooth and counts as a failed dial.
		if (!adapter.isEnabled()) {
			MainActivity.instance.requestEnableBluetooth(null);
			return false;
		}
		StatusNotifier.getInstance().setStatus(address, "connecting");
		BluetoothSocket s = null;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// A running discovery slows the connection down a lot.
			adapter.cancelDiscovery();
			s.connect();
			// Checked under lock so that a close during the blocking connect is seen; the new
			// socket is then closed instead of being published.
			synchronized (lock) {
				if (closed) {
					s.close();
					return false;
				}
				input = s.getInputStream();
				output = s.getOutputStream();
				socket = s;
				// Wakes readers waiting in read for input to appear.
				lock.notifyAll();
			}
			StatusNotifier.getInstance().setStatus(address, "connected");
			return true;
		} catch (Exception e) {
			GameEngine.logWarning("SPP connect " + address + " " + e);
			if (s != null) {
				try {
					s.close();
				} catch (IOException ignore) {
				}
			}
			StatusNotifier.getInstance().setStatus(address, "failed");
			return false;
		}
	}

	/** Closes the link if s is still the current one. */
	void dropLink(BluetoothSocket s) {
		// Comparing with the current socket keeps a reader and a writer that both failed on one
		// link from closing a newer link the connector has dialed since.
		if (s == null || s != socket)
			return;
		// told before the connector can dial again, so that "connected" comes after it
		StatusNotifier.getInstance().setStatus(address, "disconnected");
		synchronized (lock) {
			// Checked again under lock, since another thread may have dropped this link after the
			// first check.
			if (s != socket)
				return;
			socket = null;
			input = null;
			output = null;
			lock.notifyAll();
		}
		try {
			s.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Loops until the port is closed. It dials while there is no link, but only once when
	 * autoReconnect is off: then a failed first dial or a dropped link ends the thread with status
	 * "stop".
	 */
	class Connector extends Thread {
		@Override
		public void run() {
			boolean first = true;
			while (!closed) {
				try {
					if (socket == null) {
						if (!first && !autoReconnect) {
							StatusNotifier.getInstance().setStatus(address, "stop");
							return;
						}
						first = false;
						if (!dial())
							Thread.sleep(RETRY_DELAY);
					} else {
						synchronized (lock) {
							// Waits up to a second or until notified, then checks socket again;
							// the notifyAll in dropLink lets a lost link be redialed without that
							// delay.
							lock.wait(1000);
						}
					}
				} catch (InterruptedException e) {
					// shutdown interrupts the thread, which ends it during a sleep or wait.
					return;
				}
			}
		}
	}

	@Override
	protected int read(byte[] buffer, int offset, int length) throws IOException {
		// Readers block here until the connector publishes a link, checking again every 500 ms or
		// when notified; once the port is closed the loop ends with -1.
		while (!closed) {
			BluetoothSocket s;
			InputStream in;
			synchronized (lock) {
				s = socket;
				in = input;
				if (in == null) {
					try {
						lock.wait(500);
					} catch (InterruptedException e) {
						throw new IOException("interrupted");
					}
					continue;
				}
			}
			try {
				// Read outside lock so that a blocking read does not hold up dial or dropLink.
				int n = in.read(buffer, offset, length);
				if (n >= 0)
					return n;
			} catch (IOException e) {
				if (closed)
					break;
			}
			// End of stream or a read error on an open port drops the link, and the loop waits for
			// the next link instead of returning.
			dropLink(s);
		}
		return -1;
	}

	@Override
	protected int write(byte[] buffer, int offset, int length) throws IOException {
		BluetoothSocket s = socket;
		OutputStream out = output;
		// Writes do not wait for a link; with none up they fail at once.
		if (out == null)
			throw new IOException("not connected: " + address);
		try {
			out.write(buffer, offset, length);
			out.flush();
			return length;
		} catch (IOException e) {
			// A failed write drops the link so the connector redials, and the error still reaches
			// the caller.
			dropLink(s);
			throw e;
		}
	}

	@Override
	protected void shutdown() {
		// closed is set before the link is dropped, so readers and the connector leave their loops
		// instead of waiting or redialing; the notify and the interrupt wake them to see it.
		closed = true;
		dropLink(socket);
		synchronized (lock) {
			lock.notifyAll();
		}
		if (connector != null)
			connector.interrupt();
	}
}
