/*
 * Contract of the GPS service. Sources push fixes and time through the first group, and the rest
 * of the engine reads the current fix, satellite lists and source state through the queries.
 * Stored receivers are addressed by their address string. Listeners are split by what they hear
 * (tracking state, source changes and fixes), and fix listeners are split again by the type
 * FixCallback describes. startTracking and stopTracking bracket the work, and destroy ends the
 * service.
 */
package location;

import app.gps.BluetoothGpsModule;
import app.gps.Tracker;
import game.engine.GeoPoint;
import receivers.GpsSource;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The engine's GPS service (GpsManager): the stored receivers, the fixes they and the phone's
 * location provider deliver, and the listeners told about them.
 */
public interface GpsService {
	/** A sender of fixes: a receiver module or the phone's location provider. */
	interface FixSource {
	}

	// fixes in
	void onFix(FlightData fix, FixSource source);

	void onTimeSync(long time, boolean canSetSpeed, boolean canSetAlt, FixSource source);

	void onSourceOpened(GpsSource source);

	void notifySourceChanged(BluetoothGpsModule source);

	// fix queries
	FlightData fillFix(FlightData fill);

	FlightData fillLastFix(FlightData fill);

	GeoPoint getCurrentFix();

	boolean isFixAvailable();

	boolean isFixStable();

	boolean isSearching();

	int getSatelliteCount();

	Vector<Satellite> getSatellites();

	Vector<Satellite> getVisibleSatellites();

	int getAltitude();

	int getSpeed();

	int getHeading();

	int getPrecision();

	int getMode();

	int getFixType();

	int getDifferentialAge();

	boolean isWaas();

	boolean hasDifferentialSource();

	boolean hasLocalSource();

	boolean hasRemoteSource();

	boolean hasAnySource();

	// stored receivers
	GpsSource getSource(String address);

	ArrayList<GpsSource> getSourceList();

	void updateSource(String addr, String name, String url, boolean enable, boolean isThrough);

	void switchSource(String address);

	void disableSource(String address);

	void removeSource(String address);

	void deleteSource(String address);

	// receiver commands
	void restartReceiver();

	void startReceiver();

	void refreshSource();

	void setReceiverMode(int mode);

	void setTimeout(int timeout);

	void sendBinary(byte[] buff, int type, String[] msgs);

	// listeners
	void addStateListener(StateCallback callback);

	void addSourceListener(SourceCallback callback);

	void removeSourceListener(SourceCallback callback);

	void addFixListener(FixCallback callback, int type);

	void removeFixListener(FixCallback callback, int type);

	// lifecycle
	void startTracking();

	void stopTracking();

	boolean isOpen();

	boolean isPaused();

	void resetResumed();

	void initSettings();

	Tracker getRecorder();

	void destroy();
}
