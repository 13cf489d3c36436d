/*
 * Runs one download on its own thread. Each request goes through the unit's DeviceService.request,
 * each decoded block is added to a pending buffer, and writeSections moves every whole section to
 * the track manager, carrying a partial section over to the next block. Progress and the final
 * result reach the callback from that thread. cancel() takes effect only between requests.
 */
package app.device;

import java.io.ByteArrayOutputStream;

import app.gps.BluetoothGpsModule;
import game.engine.GameEngine;
import util.Base64Util;

/**
 * Downloads data of a unit into a local track file, block by block:
 * <pre>
 *   app:  $CMD,offset,count,CD          unit: $CMD,offset,base64   ($CMD,-1 on error)
 * </pre>
 * The data is a stream of track sections (uint16 type, int32 length, bytes); each is appended to
 * the file once complete. The callback gets the percentage after each block, "100" at the end and
 * "-4" when the unit fails or stops answering.
 */
public class FileTransfer implements Runnable {
	BluetoothGpsModule device;
	String cmd;
	int offset;
	String fileKey;
	int blockLength;
	int size;
	String title;
	boolean showProgress;
	StringCallback callback;
	volatile boolean cancelled = false;
	/**
	 * Bytes received that do not yet form a complete section.
	 */
	ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public FileTransfer(BluetoothGpsModule device) {
		this.device = device;
	}

	/**
	 * Fetches size bytes from offset from, length bytes per request, into the track fileKey. The
	 * last flag is not used by this protocol.
	 */
	public void start(String cmd, int from, String fileKey, int length, int size, String title, boolean showProgress, StringCallback callback, boolean unused) {
		this.cmd = cmd;
		this.offset = from;
		this.fileKey = fileKey;
		// A length of 0 or less falls back to the service's 256-byte block.
		this.blockLength = length > 0 ? length : DeviceService.BLOCK;
		this.size = size;
		this.title = title;
		this.showProgress = showProgress;
		this.callback = callback;
		new Thread(this, "FileTransfer").start();
	}

	/** Stops the download; sections already written stay in the file. */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		DeviceService service = DeviceService.forDevice(device);
		// The loop runs until offset reaches size, so starting from 100 with size 600 fetches 500
		// bytes.
		while (!cancelled && offset < size) {
			int count = Math.min(blockLength, size - offset);
			String[] reply = service.request("$" + cmd + "," + offset + "," + count + ",CD\r\n", cmd);
			// After a cancel no callback is made, not even a result.
			if (cancelled)
				return;
			byte[] data = null;
			try {
				// A reply for a different offset counts as failure. The unit may send fewer bytes
				// than asked, and offset advances only by what came.
				if (reply != null && reply.length >= 3 && Integer.parseInt(reply[1].trim()) == offset)
					data = Base64Util.decode(reply[2].trim());
			} catch (Exception e) {
				GameEngine.logWarning(cmd + " " + e);
			}
			if (data == null || data.length == 0) {
				callback.accept("-4");
				return;
			}
			offset += data.length;
			pending.write(data, 0, data.length);
			writeSections();
			// Offset 512 of 600 gives 85. The min clamps a block that overruns size to 100.
			int percent = (int) (Math.min(offset, size) * 100L / size);
			if (showProgress)
				GameEngine.showMessage(title + " " + percent + "%");
			// 100 is held back until the loop ends, so the callback receives "100" only once.
			if (percent < 100)
				callback.accept(String.valueOf(percent));
		}
		if (!cancelled) {
			if (pending.size() > 0)
				GameEngine.logWarning(cmd + " incomplete section, " + pending.size() + " bytes dropped");
			callback.accept("100");
		}
	}

	/** Appends every complete section received so far and keeps the rest. */
	void writeSections() {
		byte[] b = pending.toByteArray();
		int p = 0;
		// The header is a 2-byte big-endian type and a 4-byte big-endian length. Bytes 00 01 00 00
		// 00 03 followed by three bytes make one section of type 1 and length 3.
		while (b.length - p >= 6) {
			int type = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
			int len = ((b[p + 2] & 0xff) << 24) | ((b[p + 3] & 0xff) << 16) | ((b[p + 4] & 0xff) << 8) | (b[p + 5] & 0xff);
			// A negative length or a section not yet complete stops parsing and stays pending.
			if (len < 0 || b.length - p - 6 < len)
				break;
			byte[] section = new byte[len];
			System.arraycopy(b, p + 6, section, 0, len);
			GameEngine.getTrackManager().appendSection(fileKey, type, section);
			p += 6 + len;
		}
		// The unparsed tail from p on is kept for the next block.
		pending.reset();
		pending.write(b, p, b.length - p);
	}
}
