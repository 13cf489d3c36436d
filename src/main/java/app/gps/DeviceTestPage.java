/*
 * A page of read-only fields filled from the GPS manager: the source and its readiness, fix
 * quality and HDOP, position, altitude, speed, satellite counts and per-satellite signal. onResume
 * refreshes the fields at once and, in live mode, schedules this page as a task with the engine.
 * onHide and onDestroy remove that task, so a hidden page stops polling. Each tick rebuilds every
 * field from the current fix and satellite list.
 */
package app.gps;

import java.util.Locale;
import java.util.Vector;

import app.flight.BasePage;
import app.flight.InfoField;
import base.Task;
import game.engine.GameEngine;
import location.FlightData;
import location.Satellite;
import receivers.GpsSource;

/**
 * The receiver test page: the current source and what the GPS manager gets from it (fix,
 * position, satellites and their signal). Shown values are read again every second while the
 * page is shown when live, else once each time it is shown.
 */
public class DeviceTestPage extends BasePage implements Task {
	InfoField sourceField = new InfoField("Source", "", 0, 32);
	InfoField fixField = new InfoField("Fix", "", 0, 32);
	InfoField positionField = new InfoField("Position", "", 0, 32);
	InfoField altitudeField = new InfoField("Altitude", "", 0, 32);
	InfoField speedField = new InfoField("Speed", "", 0, 32);
	InfoField satellitesField = new InfoField("Satellites", "", 0, 32);
	InfoField signalField = new InfoField("SNR", "", 0, 256);
	/**
	 * When false, values are read only once per resume.
	 */
	boolean live;

	public DeviceTestPage(boolean live) {
		super(GameEngine.getString(394), null);
		this.live = live;
		addField(sourceField);
		addField(fixField);
		addField(positionField);
		addField(altitudeField);
		addField(speedField);
		addField(satellitesField);
		addField(signalField);
	}

	@Override
	public void onResume() {
		// Refreshing immediately means the page never shows empty values while waiting for the
		// first scheduled tick.
		tick();
		if (live)
			GameEngine.scheduleTask(1000, this);
	}

	@Override
	public void onHide() {
		GameEngine.removeTask(this);
	}

	@Override
	public void onDestroy() {
		GameEngine.removeTask(this);
	}

	@Override
	public void tick() {
		GpsManager gps = GameEngine.getGpsManager();
		GpsSource source = gps.getSource(null);
		// Shows "-" without a source; otherwise the name plus " OK" when ready or " ..." while
		// not.
		sourceField.setValue(source == null ? "-" : source.getName() + (source.isReady() ? " OK" : " ..."));
		FlightData fix = gps.fillFix(null);
		// Locale.US keeps a decimal point whatever the device locale; for example, HDOP 1.25 shows
		// as "1.3".
		fixField.setValue(fix.valid ? fix.fixQuality + ", HDOP " + String.format(Locale.US, "%.1f", fix.hdop) : "-");
		positionField.setValue(String.format(Locale.US, "%.6f, %.6f", fix.latitude, fix.longitude));
		// The cast truncates toward zero, so 123.9 shows "123 m".
		altitudeField.setValue((int) fix.altitude + " m");
		speedField.setValue(String.format(Locale.US, "%.1f km/h", fix.speed));
		Vector<Satellite> satellites = gps.getSatellites();
		// Shows satellites used in the fix over satellites listed, for example "7/12".
		satellitesField.setValue(fix.usedCount + "/" + satellites.size());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < satellites.size(); i++) {
			Satellite s = satellites.get(i);
			if (sb.length() > 0)
				sb.append(' ');
			// Each satellite shows as its system letter, PRN and SNR; for example, system 'P', prn
			// 12 and snr 35 give "P12:35", separated by spaces.
			sb.append((char) s.system).append(s.prn).append(':').append(s.snr);
		}
		signalField.setValue(sb.toString());
		invalidate();
	}
}
