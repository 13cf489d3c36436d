/*
 * A chart panel for the map's selected layer when that layer is a Track; it reads the track's
 * active series on every call instead of caching it. Setters change a flag and then either call
 * update, which attaches the panel to or detaches it from the map view and lays the view out
 * again, or just invalidate. paint builds an x axis of time or distance and derives speed,
 * altitude and gradient arrays from the points. It hands each array to drawLine, which scales it
 * into the padded chart area. showStatistics builds a separate form of totals from the same
 * series.
 */
package tools;

import app.flight.FormPanel;
import app.flight.InfoField;
import app.map.MapConfig;
import app.map.Series;
import app.ui.Graphics;
import game.engine.GameEngine;
import layers.Layer;
import track.Track;
import trackio.TrackAlgorithm;
import ui.widget.PanelView;
import util.Format;
import util.TimeFormat;
import util.TrackPoint;

/**
 * Charts of the selected track under the map: speed and altitude over time, or over distance,
 * optionally smoothed, on a grid, with the altitude line coloured by slope. The panel puts itself
 * on the map when a chart is switched on and leaves it when none is left. Track points hold
 * position, altitude and time only, so heart rate, cadence and power are never available.
 */
public class TrackInfoPanel extends PanelView {
	public boolean speedChartVisible = false;
	public boolean altitudeChartVisible = false;
	public boolean heartRateVisible = false;
	public boolean cadenceVisible = false;
	boolean distanceAxis = false;
	boolean smoothing = false;
	boolean powerShown = false;
	boolean gridShown = true;
	boolean slopesShown = false;

	public TrackInfoPanel() {
		super("");
		acceptsFocus = false;
		// Starts hidden and off the map; update attaches it once a chart is switched on.
		hidden = true;
	}

	Series series() {
		MapConfig map = GameEngine.getMap();
		Layer l = map != null ? map.getSelectedLayer() : null;
		// Null when there is no map, no selection, or the selection is not a track; every
		// has-check then reports no data.
		return l instanceof Track ? ((Track) l).series : null;
	}

	public boolean hasSpeedChart() {
		Series s = series();
		if (s == null)
			return false;
		int timed = 0;
		// Counting stops at two, since two timed points are enough for one speed step; a time of 0
		// counts as untimed.
		for (int i = 0; i < s.size() && timed < 2; i++) {
			if (s.get(i).time != 0)
				timed++;
		}
		return timed >= 2;
	}

	public boolean hasAltitudeChart() {
		Series s = series();
		// Needs at least two points and at least one nonzero altitude, since 0 is taken to mean no
		// altitude.
		if (s == null || s.size() < 2)
			return false;
		for (int i = 0; i < s.size(); i++) {
			if (s.get(i).altitude != 0)
				return true;
		}
		return false;
	}

	public boolean hasHeartRate() {
		return false;
	}

	public boolean hasCadence() {
		return false;
	}

	public boolean hasPower() {
		return false;
	}

	public boolean hasSlopes() {
		return hasAltitudeChart();
	}

	public void setSpeedChartVisible(boolean b) {
		speedChartVisible = b;
		update();
	}

	public void setAltitudeChartVisible(boolean b) {
		altitudeChartVisible = b;
		update();
	}

	public void setHeartRateVisible(boolean b) {
		heartRateVisible = b;
		update();
	}

	public void setCadenceVisible(boolean b) {
		cadenceVisible = b;
		update();
	}

	public void toggleDistanceAxis() {
		distanceAxis = !distanceAxis;
		invalidate();
	}

	public boolean isDistanceAxis() {
		return distanceAxis;
	}

	public void toggleSmoothing() {
		smoothing = !smoothing;
		invalidate();
	}

	public boolean isSmoothing() {
		return smoothing;
	}

	public void togglePower() {
		powerShown = !powerShown;
		update();
	}

	public boolean isPowerShown() {
		return powerShown;
	}

	public void toggleGrid() {
		gridShown = !gridShown;
		invalidate();
	}

	public boolean isGridShown() {
		return gridShown;
	}

	public void setSlopesShown(boolean b) {
		slopesShown = b;
		// Slope colours are drawn only on the altitude line, so turning slopes on also turns that
		// chart on.
		if (b)
			altitudeChartVisible = true;
		update();
	}

	public boolean isSlopesShown() {
		return slopesShown;
	}

	/** The altitude profile along the distance. */
	public void showProfile() {
		// Set before the setter, so the update and invalidate it triggers already use the distance
		// axis.
		distanceAxis = true;
		setAltitudeChartVisible(true);
	}

	/** Puts the panel on the map while a chart is on, and takes it off when none is. */
	void update() {
		PanelView view = GameEngine.mapView;
		// Only the speed and altitude flags count toward keeping the panel attached.
		boolean any = speedChartVisible || altitudeChartVisible;
		// Without a map view the flags are kept but nothing is attached or drawn.
		if (view == null)
			return;
		if (any && !isShown()) {
			view.attach(this, false);
			setShown(true);
		} else if (!any && isShown()) {
			hide();
			view.detach(this);
		}
		// The view is laid out again on every call, even when the attachment did not change.
		view.relayout();
		invalidate();
	}

	/** A figure table of the selected track: distance, time, speeds, climbs and altitudes. */
	public void showStatistics() {
		Series s = series();
		if (s == null)
			return;
		FormPanel page = new FormPanel(GameEngine.getText(691));
		int n = s.size();
		double km = s.getTotal();
		// Elapsed time from the first to the last point, from Series.getTime; 0 with fewer than
		// two points.
		int seconds = n > 1 ? s.getTime(0, n - 1) : 0;
		double maxSpeed = 0, ascent = 0, descent = 0;
		double[] speeds = speeds(s);
		for (int i = 0; i < n; i++) {
			maxSpeed = Math.max(maxSpeed, speeds[i]);
			if (i > 0) {
				int d = s.get(i).altitude - s.get(i - 1).altitude;
				// Steps where either altitude is 0 are skipped: altitudes 0, 120, 150, 140 give
				// ascent 30 and descent 10.
				if (s.get(i).altitude != 0 && s.get(i - 1).altitude != 0) {
					if (d > 0)
						ascent += d;
					else
						descent -= d;
				}
			}
		}
		// An empty series prints its range as 0m - 0m.
		int[] range = n > 0 ? s.getRange(0, n - 1) : new int[] { 0, 0 };
		page.append(new InfoField(GameEngine.getText(776), Format.formatDistance(km), 0, 0));
		page.append(new InfoField(GameEngine.getText(1560), TimeFormat.format(seconds), 0, 0));
		page.append(new InfoField(GameEngine.getText(1592),
				seconds > 0 ? Format.formatDecimal(km * 3600.0 / seconds, 1) + "km/h" : "-", 0, 0));
		page.append(new InfoField(GameEngine.getText(1593), Format.formatDecimal(maxSpeed, 1) + "km/h", 0, 0));
		page.append(new InfoField(GameEngine.getText(1594), (int) ascent + "m", 0, 0));
		page.append(new InfoField(GameEngine.getText(1595), (int) descent + "m", 0, 0));
		page.append(new InfoField(GameEngine.getText(1596), range[0] + "m - " + range[1] + "m", 0, 0));
		page.append(new InfoField(GameEngine.getText(1597), String.valueOf(n), 0, 0));
		GameEngine.show(page);
	}

	/** Speed in km/h at each point, from the step before it; 0 where untimed. */
	static double[] speeds(Series s) {
		int n = s.size();
		double[] v = new double[n];
		for (int i = 1; i < n; i++) {
			TrackPoint a = s.get(i - 1), b = s.get(i);
			// Distance in metres over seconds, times 3.6: 100 m in 20 s gives 18 km/h. Point 0
			// always stays 0.
			int dt = b.time - a.time;
			if (a.time != 0 && b.time != 0 && dt > 0)
				v[i] = TrackAlgorithm.distance(a, b) / dt * 3.6;
		}
		return v;
	}

	/** Position of each point on the x axis: seconds from the start, or metres along the track. */
	double[] axis(Series s) {
		int n = s.size();
		double[] x = new double[n];
		for (int i = 1; i < n; i++) {
			if (distanceAxis)
				x[i] = x[i - 1] + TrackAlgorithm.distance(s.get(i - 1), s.get(i));
			else
				x[i] = s.get(0).time != 0 && s.get(i).time != 0 ? s.get(i).time - s.get(0).time : x[i - 1];
		}
		return x;
	}

	/** Moving average over five points. */
	static double[] smooth(double[] v) {
		double[] r = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			double sum = 0;
			int c = 0;
			// The window shrinks at the ends: point 0 averages points 0 to 2 (c = 3), while inner
			// points average five.
			for (int j = Math.max(0, i - 2); j <= Math.min(v.length - 1, i + 2); j++, c++)
				sum += v[j];
			r[i] = sum / c;
		}
		return r;
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(0xE0FFFFFF);
		// The background and top border are drawn even when there is no data to chart.
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(lineColor());
		g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
		Series s = series();
		if (s == null || s.size() < 2)
			return;
		// Padding is two line spacings on each side; a panel too small for it draws only the
		// background.
		int pad = GameEngine.lineSpacing * 2;
		int left = bounds.x + pad, top = bounds.y + pad;
		int w = bounds.width - pad * 2, h = bounds.height - pad * 2;
		if (w <= 0 || h <= 0)
			return;
		if (gridShown) {
			g.setColor(0xD0D0D0);
			for (int i = 0; i <= 4; i++) {
				// Grid lines cut the chart area into quarters both ways.
				g.drawLine(left, top + h * i / 4, left + w, top + h * i / 4);
				g.drawLine(left + w * i / 4, top, left + w * i / 4, top + h);
			}
		}
		double[] x = axis(s);
		g.setFont(font());
		// Altitude is drawn before speed, so speed lies on top where they cross. Each line is
		// scaled to its own min and max, so they share x but not y.
		if (altitudeChartVisible && hasAltitudeChart()) {
			double[] alt = new double[s.size()];
			for (int i = 0; i < alt.length; i++)
				alt[i] = s.get(i).altitude;
			if (smoothing)
				alt = smooth(alt);
			drawLine(g, x, alt, left, top, w, h, 0x208020, slopesShown ? grades(s) : null);
		}
		if (speedChartVisible && hasSpeedChart()) {
			double[] v = speeds(s);
			if (smoothing)
				v = smooth(v);
			drawLine(g, x, v, left, top, w, h, 0x2050D0, null);
		}
	}

	/** Gradient (rise over run) of the step before each point. */
	static double[] grades(Series s) {
		double[] r = new double[s.size()];
		for (int i = 1; i < r.length; i++) {
			TrackPoint a = s.get(i - 1), b = s.get(i);
			double run = TrackAlgorithm.distance(a, b);
			// The absolute value is used, so climbs and descents colour alike: a 12 m rise over
			// 100 m gives 0.12, drawn red.
			if (run > 0 && a.altitude != 0 && b.altitude != 0)
				r[i] = Math.abs(b.altitude - a.altitude) / run;
		}
		return r;
	}

	/**
	 * One series scaled to the chart area, with its lowest and highest value written at the left.
	 * With grades each step is coloured by its gradient: red from 8 %, orange from 3 %.
	 */
	void drawLine(Graphics g, double[] x, double[] v, int left, int top, int w, int h, int color, double[] grades) {
		// The first and last x set the horizontal range; if the last is not greater than the
		// first, nothing is drawn.
		double minX = x[0], maxX = x[x.length - 1];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < v.length; i++) {
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
		}
		if (maxX <= minX)
			return;
		// A flat series (max equal to min) uses a span of 1, so its line sits on the bottom edge.
		double span = max > min ? max - min : 1;
		// y is flipped so that the minimum lands at top + h, the bottom edge.
		int px = left, py = top + h - (int) ((v[0] - min) / span * h);
		for (int i = 1; i < v.length; i++) {
			int cx = left + (int) ((x[i] - minX) / (maxX - minX) * w);
			int cy = top + h - (int) ((v[i] - min) / span * h);
			if (grades != null) {
				// grades[i] belongs to the step ending at point i, the step drawn here; 0.05 gives
				// orange.
				g.setColor(grades[i] >= 0.08 ? 0xD02020 : grades[i] >= 0.03 ? 0xE09000 : color);
			} else {
				g.setColor(color);
			}
			g.drawLine(px, py, cx, cy);
			px = cx;
			py = cy;
		}
		g.setColor(color);
		// Labels show min and max truncated to whole numbers.
		g.drawString(String.valueOf((int) max), left, top, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf((int) min), left, top + h, Graphics.LEFT | Graphics.BOTTOM);
	}
}
