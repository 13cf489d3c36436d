package buffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a RingBuffer. When the buffer is full it waits for the consumer to make room, so
 * large uploads are passed on in pieces rather than cut; a buffer that stays full fails the write.
 */
public class BufferOutputStream extends OutputStream {
	final RingBuffer buffer;
	volatile boolean closed = false;
	/** A full buffer that nobody drains for this long fails the write. */
	static final long WRITE_TIMEOUT = 10000;

	public BufferOutputStream(RingBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		synchronized (buffer) {
			long lastProgress = System.currentTimeMillis();
			while (len > 0) {
				if (closed)
					throw new IOException("stream closed");
				int n = buffer.write(b, off, len);
				off += n;
				len -= n;
				if (n > 0)
					lastProgress = System.currentTimeMillis();
				else if (System.currentTimeMillis() - lastProgress > WRITE_TIMEOUT)
					throw new IOException("write timeout");
				if (len > 0) {
					try {
						buffer.wait(500);
					} catch (InterruptedException e) {
						throw new IOException("interrupted");
					}
				}
			}
		}
	}

	@Override
	public void close() {
		closed = true;
		synchronized (buffer) {
			buffer.notifyAll();
		}
	}
}
