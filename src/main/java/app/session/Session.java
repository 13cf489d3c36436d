package app.session;

import track.Track;

/**
 * The navigation session: the track being navigated (its destIndex is the destination) and the
 * nav file made from it for the receiver.
 */
public class Session {
	static Session current = null;

	public volatile Track track = null;
	/** Texts sent with the nav file as its content parts; filled by getData(). */
	public String[] fileParts = new String[0];

	public static synchronized Session current() {
		if (current == null)
			current = new Session();
		return current;
	}

	public boolean hasData() {
		Track t = track;
		return t != null && t.series != null && t.series.size() > 0;
	}

	/** Name of the nav file, null when nothing is navigated. */
	public String getFile() {
		Track t = track;
		return t == null ? null : t.getName();
	}

	/** The nav file: the navigated track's bytes; null when nothing is navigated. */
	public byte[] getData() {
		Track t = track;
		if (t == null)
			return null;
		fileParts = new String[] { t.getName() };
		return t.toBytes();
	}
}
