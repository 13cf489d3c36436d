package buffer;

/**
 * Fixed-size byte queue shared by a producer and a consumer thread. Every change wakes the threads
 * waiting on this object, so a reader or writer may wait on it directly.
 */
public class RingBuffer {
	final byte[] data;
	int head = 0;
	int count = 0;

	public RingBuffer(int capacity) {
		data = new byte[capacity];
	}

	/**
	 * Stores as many bytes as fit and returns how many that was; bytes that do not fit are not
	 * taken.
	 */
	public synchronized int write(byte[] b, int off, int len) {
		int n = Math.min(len, data.length - count);
		int tail = (head + count) % data.length;
		for (int i = 0; i < n; i++) {
			data[tail] = b[off + i];
			tail = (tail + 1) % data.length;
		}
		count += n;
		if (n > 0)
			notifyAll();
		return n;
	}

	/** Takes up to len bytes without waiting; returns 0 when empty. */
	public synchronized int read(byte[] b, int off, int len) {
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			b[off + i] = data[head];
			head = (head + 1) % data.length;
		}
		count -= n;
		if (n > 0)
			notifyAll();
		return n;
	}

	public synchronized int available() {
		return count;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
		notifyAll();
	}
}
