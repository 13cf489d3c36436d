/*
 * Reads terrain height from .hgt tiles in the "dem" folder under the engine's image cache folder.
 * A point falls in the one-degree tile named by the floors of its latitude and longitude. Each
 * tile file is opened once and kept in the open table. The sample nearest the point is then read
 * with a seek. A missing tile, a too-short file or a read error gives VOID, which the public
 * lookups turn into 0 or null.
 */
package terrain;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import game.engine.GameEngine;
import game.engine.GeoPoint;

/**
 * Terrain elevation from SRTM height tiles (files like N39E116.hgt, 1201 or 3601 rows of
 * big-endian 16-bit metres) kept in the folder "dem" of the app's store. Without tiles no height
 * is known.
 */
public class AltitudeLookup {
	static AltitudeLookup instance = null;
	/**
	 * Returned when no height is known; a sample that is stored as this value reads the same as a
	 * missing tile.
	 */
	static final int VOID = -32768;

	final File dir;
	final Hashtable<String, RandomAccessFile> open = new Hashtable<String, RandomAccessFile>();

	AltitudeLookup(File dir) {
		this.dir = dir;
	}

	public static synchronized AltitudeLookup getInstance() {
		if (instance == null) {
			String root = GameEngine.getImageCacheDir();
			// With no cache folder the path becomes the relative "dem".
			instance = new AltitudeLookup(new File(root != null ? root : "", "dem"));
		}
		return instance;
	}

	/** True when at least one height tile is present. */
	public static boolean isAvailable() {
		String[] files = getInstance().dir.list();
		if (files == null)
			return false;
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".hgt"))
				return true;
		}
		return false;
	}

	/** Terrain height in metres at the point, 0 when unknown. */
	public static int lookup(GeoPoint p) {
		GeoPoint g = p.clone();
		g.setZoom(GeoPoint.GEOGRAPHIC);
		// The clone is switched to geographic coordinates, which hold degrees x 100000 with y as
		// latitude, so dividing by 100000 gives degrees.
		int h = getInstance().heightAt(g.y / 100000.0, g.x / 100000.0);
		return h == VOID ? 0 : h;
	}

	/**
	 * The point's own altitude when it has one, else the terrain height from the source, else
	 * null. lat and lon are degrees x 100000.
	 */
	public static Integer lookup(AltitudeLookup source, int lat, int lon, int alt) {
		// Any nonzero own altitude wins; an altitude of exactly 0 counts as none.
		if (alt != 0)
			return Integer.valueOf(alt);
		if (source == null)
			return null;
		int h = source.heightAt(lat / 100000.0, lon / 100000.0);
		return h == VOID ? null : Integer.valueOf(h);
	}

	static String tileName(int lat, int lon) {
		String ns = lat >= 0 ? "N" : "S";
		String ew = lon >= 0 ? "E" : "W";
		int la = Math.abs(lat), lo = Math.abs(lon);
		// Latitude is padded to two digits and longitude to three: lat 5, lon -3 gives
		// "N05W003.hgt".
		return ns + (la < 10 ? "0" : "") + la + ew + (lo < 100 ? "0" : "") + (lo < 10 ? "0" : "") + lo + ".hgt";
	}

	synchronized int heightAt(double lat, double lon) {
		// Math.floor is used rather than a cast so that negative coordinates fall in the tile to
		// their south or west: -0.5 gives tile -1, which is "S01".
		int tlat = (int) Math.floor(lat), tlon = (int) Math.floor(lon);
		String name = tileName(tlat, tlon);
		try {
			RandomAccessFile f = open.get(name);
			if (f == null) {
				File file = new File(dir, name);
				if (!file.exists())
					return VOID;
				f = new RandomAccessFile(file, "r");
				open.put(name, f);
			}
			// Two bytes per sample in a square grid, so the side is the square root of half the
			// length: a file of 2,884,802 bytes gives 1201.
			int size = (int) Math.round(Math.sqrt(f.length() / 2));
			if (size < 2)
				return VOID;
			// rows run from north to south, columns from west to east
			int row = (int) Math.round((tlat + 1 - lat) * (size - 1));
			int col = (int) Math.round((lon - tlon) * (size - 1));
			// The offset is computed in long so that large tiles cannot overflow it; readShort
			// reads big-endian, matching the tile format.
			f.seek(((long) row * size + col) * 2);
			return f.readShort();
		} catch (Exception e) {
			return VOID;
		}
	}
}
