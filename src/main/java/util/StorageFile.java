/*
 * Maps relative paths onto java.io.File under one root and keeps at most one RandomAccessFile for
 * the selected path. A single position pos is shared by reads and writes. Every call seeks to pos
 * and then advances it by what it moved, so skip and seek only change the number. Call open before
 * the stream and list calls: without a selection, reads fail with -1 or null, writes only log, and
 * listing gives nothing. Read failures are returned as values, and write failures go to
 * GameEngine.logError.
 */
package util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

/**
 * A cursor-style handle on a file store. Paths are relative to the store root; a path ending in
 * "/" names a folder. open() selects a file or folder; the read, write and list calls then work on
 * it until close(). A missing file is created by the first write or truncate.
 */
public class StorageFile {
	final String root;
	File file = null;
	RandomAccessFile raf = null;
	long pos = 0;

	/**
	 * The app's own store: pref ImageCacheDir, which java.io.File users (track rename) share; it
	 * is set to the app's files dir when still empty.
	 */
	public StorageFile() {
		this(appRoot());
	}

	public StorageFile(String root) {
		// The trailing slash makes plain concatenation work: "/data" and "a.bin" give
		// "/data/a.bin".
		this.root = root.endsWith("/") ? root : root + "/";
	}

	static String appRoot() {
		String dir = GameEngine.getImageCacheDir();
		if (dir == null || dir.length() == 0) {
			// This fallback needs MainActivity.instance; it stores the directory so later calls
			// reuse it.
			dir = MainActivity.instance.getFilesDir().getAbsolutePath() + "/";
			GameEngine.setImageCacheDir(dir);
		}
		return dir;
	}

	File toFile(String path) {
		return new File(root + path);
	}

	public boolean exists(String path) {
		return toFile(path).exists();
	}

	public long fileSize(String path) {
		return toFile(path).length();
	}

	public boolean delete(String path) {
		return toFile(path).delete();
	}

	public void makeDir(String path) {
		toFile(path).mkdirs();
	}

	/**
	 * Selects a file or folder; false when it does not exist yet.
	 */
	public boolean open(String path) {
		// Closing first releases the previous file's stream before the new selection.
		close();
		file = toFile(path);
		pos = 0;
		return file.exists();
	}

	public void close() {
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
			}
			raf = null;
		}
		file = null;
		pos = 0;
	}

	RandomAccessFile reader() throws Exception {
		if (raf == null) {
			// A missing file is refused here, so reading never creates it even though the mode is
			// "rw".
			if (!file.exists())
				throw new java.io.FileNotFoundException(file.getPath());
			raf = new RandomAccessFile(file, "rw");
		}
		// The seek is needed because skip, seek and seekWrite only move pos.
		raf.seek(pos);
		return raf;
	}

	RandomAccessFile writer() throws Exception {
		if (raf == null) {
			File dir = file.getParentFile();
			// Missing parent folders are created, so the first write to "tiles/a.bin" works in a
			// fresh store.
			if (dir != null && !dir.exists())
				dir.mkdirs();
			raf = new RandomAccessFile(file, "rw");
		}
		raf.seek(pos);
		return raf;
	}

	public long length() {
		// File.length gives 0 for a file that does not exist.
		return file == null ? 0 : file.length();
	}

	public void skip(long n) {
		pos += n;
	}

	public void seek(long p) {
		pos = p;
	}

	public void seekWrite(long p) {
		pos = p;
	}

	public int read(byte[] b, int off, int len) {
		try {
			int n = reader().read(b, off, len);
			if (n > 0)
				pos += n;
			return n;
		} catch (Exception e) {
			return -1;
		}
	}

	public short readShort() {
		try {
			short v = reader().readShort();
			pos += 2;
			return v;
		} catch (Exception e) {
			return -1;
		}
	}

	public int readInt() {
		try {
			int v = reader().readInt();
			pos += 4;
			return v;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads len bytes as UTF-8 text; null when they are not there.
	 */
	public String readString(int len) {
		try {
			byte[] b = new byte[len];
			// readFully throws when fewer than len bytes remain; the catch then returns null
			// without moving pos.
			reader().readFully(b);
			pos += len;
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public void write(byte[] b, int off, int len) {
		try {
			writer().write(b, off, len);
			pos += len;
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	public void writeShort(int v) {
		try {
			writer().writeShort(v);
			pos += 2;
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	public void writeInt(int v) {
		try {
			writer().writeInt(v);
			pos += 4;
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	public void truncate(long size) {
		try {
			writer().setLength(size);
			// The cursor is pulled back to the new end, so pos 100 after truncate(40) becomes 40.
			if (pos > size)
				pos = size;
		} catch (Exception e) {
			GameEngine.logError(e);
		}
	}

	/** Names of the plain files in the opened folder. */
	public String[] listFiles() {
		return list(false);
	}

	/** Names of the sub-folders of the opened folder, without a trailing "/". */
	public String[] listDirs() {
		return list(true);
	}

	String[] list(boolean dirs) {
		Vector<String> v = new Vector<String>();
		// listFiles gives null for a missing path or a plain file, which yields an empty array.
		File[] all = file == null ? null : file.listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isDirectory() == dirs)
					v.addElement(f.getName());
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}
}
