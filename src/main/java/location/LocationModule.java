/*
 * Contract the platform implements for the engine, grouped by concern: map and UI state queries
 * and commands, the screen backlight, speech output with its language and queued commands, and the
 * phone's sensors. Logger.debug speaks through enqueueCommand when sound is not muted.
 * readTemperature uses the same 100-means-no-reading rule as FlightData.temperature.
 */
package location;

import map.MapOverlay;
import platform.ResultCallback;
import tasks.AlertListener;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * The platform side of the engine (GameEngine.uiManager): the activity's map and UI state, the
 * backlight, speech, and the phone's motion and temperature sensors.
 */
public interface LocationModule {
	// map and UI state
	int getGpsState();

	float getZoom();

	void refreshMap();

	boolean isTracking();

	int getMode();

	void setMapItem(MapOverlay item);

	void resetView();

	int getColorMode();

	int getDetailLevel();

	int getAccuracy();

	void setMapMode(int mode);

	int getIconSize();

	void clearMarkers();

	String getCurrentName();

	void setTitle(String name);

	double getScaleFactor();

	int getPointCount();

	void reloadData();

	void reloadTiles();

	void saveState();

	void showWaitDialog();

	void hideWaitDialog();

	void setAlertListener(AlertListener listener);

	boolean isReady();

	int getVersionCode();

	long getMaxMemory();

	void fetchUrl(String url, ResultCallback r);

	// backlight
	boolean supportsBackLight();

	void applyBackLight();

	void setBackLight(boolean on);

	// speech
	Set<Locale> getLocales();

	void setLanguage(String language);

	void saveSetting(String name);

	void enqueueCommand(String text);

	boolean sendFileRequest(String text, File file);

	// sensors
	/** Starts the motion sensor (prefs AST, GBAE). */
	void start();

	void stop();

	boolean isRunning();

	/** Movements counted over the last few seconds. */
	int getFixCount();

	/** Degrees Celsius, 100 when there is no reading. */
	int readTemperature();
}
