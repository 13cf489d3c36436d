/*
 * start() binds the recorder to a track layer and a fresh series. add() filters each fix through a
 * private copy of the track algorithm, then appends the point both to the series and, as a points
 * section, to the file. stop() writes a segment end. pause() and resume() only gate add(), while
 * save() rewrites the whole file through the track manager.
 */
package app.gps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import app.map.Series;
import game.engine.GameEngine;
import location.LocationFix;
import trackio.TrackAlgorithm;
import trackio.TrackConverter;
import trackio.TrackLayer;
import util.TrackPoint;

/**
 * Records fixes into a track: each accepted point is appended to the track file as a points
 * section and to the series shown by the track's open layer. stop() ends the segment.
 */
public class TrackRecorder {
	/** The points recorded in this run. */
	public Series series = null;
	String name = null;
	/**
	 * Set by start and cleared by stop; together with paused it decides whether add() takes
	 * points.
	 */
	boolean active = false;
	boolean paused = false;
	/**
	 * The last accepted point, which the algorithm compares with each new one. It is null at
	 * start, so the first fix is judged on its own.
	 */
	TrackPoint last = null;
	TrackAlgorithm algorithm;

	public TrackRecorder() {
	}

	/**
	 * Starts recording into the open layer of track name. mode -1 records with the track's own
	 * settings; mode 0 or more is the least number of seconds between two points.
	 */
	public boolean start(String name, int mode) {
		TrackLayer layer = GameEngine.getTrackManager().getLayer(name);
		if (layer == null)
			return false;
		TrackAlgorithm base = layer.algorithm != null ? layer.algorithm : TrackAlgorithm.getInstance();
		// Copied through toBytes, so minInterval and adjust() change only this recording and not
		// the settings of the layer or of the shared instance.
		algorithm = new TrackAlgorithm(base.toBytes());
		if (mode >= 0)
			algorithm.minInterval = mode;
		this.name = name;
		series = new Series();
		layer.addSeries(series);
		active = true;
		paused = false;
		last = null;
		return true;
	}

	public String getName() {
		return name;
	}

	public boolean isRecording(String name) {
		return name.equals(this.name);
	}

	/** True while points are being taken (started and not paused). */
	public boolean isActive() {
		return active && !paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/** Sets the least distance in metres between two recorded points. */
	public void adjust(int meters) {
		algorithm.minDistance = meters;
	}

	/** Starts a new leg: the current statistics count from the last point. */
	public void reset() {
		// An empty series gives 0 rather than -1.
		series.startIndex = Math.max(series.size() - 1, 0);
	}

	public void add(LocationFix fix) {
		if (!isActive())
			return;
		// The fix time is in milliseconds, but the point stores whole seconds, e.g. 12345 ms
		// becomes 12.
		TrackPoint p = new TrackPoint(fix.latitude, fix.longitude, fix.altitude, (int) (fix.time / 1000));
		if (!algorithm.accept(last, p))
			return;
		// last moves only on accepted points, so a rejected fix never becomes the reference for
		// the next one.
		last = p;
		series.add(p);
		// A failed file write is only logged; the point stays in the series and on screen.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TrackConverter.writePoint(new DataOutputStream(baos), p);
			GameEngine.getTrackManager().appendSection(name, TrackConverter.SECTION_POINTS, baos.toByteArray());
		} catch (Exception e) {
			GameEngine.logError(e);
		}
		GameEngine.requestRepaint();
	}

	/**
	 * Ends the recording; the segment is closed in the file when it got points.
	 */
	public void stop() {
		// A recording without points writes no segment end. A second stop() writes nothing because
		// active is already false.
		if (active && series.size() > 0)
			GameEngine.getTrackManager().appendSection(name, TrackConverter.SECTION_SEGMENT_END, null);
		active = false;
	}

	public void close() {
		stop();
	}

	/**
	 * Rewrites the track file so its checksum covers everything recorded so far.
	 */
	public void save() {
		TrackManager tm = GameEngine.getTrackManager();
		byte[] data = tm.readTrackFile(name);
		if (data != null)
			tm.saveFile(data, name);
	}
}
