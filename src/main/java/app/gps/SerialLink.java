/*
 * Opens a serial port from a URL and writes UTF-8 text through it. Callers construct it with the
 * URL, call open() before send(), and call close() to drop both the port and its stream.
 */
package app.gps;

import app.ble.BleSerialPort;

import game.engine.GameEngine;

import java.io.OutputStream;

/**
 * A plain serial link opened by URL ("blspp://<address>;options"), e.g. to a BLE printer. Its
 * state is reported on the bus under address ("connected", "disconnected", ...).
 */
public class SerialLink {

	public String address;
	public String name;
	String url;
	BleSerialPort port = null;
	OutputStream out = null;

	public SerialLink(String url, String name) {
		this.url = url;
		this.name = name;
		// "blspp://AA:BB:..;opts" gives "AA:BB:.."
		String rest = url.substring(url.indexOf("//") + 2);
		this.address = rest.indexOf(';') >= 0 ? rest.substring(0, rest.indexOf(';')) : rest;
	}

	/**
	 * Starts connecting; the port keeps trying in the background.
	 */
	public void open() {
		this.port = new BleSerialPort();
		// The port receives the URL with the scheme and its colon cut off, so what it gets starts
		// at the two slashes.
		this.port.open(this.url.substring(this.url.indexOf(':') + 1), 3, false);
	}

	/**
	 * Queues the text for the link; it goes out once the link is up.
	 */
	public void send(String text) {
		try {
			// The output stream is fetched on the first send and reused after that. close() clears
			// it, so a reopened port gets a fresh one. Any write failure is only logged.
			if (this.out == null) {
				this.out = this.port.openOutputStream();
			}
			this.out.write(text.getBytes("UTF-8"));
			this.out.flush();
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	public void close() {
		if (this.port != null) {
			this.port.close();
			this.port = null;
			this.out = null;
		}
	}
}
