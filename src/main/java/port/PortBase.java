/*
 * Gives a byte-level serial link the J2ME connection surface. connect picks the subclass from the
 * url scheme and opens it. openInputStream and openOutputStream then hand out at most one stream
 * each, wrapping the subclass read and write. The closed flag is shared by the streams and close.
 * Once it is set, reads return end of stream, and writes and new streams throw.
 */
package port;

import app.ble.BleSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream connection over a serial link, opened by url in the J2ME style: the scheme picks the
 * port class and the rest ("//address;key=value...") goes to open(). Subclasses move the bytes
 * through read/write; the streams handed out here call them.
 */
public abstract class PortBase {
	/**
	 * connect always opens ports with this mode.
	 */
	public static final int READ_WRITE = 3;

	/**
	 * Each count starts at 1, so a port gives out one input and one output stream; asking for a
	 * second one throws.
	 */
	protected int availableInputStreams = 1;
	protected int availableOutputStreams = 1;
	protected int inputStreamCount = 0;
	protected int outputStreamCount = 0;
	protected volatile boolean closed = false;

	/**
	 * Creates and opens the port for a url: "btspp://" is a classic RFCOMM serial port,
	 * "blspp://" a serial service over BLE.
	 */
	public static PortBase connect(String url) throws IOException {
		int colon = url.indexOf(':');
		if (colon <= 0)
			throw new IOException("no scheme in " + url);
		String scheme = url.substring(0, colon);
		PortBase port;
		if (scheme.equals("blspp"))
			port = new BleSerialPort();
		else if (scheme.equals("btspp"))
			port = new SerialPort();
		else
			throw new IOException("unsupported scheme " + scheme);
		port.open(url.substring(colon + 1), READ_WRITE, true);
		return port;
	}

	/** uri is the url without its scheme, e.g. "//AA:BB:CC:DD:EE:FF;autoReconnect=1". */
	public abstract void open(String uri, int mode, boolean timeouts) throws IOException;

	protected abstract int read(byte[] buffer, int offset, int length) throws IOException;

	protected abstract int write(byte[] buffer, int offset, int length) throws IOException;

	/** Drops the link and stops the port's threads. */
	protected abstract void shutdown();

	protected void ensureOpen() throws IOException {
		if (closed)
			throw new IOException("port closed");
	}

	public void close() {
		// The check makes a repeated close do nothing, so shutdown is not run again.
		if (!closed) {
			closed = true;
			shutdown();
		}
	}

	public InputStream openInputStream() throws IOException {
		ensureOpen();
		if (availableInputStreams == 0)
			throw new IOException("no more input streams available");
		--availableInputStreams;
		++inputStreamCount;
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				// Calls the array read below, which returns -1 once the port is closed; a count of
				// 0 or less is reported as end of stream, and & 0xff turns the signed byte into
				// 0..255.
				int n = read(one, 0, 1);
				return n <= 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (closed)
					return -1;
				return PortBase.this.read(b, off, len);
			}
		};
	}

	public OutputStream openOutputStream() throws IOException {
		ensureOpen();
		if (availableOutputStreams == 0)
			throw new IOException("no more output streams available");
		--availableOutputStreams;
		++outputStreamCount;
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Goes through the array write, so the open check and the loop also apply to
				// single bytes.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ensureOpen();
				// A subclass write may take only part of the buffer; the loop advances off and len
				// until everything is sent.
				while (len > 0) {
					int n = PortBase.this.write(b, off, len);
					off += n;
					len -= n;
				}
			}
		};
	}
}
