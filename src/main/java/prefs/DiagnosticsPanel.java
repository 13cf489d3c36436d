/*
 * Shows live receiver and memory figures in a form. onUpdate throttles itself through lastUpdate
 * to one refresh per second. Each refresh rewrites every field from the GPS manager and the
 * runtime, and asks for a repaint a second later.
 */
package prefs;

import app.flight.FormPanel;
import app.flight.InfoField;
import game.engine.GameEngine;

/**
 * The receiver's state at a glance: open and fixed or not, satellites, accuracy, fix type and the
 * memory in use. Updated about once a second while shown.
 */
public class DiagnosticsPanel extends FormPanel {
	final InfoField state = new InfoField(GameEngine.getText(1259), "", 0, 0);
	final InfoField satellites = new InfoField(GameEngine.getText(1545), "", 0, 0);
	final InfoField accuracy = new InfoField(GameEngine.getText(1546), "", 0, 0);
	final InfoField fixType = new InfoField(GameEngine.getText(1547), "", 0, 0);
	final InfoField memory = new InfoField(GameEngine.getText(1548), "", 0, 0);
	/**
	 * 0 makes the first onUpdate refresh at once.
	 */
	long lastUpdate = 0L;
	/** The paint that runs the next refresh, asked for a second after each. */
	public static final Runnable REPAINT = new Runnable() {
		@Override
		public void run() {
			GameEngine.requestRepaint();
		}
	};

	public DiagnosticsPanel() {
		super(GameEngine.getText(1524));
		append(state);
		append(satellites);
		append(accuracy);
		append(fixType);
		append(memory);
	}

	@Override
	public void onRefresh() {
		boolean open = GameEngine.getGpsManager().isOpen();
		// The fix is only asked of an open receiver, so a closed one always shows the closed text
		// and dashes.
		boolean fix = open && GameEngine.getGpsManager().hasFix();
		// Text 1511 when closed, 1510 with a fix, 696 when open without a fix.
		state.setValue(GameEngine.getText(!open ? 1511 : fix ? 1510 : 696));
		satellites.setValue(open ? String.valueOf(GameEngine.getGpsManager().getSatelliteCount()) : "-");
		accuracy.setValue(fix ? GameEngine.getGpsManager().getPrecision() + "m" : "-");
		fixType.setValue(fix ? String.valueOf(GameEngine.getGpsManager().getFixType()) : "-");
		Runtime rt = Runtime.getRuntime();
		// Used memory is total minus free; it and the maximum heap are shown in KiB, e.g. 12582912
		// bytes in use reads "12288K".
		memory.setValue((rt.totalMemory() - rt.freeMemory()) / 1024 + "K / " + rt.maxMemory() / 1024 + "K");
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
		long now = System.currentTimeMillis();
		// Calls that come less than a second after the last refresh only run super.onUpdate.
		if (now - lastUpdate >= 1000L) {
			lastUpdate = now;
			onRefresh();
			GameEngine.runOnMainThread(REPAINT, 1000);
		}
	}
}
