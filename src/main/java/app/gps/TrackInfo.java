/*
 * Holds one track's cloud record and compares the cloud MD5 with the local checksum to rate how
 * the local copy may be handled.
 */
package app.gps;

/**
 * Cloud data of one track: the cloud id, name ("group/name"), the cloud copy's MD5, the local
 * file's checksum, the cloud size and whether the track is shared.
 */
public class TrackInfo {
	public long id;
	public String name;
	public String md5;
	public String checksum;
	public int size;
	public boolean shared;

	public TrackInfo(long id, String name, String md5, String checksum, int size, boolean shared) {
		this.id = id;
		this.name = name;
		this.md5 = md5;
		this.checksum = checksum;
		this.size = size;
		this.shared = shared;
	}

	/**
	 * How freely the local copy can go: 1 when the cloud holds the same data, 2 when the cloud
	 * copy is shared, 0 when the local copy has changes the cloud lacks.
	 */
	public int getAccess() {
		// Case is ignored, so digests that differ only in letter case count as equal. A null md5
		// never matches.
		if (md5 != null && md5.equalsIgnoreCase(checksum))
			return 1;
		return shared ? 2 : 0;
	}
}
