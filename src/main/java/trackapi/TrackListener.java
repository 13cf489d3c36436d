/*
 * The track store reports each kind of change to a track by name through these callbacks, most of
 * them also passing the track's current size. TrackListScreen treats every callback alike and only
 * marks its list for a rebuild.
 */
package trackapi;

import app.gps.TrackInfo;

/**
 * Told of changes in the track store (TrackManager.addListener). Sizes are in bytes.
 */
public interface TrackListener {
	void onTrackAdded(String name, int size);

	void onTrackRemoved(String name);

	/** Cloud data of a track changed; info is null when the track is no longer in the cloud. */
	void onTrackInfo(String name, TrackInfo info);

	void onTrackOpened(String name);

	void onTrackModified(String name);

	void onTrackRefreshed(String name);

	void onTrackSizeChanged(String name, int size);

	void onRecordingStarted(String name, int size);

	void onRecordingStopped(String name, int size);

	void onDownloadStarted(String name, int size);

	void onDownloaded(String name, int size);
}
