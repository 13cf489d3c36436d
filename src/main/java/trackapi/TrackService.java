/*
 * File operations of the track store, each reporting success as a boolean, plus recording control
 * and a destroy call.
 */
package trackapi;

/**
 * The track store's file jobs other parts of the app use.
 */
public interface TrackService {
	boolean exists(String name);

	boolean createTrack(String name, byte[] data);

	boolean saveFile(byte[] data, String name);

	boolean writeTrack(String name, byte[] data, boolean force);

	boolean appendSection(String name, int type, byte[] data);

	boolean deleteTrack(String name);

	boolean isRecording();

	void stopRecording();

	void destroy();
}
