/*
 * Drives a serial-port receiver through open, link and close, with state shared by three threads:
 * the caller of open() and close(), a per-open thread that connects the port, and the EventBus
 * delivering link events. runState, streamsReady and linkUp change together under the object's
 * lock. The handshake starts when both the streams are ready and the link is up, whichever of the
 * two happens second, and runs through onMain on the engine thread.
 */
package app.base;

import events.EventBus;
import game.engine.GameEngine;
import port.PortBase;
import receivers.GpsSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A receiver reached over a serial port opened by url. open() builds the port on its own thread;
 * the port announces its link state on the EventBus under the address (see StatusNotifier), and
 * the module answers with its hooks:
 * <ul>
 * <li>port and streams ready: onOpened(true), or onOpened(false) when the url can't be opened;</li>
 * <li>link up: onReset() then onStart() (the handshake), also after every reconnect;</li>
 * <li>link lost: onStop();</li>
 * <li>close(): onStop(), onStopped() while the port still works, then onClosed().</li>
 * </ul>
 */
public abstract class BaseModule implements GpsSource, EventBus.Listener {
	public String name;
	public String address;
	protected String url;
	/**
	 * Only stored and reported here; open() does not check it.
	 */
	volatile boolean enabled = false;
	/** 1 from open() until close(). */
	public volatile int runState = 0;

	public volatile PortBase port = null;
	public volatile InputStream input = null;
	public volatile OutputStream output = null;
	/**
	 * Set after the streams are stored and onOpened(true) has run. open() and onClosed() clear it.
	 */
	volatile boolean streamsReady = false;
	public volatile boolean linkUp = false;

	public BaseModule(String name, String address) {
		this.name = name;
		this.address = address;
	}

	protected abstract void onOpened(boolean success);

	public abstract void onReset();

	public abstract void onStart();

	protected abstract void onStop();

	protected abstract void onStopped();

	public abstract boolean isReady();

	/** The EventBus key of this module's link events. */
	public String getKey() {
		return address;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/** Takes effect at the next open(). */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** MR6x and MR7x units are radio units. */
	@Override
	public boolean isPrimary() {
		// A null name counts as not primary.
		return name != null && (name.startsWith("MR6") || name.startsWith("MR7"));
	}

	/** Every module reports positions, radio units included. */
	@Override
	public boolean isSecondary() {
		return true;
	}

	@Override
	public boolean isSelected() {
		return runState == 1 && isReady();
	}

	@Override
	public void open() {
		synchronized (this) {
			// A second open() while running does nothing, so only one opening thread exists per
			// open.
			if (runState == 1)
				return;
			runState = 1;
			streamsReady = false;
			linkUp = false;
		}
		EventBus.getInstance().subscribe(getKey(), this);
		// The url is captured now, so a setUrl during the connect does not change the target.
		final String target = url;
		new Thread("open " + address) {
			@Override
			public void run() {
				openPort(target);
			}
		}.start();
	}

	void openPort(String target) {
		PortBase p = null;
		try {
			p = PortBase.connect(target);
			InputStream in = p.openInputStream();
			OutputStream out = p.openOutputStream();
			synchronized (this) {
				// close() ran while the port was connecting. The new port is closed and never
				// stored, and no hooks run.
				if (runState != 1) {
					p.close();
					return;
				}
				port = p;
				input = in;
				output = out;
			}
		} catch (Exception e) {
			GameEngine.logWarning("open " + target + " " + e);
			if (p != null)
				p.close();
			// Runs on the opening thread. runState stays 1 until close().
			onOpened(false);
			return;
		}
		onOpened(true);
		boolean start;
		synchronized (this) {
			streamsReady = true;
			// This picks up a "connected" event that arrived before the streams were ready.
			// Otherwise onMessage starts the session when the event comes.
			start = linkUp && runState == 1;
		}
		if (start)
			startSession();
	}

	/** The handshake runs on the engine's main thread, like the module's tick. */
	void startSession() {
		onMain(new Runnable() {
			@Override
			public void run() {
				// close() may run between the post and this run; the handshake is then skipped.
				if (runState != 1)
					return;
				onReset();
				onStart();
				GameEngine.getGpsManager().onSourceOpened(BaseModule.this);
			}
		});
	}

	static void onMain(Runnable r) {
		// Without an engine main thread, the runnable runs at once on the calling thread.
		if (GameEngine.mainThread != null)
			GameEngine.mainThread.execute(r);
		else
			r.run();
	}

	/** Link events of the port, keyed by this module's address. */
	@Override
	public void onMessage(String key, Object value) {
		// Events for other keys, and events after close(), are ignored.
		if (!address.equals(key) || runState != 1)
			return;
		if ("connected".equals(value)) {
			boolean start;
			synchronized (this) {
				linkUp = true;
				start = streamsReady;
			}
			if (start)
				startSession();
		} else if ("disconnected".equals(value) || "stop".equals(value)) {
			boolean wasUp;
			synchronized (this) {
				wasUp = linkUp;
				linkUp = false;
			}
			// onStop is posted only when the link was up, so repeated disconnect events give a
			// single onStop.
			if (wasUp)
				onMain(new Runnable() {
					@Override
					public void run() {
						// A "connected" event that arrives before this runs cancels the stop.
						if (!linkUp)
							onStop();
					}
				});
		}
	}

	/** Sends bytes to the unit; fails with an unchecked exception when there is no link. */
	public void writeRaw(byte[] b, int off, int len) {
		OutputStream out = output;
		if (out == null)
			throw new IllegalStateException("not connected: " + address);
		try {
			// Locking the stream keeps writes from several threads from mixing within one command.
			synchronized (out) {
				out.write(b, off, len);
				out.flush();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			if (runState == 0)
				return;
			// runState drops to 0 before the hooks run, so a pending startSession or the opening
			// thread sees the close.
			runState = 0;
			linkUp = false;
		}
		EventBus.getInstance().unsubscribe(getKey(), this);
		// Runs even when the link never came up, and on the calling thread rather than through
		// onMain.
		onStop();
		onStopped();
		onClosed();
	}

	/** Closes the streams and the port. */
	public void onClosed() {
		PortBase p;
		synchronized (this) {
			p = port;
			port = null;
			streamsReady = false;
		}
		try {
			// If input.close throws, output is not closed, but both references are still cleared
			// and the port is closed.
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		input = null;
		output = null;
		if (p != null)
			p.close();
	}
}
