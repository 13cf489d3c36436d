/*
 * Keeps one instance per unit in a static table, registered as that unit's listener so its replies
 * reach the instance. send() queues jobs and starts a single worker that takes them in order and
 * runs the block exchange through request(). Each job is removed only after it ends, so the
 * running job stays at index 0. request() and onReply meet through the waiting table and the
 * object's monitor, and release() sets a flag and wakes any waiter so the worker quits.
 */
package app.device;

import java.util.Hashtable;
import java.util.Vector;

import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import util.Base64Util;

/**
 * One per unit: the queue of binary uploads (GPSNAV/GPSNAB nav data, GPSNCT parts, GPSALP assist
 * data), sent one after the other, and the request/reply helper FileTransfer and MagicSyncTask use.
 * An upload goes in Base64 blocks, each answered by the unit with the offset it wants next:
 * <pre>
 *   app:  $KIND,key,S,length            unit: $KIND,key,offset
 *   app:  $KIND,key,D,offset,base64     unit: $KIND,key,offset
 * </pre>
 * until the unit answers the length; an offset of -1 refuses the upload.
 */
public class DeviceService implements DeviceEventListener, Runnable {
	static final int BLOCK = 256;
	static final int TIMEOUT = 5000;
	static final int RETRIES = 3;
	/**
	 * Compared by identity: a tag mapped to NONE is still awaited, and a real reply replaces it.
	 */
	static final String[] NONE = new String[0];
	static Hashtable<BluetoothGpsModule, DeviceService> services = new Hashtable<BluetoothGpsModule, DeviceService>();

	static class Job {
		String kind;
		int key;
		byte[] data;
		String title;
		boolean quiet;
	}

	BluetoothGpsModule device;
	Vector<Job> jobs = new Vector<Job>();
	Thread worker = null;
	/**
	 * Once set, request() stops retrying and the worker exits before its next job. A send to a
	 * released instance starts a worker that quits at once.
	 */
	volatile boolean released = false;
	/** Reply tags being waited for; NONE until the reply comes. */
	Hashtable<String, String[]> waiting = new Hashtable<String, String[]>();

	DeviceService(BluetoothGpsModule device) {
		this.device = device;
	}

	public static synchronized DeviceService forDevice(BluetoothGpsModule device) {
		DeviceService s = services.get(device);
		if (s == null) {
			s = new DeviceService(device);
			services.put(device, s);
			device.addListener(s);
		}
		return s;
	}

	/** Drops the queue and ends the transfer under way, e.g. when the link closes. */
	public static synchronized void release(BluetoothGpsModule device) {
		DeviceService s = services.remove(device);
		if (s != null) {
			device.removeListener(s);
			synchronized (s) {
				s.released = true;
				// Clearing the queue mid-upload makes the worker's later jobs.remove a no-op.
				s.jobs.clear();
				s.notifyAll();
			}
		}
	}

	/**
	 * Queues an upload; subKey is null or (type&lt;&lt;7)|part for GPSNCT. The title labels the
	 * progress messages, which quiet turns off.
	 */
	public synchronized void send(String kind, Integer subKey, byte[] data, String title, boolean quiet) {
		Job job = new Job();
		job.kind = kind;
		job.key = subKey == null ? 0 : subKey.intValue();
		job.data = data;
		job.title = title;
		job.quiet = quiet;
		jobs.add(job);
		// worker is checked here and cleared in run() under the same lock, so a send that races
		// the worker's exit starts a new worker.
		if (worker == null) {
			worker = new Thread(this, "DeviceService");
			worker.start();
		}
	}

	/** Position of the first queued upload of that kind (0 = under way), -1 when none. */
	public synchronized int indexOf(String kind) {
		for (int i = 0; i < jobs.size(); i++) {
			if (jobs.get(i).kind.equals(kind))
				return i;
		}
		return -1;
	}

	public synchronized boolean isBusy() {
		return !jobs.isEmpty();
	}

	@Override
	public void run() {
		while (true) {
			Job job;
			synchronized (this) {
				if (released || jobs.isEmpty()) {
					worker = null;
					return;
				}
				job = jobs.get(0);
			}
			boolean ok = upload(job);
			synchronized (this) {
				// The job leaves the queue only now, which keeps it at position 0 in indexOf while
				// it uploads.
				jobs.remove(job);
			}
			if (!ok && !released)
				GameEngine.showMessage(job.title + " " + GameEngine.getString(1146));
		}
	}

	boolean upload(Job job) {
		String head = "$" + job.kind + "," + job.key + ",";
		// The start reply gives the first offset the unit wants. No reply or -1 skips the loop and
		// fails the job.
		int offset = offsetOf(request(head + "S," + job.data.length + "\r\n", job.kind));
		// The unit picks each next offset, so answering an old offset resends that block. For 600
		// bytes, the blocks are 0-255, 256-511 and 512-599, and then the unit answers 600.
		while (offset >= 0 && offset < job.data.length) {
			int n = Math.min(BLOCK, job.data.length - offset);
			byte[] block = new byte[n];
			System.arraycopy(job.data, offset, block, 0, n);
			offset = offsetOf(request(head + "D," + offset + "," + Base64Util.encode(block) + "\r\n", job.kind));
			// Offset 256 of 600 shows 42%, from the long product truncated.
			if (!job.quiet && offset > 0)
				GameEngine.showMessage(job.title + " " + (int) (offset * 100L / job.data.length) + "%");
		}
		// Success only when the unit's last answer equals the length; -1 or an offset past the end
		// fails.
		return offset == job.data.length;
	}

	int offsetOf(String[] reply) {
		// reply[2] is the offset in "$KIND,key,offset".
		if (reply == null || reply.length < 3)
			return -1;
		try {
			return Integer.parseInt(reply[2].trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Sends a command line and waits for the unit's reply tagged tag ("$tag,..."), trying
	 * RETRIES times with TIMEOUT ms each. Null when no reply came or the link was released.
	 */
	String[] request(String line, String tag) {
		for (int i = 0; i < RETRIES && !released; i++) {
			// The tag is registered before sending, so a reply that arrives quickly is not missed.
			waiting.put(tag, NONE);
			device.sendCommand(line);
			String[] reply = NONE;
			synchronized (this) {
				long end = System.currentTimeMillis() + TIMEOUT;
				try {
					// Loops over wakeups that bring no reply for this tag, recomputing the time
					// left each round.
					while ((reply = waiting.get(tag)) == NONE && !released) {
						long left = end - System.currentTimeMillis();
						if (left <= 0)
							break;
						wait(left);
					}
				} catch (InterruptedException e) {
					// An interrupt counts as no reply for this try, and the next retry follows.
					reply = NONE;
				}
			}
			waiting.remove(tag);
			if (reply != null && reply != NONE)
				return reply;
		}
		return null;
	}

	@Override
	public void onReply(String[] tok) {
		if (tok.length == 0)
			return;
		// Replies are keyed by their tag without the '$', matching the tag request() waits for.
		String tag = tok[0].startsWith("$") ? tok[0].substring(1) : tok[0];
		synchronized (this) {
			// Only a reply for a tag still awaited is stored, so unrequested replies and second
			// replies are dropped.
			if (waiting.get(tag) == NONE) {
				waiting.put(tag, tok);
				notifyAll();
			}
		}
	}

}
