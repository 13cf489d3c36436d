/*
 * Keeps the view state: the centre in degrees, an integer zoom, a pinch scale between 0.5 and 2,
 * and the rotation. It converts between geographic points and screen pixels through a Mercator
 * world built from 256-pixel tiles. Input methods (press, drag, dragEnd, tapAt, the wheel methods,
 * scale) change that state or the marker, each change requests a repaint, and setCenter also
 * informs the region listeners. Layers paint bottom first and overlays in ascending priority, so
 * taps are tested in the reverse order. load() restores saved state, start() adds the fence layer,
 * and destroy() saves the state and empties every list.
 */
package app.map;

import java.util.Vector;

import app.gps.Tracker;
import app.session.Session;
import app.ui.Graphics;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import geom.Shape;
import layers.GpsLayer;
import layers.Layer;
import map.MapOverlay;
import track.Track;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import util.MapDisplay;
import util.Point;
import util.PrefUtils;
import util.Rect;

/**
 * The map controller: Web-Mercator projection between geographic points and the screen, zoom,
 * centre, panning, following the own position, rotation, the layer list and overlays, the marker
 * and pick mode. GameEngine.getMap() returns it. The tiles belong to a renderer;
 * this map draws a graticule as its background.
 */
public class MapConfig implements tracker.Tracker {
	public static final int MIN_ZOOM = 2;
	public static final int MAX_ZOOM = 18;
	/** Overlay type of search result markers. */
	public static final int OVERLAY_SEARCH = 3;
	/** Name of the geo-fence layer added on start. */
	public static final String FENCE_LAYER = "`EFENCE_LAYER`";
	/**
	 * The pixel width of one tile; at zoom z the world is TILE times 2^z pixels wide.
	 */
	static final int TILE = 256;

	public boolean showControls = true;
	public boolean edgeAligned = true;

	MapView owner = null;
	Rect bounds = new Rect(0, 0, 0, 0);
	/**
	 * Height of the map area above the bottom panels; 0 means the full bounds height. The screen
	 * centre and the scale bar both use it.
	 */
	int viewHeight = 0;

	// centre in degrees, zoom level, rotation in degrees (heading shown up)
	double centerLat = 0;
	double centerLon = 0;
	int zoom = 12;
	/**
	 * In degrees. Only update() sets it from the heading, and only while northUp is false;
	 * setNorthUp(true) puts it back to 0.
	 */
	double rotation = 0;
	boolean northUp = true;
	byte mapType = 0;
	/**
	 * Pinch scale applied on top of the integer zoom. scale() keeps it between 0.5 and 2, and
	 * setZoom resets it to 1.
	 */
	float scaleFactor = 1.0F;

	boolean following = false;
	boolean pickMode = false;
	PickListener pickListener = null;
	boolean overlayVisible = true;
	boolean showAccuracy = true;
	boolean showScale = true;
	/**
	 * Both suspended and paused stop update(); setSuspended(false) clears both.
	 */
	boolean suspended = false;
	boolean paused = false;
	/**
	 * tracking gates getTitle, hasDestination and canReset.
	 */
	boolean tracking = false;

	Vector<Layer> layers = new Vector<Layer>();
	Vector<MapOverlay> overlays = new Vector<MapOverlay>();
	Vector<LocationListener> locationListeners = new Vector<LocationListener>();
	Vector<Tracker> trackers = new Vector<Tracker>();
	Layer selectedLayer = null;
	GpsLayer gpsLayer = new GpsLayer();
	GeoPoint marker = null;
	GeoPoint networkLocation = null;
	Session session = null;
	MapDisplay viewState = new MapDisplay();
	String regionName = null;

	// drag state
	int pressX, pressY, lastX, lastY;
	/**
	 * Set once the pointer moves past the threshold from the press; until then the gesture still
	 * counts as a tap.
	 */
	boolean dragging = false;
	/**
	 * Decided at press time from whether the pointer hit the pin; while it is set, a drag moves
	 * the marker instead of the map.
	 */
	boolean draggingMarker = false;

	/**
	 * Told the point chosen on the map while pick mode is on.
	 */
	public interface PickListener {
		void onPick(GeoPoint point);
	}

	public MapConfig() {
	}

	public void setOwner(MapView owner) {
		this.owner = owner;
	}

	// ---------------------------------------------------------------- size and projection

	public Rect getBounds() {
		return bounds;
	}

	public void setSize(int w, int h) {
		bounds.width = w;
		bounds.height = h;
		// An unset view height, or one taller than the new size, is reset to the new height, so
		// the centre never lies below the map.
		if (viewHeight <= 0 || viewHeight > h)
			viewHeight = h;
	}

	public void setLocation(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	/** Height of the map area left above the panels at the bottom. */
	public void setViewHeight(int h) {
		viewHeight = h;
	}

	public Rect getViewBounds() {
		return new Rect(bounds.x, bounds.y, bounds.width, viewHeight > 0 ? viewHeight : bounds.height);
	}

	int centerScreenX() {
		return bounds.x + bounds.width / 2;
	}

	int centerScreenY() {
		return bounds.y + (viewHeight > 0 ? viewHeight : bounds.height) / 2;
	}

	static double worldSize(int z) {
		// E.g. zoom 12 gives 256 * 4096 = 1048576 pixels.
		return (double) TILE * (1L << z);
	}

	static double lonToX(double lon, int z) {
		// Longitude maps linearly: -180 goes to 0 and 0 goes to half the world, e.g. 128 at zoom
		// 0.
		return (lon + 180.0) / 360.0 * worldSize(z);
	}

	static double latToY(double lat, int z) {
		// Clamped to the Mercator limit, where the projected world is square; toward the poles the
		// logarithm would grow without bound.
		if (lat > 85.05112878)
			lat = 85.05112878;
		if (lat < -85.05112878)
			lat = -85.05112878;
		double r = Math.toRadians(lat);
		// Spherical Mercator: y = (1 - ln(tan φ + sec φ)/π)/2 times the world size. The equator
		// lands in the middle, and y grows southward.
		return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * worldSize(z);
	}

	static double xToLon(double x, int z) {
		return x / worldSize(z) * 360.0 - 180.0;
	}

	static double yToLat(double y, int z) {
		// Inverse of latToY, through atan(sinh(n)).
		double n = Math.PI - 2.0 * Math.PI * y / worldSize(z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	static GeoPoint geographic(GeoPoint p) {
		// Points of geographic type or lower are returned unchanged. Others are converted on a
		// clone, so the caller's point keeps its type.
		if (p.type <= GeoPoint.GEOGRAPHIC)
			return p;
		GeoPoint g = p.clone();
		g.setZoom(GeoPoint.GEOGRAPHIC);
		return g;
	}

	/** Latitude in degrees of a point of any type. */
	public static double latOf(GeoPoint p) {
		return geographic(p).y / 100000.0;
	}

	/** Longitude in degrees of a point of any type. */
	public static double lonOf(GeoPoint p) {
		return geographic(p).x / 100000.0;
	}

	/** "39.90000, 116.40000": latitude and longitude in degrees. */
	public static String formatLatLon(GeoPoint p) {
		return String.format(java.util.Locale.US, "%.5f, %.5f", latOf(p), lonOf(p));
	}

	/** A geographic point (type 1, degrees x 100000). */
	public static GeoPoint toGeo(double lat, double lon) {
		// Rounded to the nearest 1/100000 degree, e.g. 39.9 gives 3990000.
		return new GeoPoint((int) Math.round(lon * 100000.0), (int) Math.round(lat * 100000.0), GeoPoint.GEOGRAPHIC);
	}

	/**
	 * Screen position of a geographic point, taking zoom, pinch scale and rotation into account.
	 */
	public Point toScreen(GeoPoint p) {
		GeoPoint g = geographic(p);
		return toScreen(g.y / 100000.0, g.x / 100000.0);
	}

	public Point toScreen(double lat, double lon) {
		// Offsets are taken in world pixels relative to the centre, multiplied by the pinch
		// factor, then turned by -rotation so the heading points up.
		double dx = (lonToX(lon, zoom) - lonToX(centerLon, zoom)) * scaleFactor;
		double dy = (latToY(lat, zoom) - latToY(centerLat, zoom)) * scaleFactor;
		if (rotation != 0) {
			double a = Math.toRadians(-rotation);
			double rx = dx * Math.cos(a) - dy * Math.sin(a);
			double ry = dx * Math.sin(a) + dy * Math.cos(a);
			dx = rx;
			dy = ry;
		}
		return new Point(centerScreenX() + (int) Math.round(dx), centerScreenY() + (int) Math.round(dy));
	}

	/**
	 * Geographic point under a screen position.
	 */
	public GeoPoint fromScreen(int x, int y) {
		// Undoes toScreen in reverse order: divide by the scale, turn by +rotation, then add the
		// centre's world position.
		double dx = (x - centerScreenX()) / scaleFactor;
		double dy = (y - centerScreenY()) / scaleFactor;
		if (rotation != 0) {
			double a = Math.toRadians(rotation);
			double rx = dx * Math.cos(a) - dy * Math.sin(a);
			double ry = dx * Math.sin(a) + dy * Math.cos(a);
			dx = rx;
			dy = ry;
		}
		double wx = lonToX(centerLon, zoom) + dx;
		double wy = latToY(centerLat, zoom) + dy;
		// The longitude is wrapped back into -180..180, because an offset past the antimeridian
		// gives an x outside the world.
		return toGeo(yToLat(wy, zoom), normalizeLon(xToLon(wx, zoom)));
	}

	static double normalizeLon(double lon) {
		// E.g. 190 becomes -170, and -200 becomes 160.
		while (lon > 180)
			lon -= 360;
		while (lon < -180)
			lon += 360;
		return lon;
	}

	/**
	 * Map coordinates (longitude, latitude in degrees x 100000; y grows northward) of a screen
	 * position.
	 */
	public Point screenToMap(int x, int y) {
		GeoPoint g = fromScreen(x, y);
		return new Point(g.x, g.y);
	}

	/** Ground metres covered by one screen pixel at the centre. */
	public double metersPerPixel() {
		// Earth's equatorial circumference times cos(latitude), divided by the world width. At
		// zoom 0 on the equator this is about 156543 m per pixel.
		return 40075016.686 * Math.cos(Math.toRadians(centerLat)) / worldSize(zoom) / scaleFactor;
	}

	// ---------------------------------------------------------------- centre and zoom

	public GeoPoint getCenter() {
		return toGeo(centerLat, centerLon);
	}

	public void moveTo(GeoPoint p) {
		if (p == null)
			return;
		setCenter(latOf(p), lonOf(p));
	}

	/** Centres on map coordinates as returned by screenToMap. */
	public void moveTo(int x, int y) {
		// x is the longitude and y the latitude, both in 1/100000 degrees, matching the output of
		// screenToMap.
		setCenter(y / 100000.0, x / 100000.0);
	}

	void setCenter(double lat, double lon) {
		// Latitude is clamped to ±85, inside the projection limit, and longitude is wrapped. Every
		// centre change passes through here, so region listeners hear about each move that crosses
		// a one-degree cell.
		if (lat > 85)
			lat = 85;
		if (lat < -85)
			lat = -85;
		centerLat = lat;
		centerLon = normalizeLon(lon);
		checkRegion();
		GameEngine.requestRepaint();
	}

	public byte getZoom() {
		// zoom stays within MIN_ZOOM..MAX_ZOOM, so the byte cast never overflows.
		return (byte) zoom;
	}

	public void setZoom(int z) {
		if (z < MIN_ZOOM)
			z = MIN_ZOOM;
		if (z > MAX_ZOOM)
			z = MAX_ZOOM;
		zoom = z;
		// A new integer zoom drops any pinch scale.
		scaleFactor = 1.0F;
		GameEngine.requestRepaint();
	}

	public void zoomIn() {
		setZoom(zoom + zoomStep());
	}

	public void zoomOut() {
		setZoom(zoom - zoomStep());
	}

	/** DBLZF (x1|x2|x4, picked by long press on zoom-in): levels per zoom step. */
	int zoomStep() {
		// The setting is clamped to 0..2 and used as a shift: 0 gives 1 level, 1 gives 2 and 2
		// gives 4.
		return 1 << Math.max(0, Math.min(2, GameEngine.getIntSetting("DBLZF", 0)));
	}

	/** Zooms about a screen point, which stays where it is. */
	void zoomAt(int x, int y, int step) {
		// Reads the point under the pointer before and after the zoom, then moves the centre by
		// the difference in degrees, so that point stays under the pointer.
		GeoPoint before = fromScreen(x, y);
		setZoom(zoom + step);
		GeoPoint after = fromScreen(x, y);
		setCenter(centerLat + latOf(before) - latOf(after), centerLon + lonOf(before) - lonOf(after));
	}

	public void wheelUp(int x, int y) {
		// Wheel zooming stops following; otherwise the next update would recentre the map.
		following = false;
		zoomAt(x, y, 1);
	}

	public void wheelDown(int x, int y) {
		following = false;
		zoomAt(x, y, -1);
	}

	/**
	 * Pinch: the factor accumulates; a doubling or halving becomes one zoom level.
	 */
	public void scale(float amount) {
		// Factors of zero or below are ignored.
		if (amount <= 0)
			return;
		scaleFactor *= amount;
		// E.g. a factor of 1.5 applied twice gives 2.25, which becomes one more zoom level and
		// 1.125. At MIN_ZOOM or MAX_ZOOM the loops stop, and the factor is clamped to 0.5..2
		// instead.
		while (scaleFactor >= 2.0F && zoom < MAX_ZOOM) {
			zoom++;
			scaleFactor /= 2.0F;
		}
		while (scaleFactor <= 0.5F && zoom > MIN_ZOOM) {
			zoom--;
			scaleFactor *= 2.0F;
		}
		if (scaleFactor > 2.0F)
			scaleFactor = 2.0F;
		if (scaleFactor < 0.5F)
			scaleFactor = 0.5F;
		GameEngine.requestRepaint();
	}

	public byte getMapType() {
		return mapType;
	}

	/**
	 * Fits the view around the points and stops following.
	 */
	public void showPoints(GeoPoint[] pts) {
		if (pts == null || pts.length == 0)
			return;
		// The bounds start inverted so the first non-null point sets all four; null entries are
		// skipped.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		int n = 0;
		for (int i = 0; i < pts.length; i++) {
			if (pts[i] == null)
				continue;
			double la = latOf(pts[i]), lo = lonOf(pts[i]);
			minLat = Math.min(minLat, la);
			maxLat = Math.max(maxLat, la);
			minLon = Math.min(minLon, lo);
			maxLon = Math.max(maxLon, lo);
			n++;
		}
		if (n == 0)
			return;
		following = false;
		Rect r = getViewBounds();
		int z = MAX_ZOOM;
		// the largest zoom at which the box fits into 80 % of the view
		while (z > MIN_ZOOM && (lonToX(maxLon, z) - lonToX(minLon, z) > r.width * 0.8
				|| latToY(minLat, z) - latToY(maxLat, z) > r.height * 0.8)) {
			z--;
		}
		// A single point has no extent and would fit at MAX_ZOOM, so the current zoom is kept
		// instead.
		if (n == 1)
			z = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
		setZoom(z);
		// The centre latitude is the midpoint in projected y rather than in degrees, so the box
		// sits centred on screen.
		setCenter(yToLat((latToY(minLat, z) + latToY(maxLat, z)) / 2, z), (minLon + maxLon) / 2);
	}

	// ---------------------------------------------------------------- panning and following

	void panBy(int dx, int dy) {
		// The screen offset goes through fromScreen, so pans follow the map's rotation and scale.
		GeoPoint g = fromScreen(centerScreenX() + dx, centerScreenY() + dy);
		setCenter(latOf(g), lonOf(g));
	}

	int panStep() {
		// A quarter of the map width, and at least one pixel.
		return Math.max(1, bounds.width / 4);
	}

	public void panUp() {
		panBy(0, -panStep());
	}

	public void panDown() {
		panBy(0, panStep());
	}

	public void panLeft() {
		panBy(-panStep(), 0);
	}

	public void panRight() {
		panBy(panStep(), 0);
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean f) {
		following = f;
		// Turning following on recentres at once when a position is known.
		if (f)
			centerOnPosition();
	}

	public void stopFollowing() {
		following = false;
	}

	void centerOnPosition() {
		GeoPoint p = ownPosition();
		if (p != null)
			setCenter(latOf(p), lonOf(p));
	}

	/** The receiver's fix, else the network location, else null. */
	public GeoPoint ownPosition() {
		// Errors from the GPS manager are swallowed, and the method falls back to the network
		// location.
		try {
			if (GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix()) {
				GeoPoint p = GameEngine.getGpsManager().getPosition();
				if (p != null)
					return p;
			}
		} catch (Exception e) {
		}
		return networkLocation;
	}

	public void setNetworkLocation(GeoPoint p) {
		networkLocation = p;
		// A network location moves the map only while it follows the position.
		if (following && p != null)
			setCenter(latOf(p), lonOf(p));
	}

	public boolean isNorthUp() {
		return northUp;
	}

	/** North-up keeps rotation 0; otherwise the map turns with the receiver's heading. */
	public void setNorthUp(boolean n) {
		northUp = n;
		if (n)
			rotation = 0;
		GameEngine.requestRepaint();
	}

	/** Degrees the map is turned (the heading shown up). */
	public double getRotation() {
		return rotation;
	}

	public void resetRotation() {
		setNorthUp(true);
	}

	/**
	 * Per-frame work: follow the own position and turn with the heading when not north-up.
	 */
	public void update() {
		// A suspended or paused map skips both following and rotation.
		if (suspended || paused)
			return;
		if (following)
			centerOnPosition();
		if (!northUp) {
			try {
				// Without a fix, the last rotation stays as it was.
				if (GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix())
					rotation = GameEngine.getGpsManager().getHeading();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------- life cycle and state

	/**
	 * Restores the saved centre, zoom and map type.
	 */
	public void load() {
		// Stored in 1/100000 degrees. Without saved values, the defaults 3990000 and 11640000 give
		// 39.9 and 116.4 degrees. setZoom clamps the saved zoom.
		centerLat = PrefUtils.getInt("MAP_LAT", 3990000) / 100000.0;
		centerLon = PrefUtils.getInt("MAP_LON", 11640000) / 100000.0;
		setZoom(PrefUtils.getInt("MAP_ZOOM", 12));
		mapType = (byte) PrefUtils.getInt("MAP_TYPE", 0);
		// The scale bar is shown unless SSZ holds something other than 1.
		showScale = GameEngine.getIntSetting("SSZ", 1) == 1;
	}

	public void saveState() {
		// Rounded into the same 1/100000-degree units that load() reads.
		PrefUtils.putInt("MAP_LAT", (int) Math.round(centerLat * 100000.0));
		PrefUtils.putInt("MAP_LON", (int) Math.round(centerLon * 100000.0));
		PrefUtils.putInt("MAP_ZOOM", zoom);
		PrefUtils.putInt("MAP_TYPE", mapType);
	}

	/**
	 * Adds the geo-fence layer and follows the own position when the receiver is open.
	 */
	public void start() {
		paused = false;
		// The fence layer is added only once, so repeated start() calls do not duplicate it.
		if (findLayer(FENCE_LAYER) == null)
			addLayer(new fence.FenceLayer(FENCE_LAYER));
		try {
			if (GameEngine.getGpsManager().isOpen())
				following = true;
		} catch (Exception e) {
		}
		GameEngine.requestRepaint();
	}

	public void pause() {
		paused = true;
		dragging = false;
	}

	public void setSuspended(boolean s) {
		suspended = s;
		// Resuming also clears paused.
		if (!s)
			paused = false;
	}

	public void destroy() {
		// State is saved before the lists are cleared. Since the listeners are dropped, nothing is
		// told of later changes.
		saveState();
		layers.removeAllElements();
		overlays.removeAllElements();
		trackers.removeAllElements();
		locationListeners.removeAllElements();
		selectedLayer = null;
	}

	/** SSZ: show the scale bar. */
	public void setSsz(boolean show) {
		showScale = show;
		GameEngine.requestRepaint();
	}

	public MapDisplay getViewState() {
		return viewState;
	}

	// ---------------------------------------------------------------- region

	/**
	 * Name of the one-degree cell under the centre, e.g. "N39E116".
	 */
	public String getRegionName() {
		// Uses floor, not truncation: latitude -0.5 becomes -1, giving S01, and longitude -5.2
		// becomes -6, giving W006. Latitude is padded to two digits and longitude to three.
		int la = (int) Math.floor(centerLat);
		int lo = (int) Math.floor(centerLon);
		String ns = la >= 0 ? "N" : "S";
		String ew = lo >= 0 ? "E" : "W";
		la = Math.abs(la);
		lo = Math.abs(lo);
		return ns + (la < 10 ? "0" : "") + la + ew + (lo < 100 ? "0" : "") + (lo < 10 ? "0" : "") + lo;
	}

	void checkRegion() {
		String r = getRegionName();
		// Listeners hear only when the cell name changes, not on every move. The first call always
		// fires, because regionName starts as null.
		if (!r.equals(regionName)) {
			regionName = r;
			for (int i = 0; i < locationListeners.size(); i++)
				locationListeners.elementAt(i).onLocationChanged(r);
		}
	}

	public void addLocationListener(LocationListener l) {
		// Duplicate listeners are ignored.
		if (!locationListeners.contains(l))
			locationListeners.addElement(l);
	}

	public void removeLocationListener(LocationListener l) {
		locationListeners.removeElement(l);
	}

	/**
	 * Title of the current activity: the tracked session's track, else the selected layer.
	 */
	public String getTitle() {
		try {
			// Any error while reading the session falls through to the selected layer's name.
			if (tracking && Session.current() != null && Session.current().track != null)
				return Session.current().track.getName();
		} catch (Exception e) {
		}
		return selectedLayer != null ? selectedLayer.getName() : null;
	}

	/** Elevation source for the map's points. */
	public terrain.AltitudeLookup getAltitudeSource() {
		return terrain.AltitudeLookup.getInstance();
	}

	// ---------------------------------------------------------------- tracking session

	public Session createSession() {
		// Takes whatever session is current rather than creating one.
		session = Session.current();
		return session;
	}

	public Session getSession() {
		// Falls back to the current session when none has been taken.
		return session != null ? session : Session.current();
	}

	public void addTracker(Tracker t) {
		if (t != null && !trackers.contains(t))
			trackers.addElement(t);
	}

	public void removeTracker(Tracker t) {
		if (t != null)
			trackers.removeElement(t);
	}

	public void setTracking(boolean t) {
		tracking = t;
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean hasDestination() {
		try {
			Session s = getSession();
			// Integer.MAX_VALUE in destIndex is treated as no destination.
			return tracking && s != null && s.track != null && s.track.destIndex != Integer.MAX_VALUE;
		} catch (Exception e) {
			return false;
		}
	}

	/** Trip figures can be reset while a session track is tracked. */
	public boolean canReset() {
		Session s = getSession();
		return tracking && s != null && s.track != null && s.track.series != null;
	}

	/**
	 * Restarts the trip figures: the session series now starts at its last point.
	 */
	public void reset() {
		if (!canReset())
			return;
		Series series = getSession().track.series;
		// An empty series gets startIndex 0 instead of -1.
		series.startIndex = Math.max(0, series.size() - 1);
		GameEngine.requestRepaint();
	}

	// ---------------------------------------------------------------- modes

	public boolean isPickMode() {
		return pickMode;
	}

	/**
	 * Pick mode: the next tap on the map reports its point to the listener and ends the mode.
	 */
	public void startPick(PickListener l) {
		pickListener = l;
		// The next tapAt reports its point and ends the mode; handleKey ends the mode without
		// reporting a point.
		pickMode = true;
		GameEngine.requestRepaint();
	}

	public void endPick() {
		pickMode = false;
		pickListener = null;
		// Ending pick mode also shows the overlays again.
		overlayVisible = true;
		GameEngine.requestRepaint();
	}

	Track selectedTrack() {
		// Only Track layers count. Any other selected layer gives null, and the mode checks below
		// then return false.
		return selectedLayer instanceof Track ? (Track) selectedLayer : null;
	}

	/** A track of the user's own is selected. */
	public boolean isRouteMode() {
		Track t = selectedTrack();
		return t != null && t.editable;
	}

	/** A track records (the live track or one of the user's own). */
	public boolean isLiveMode() {
		return GameEngine.getTrackManager().isRecording();
	}

	/** A downloaded (read-only) trace is selected. */
	public boolean isTraceMode() {
		Track t = selectedTrack();
		return t != null && !t.editable;
	}

	/** The selected track walks (simulate): the bar holds the walk's controls. */
	public boolean isEditMode() {
		Track t = selectedTrack();
		return t != null && t.isWalking();
	}

	public boolean isRecording() {
		return GameEngine.getTrackManager().isRecording();
	}

	/** Asks for a track name and records into it. */
	public void startRecording() {
		GameEngine.getTrackManager().newTrack(null, true);
	}

	public void stopRecording() {
		GameEngine.getTrackManager().stopRecording();
	}

	public boolean isOverlayVisible() {
		return overlayVisible;
	}

	public void setOverlayVisible(boolean v) {
		overlayVisible = v;
		GameEngine.requestRepaint();
	}

	public boolean isShowAccuracy() {
		return showAccuracy;
	}

	public void setShowAccuracy(boolean s) {
		showAccuracy = s;
		GameEngine.requestRepaint();
	}

	// ---------------------------------------------------------------- layers

	public void addLayer(Layer l) {
		// Null and duplicate layers are ignored; a new layer goes on top.
		if (l == null || layers.contains(l))
			return;
		layers.addElement(l);
		GameEngine.requestRepaint();
	}

	public void removeLayer(Layer l) {
		layers.removeElement(l);
		// Removing the selected layer clears the selection and tells the owner view.
		if (selectedLayer == l)
			selectLayer(null);
		GameEngine.requestRepaint();
	}

	public Layer findLayer(String name) {
		if (name == null)
			return null;
		for (int i = 0; i < layers.size(); i++) {
			Layer l = layers.elementAt(i);
			// The first layer with a matching name wins; a null name finds nothing.
			if (name.equals(l.getName()))
				return l;
		}
		return null;
	}

	public boolean hasLayer(String name) {
		return findLayer(name) != null;
	}

	/** Removes the named layer and tells its owner. */
	public void closeLayer(String name) {
		Layer l = findLayer(name);
		if (l == null)
			return;
		// The layer is removed from the map first, then its owner, if any, is told by name.
		removeLayer(l);
		if (l.getOwner() != null)
			l.getOwner().closeLayer(name);
	}

	public Vector getLayersOfType(int type) {
		Vector<Layer> v = new Vector<Layer>();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.elementAt(i).getType() == type)
				v.addElement(layers.elementAt(i));
		}
		return v;
	}

	/** The layers, bottom first. */
	public Vector<Layer> getLayers() {
		return layers;
	}

	public Layer getSelectedLayer() {
		return selectedLayer;
	}

	public void selectLayer(Layer l) {
		selectedLayer = l;
		// The owning view is asked to refresh after every selection change, including a cleared
		// selection.
		if (owner != null)
			owner.requestRefresh();
		GameEngine.requestRepaint();
	}

	/** Adds a track (e.g. a downloaded one) and selects it. */
	public void addTrack(Track t) {
		addLayer(t);
		selectLayer(t);
	}

	public void addShape(Shape s) {
		addLayer(s);
		selectLayer(s);
	}

	public GpsLayer getGpsLayer() {
		return gpsLayer;
	}

	/**
	 * Lists the layers in a popup; choosing one selects it.
	 */
	public void showLegend() {
		if (owner == null || layers.size() == 0)
			return;
		ListPanel menu = new ListPanel();
		menu.setLayout(1);
		Button3 root = menu.getRootItem();
		// Layers are listed top first. Names that are null or start with a backtick, such as
		// FENCE_LAYER, are left out.
		for (int i = layers.size() - 1; i >= 0; i--) {
			final Layer l = layers.elementAt(i);
			if (l.getName() == null || l.getName().startsWith("`"))
				continue;
			// The current selection is shown checked.
			root.addItem(-1, l.getName(), new ActionListener() {
				@Override
				public void onAction(Component c) {
					selectLayer(l);
				}
			}).setChecked(l == selectedLayer);
		}
		// The popup opens at the centre of the map area.
		menu.setOrigin(centerScreenX(), centerScreenY());
		menu.show(owner);
	}

	// ---------------------------------------------------------------- overlays and marker

	public void addOverlay(MapOverlay o) {
		if (o == null || overlays.contains(o))
			return;
		// kept in ascending priority, so higher priorities paint on top
		int i = 0;
		// A new overlay goes after all overlays of equal or lower priority, so among equals the
		// newest paints last and is tapped first.
		while (i < overlays.size() && overlays.elementAt(i).priority <= o.priority)
			i++;
		overlays.insertElementAt(o, i);
		GameEngine.requestRepaint();
	}

	@Override
	public void removeOverlay(MapOverlay o) {
		overlays.removeElement(o);
		GameEngine.requestRepaint();
	}

	public MapOverlay findOverlay(long id, int type) {
		for (int i = 0; i < overlays.size(); i++) {
			MapOverlay o = overlays.elementAt(i);
			// Matched by both id and type, so different overlay types may share an id.
			if (o.id == id && o.type == type)
				return o;
		}
		return null;
	}

	public void clearSearchResults() {
		// Walks backward so that removals do not shift entries not yet visited.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.elementAt(i).type == OVERLAY_SEARCH)
				overlays.removeElementAt(i);
		}
		GameEngine.requestRepaint();
	}

	public void setMarker(GeoPoint p) {
		marker = p;
		GameEngine.requestRepaint();
	}

	/** The marked point, else the centre. */
	public GeoPoint getMarkerPoint() {
		return marker != null ? marker : getCenter();
	}

	/**
	 * Removes the marker; with all, also the shapes and the search results.
	 */
	public void clearMarks(boolean all) {
		marker = null;
		if (all) {
			// Walks backward for the same reason; removeLayer also clears the selection when a
			// removed shape was selected.
			for (int i = layers.size() - 1; i >= 0; i--) {
				Layer l = layers.elementAt(i);
				if (l instanceof Shape)
					removeLayer(l);
			}
			clearSearchResults();
		}
		GameEngine.requestRepaint();
	}

	// ---------------------------------------------------------------- input

	/** Compass rose area (top left), shown while the map is rotated. */
	Rect compassRect() {
		// A square six line spacings wide, placed two line spacings from the left edge and six
		// from the top.
		int s = GameEngine.lineSpacing * 6;
		int off = GameEngine.lineSpacing * 2;
		return new Rect(bounds.x + off, bounds.y + off + GameEngine.lineSpacing * 4, s, s);
	}

	public boolean hitButtons(int x, int y) {
		// The compass can be hit only while it is drawn, which means controls are shown and the
		// map is rotated.
		return showControls && rotation != 0 && compassRect().contains(x, y);
	}

	public void press(int x, int y) {
		pressX = lastX = x;
		pressY = lastY = y;
		dragging = false;
		draggingMarker = false;
		if (marker != null) {
			// the pin: its tip at the point, its head two pin radii above
			Point m = toScreen(marker);
			int r = GameEngine.lineSpacing * 2;
			// With r as the pin radius, the box spans 1.5 r on either side and runs from 3.5 r
			// above the tip to 0.5 r below it. It covers the head drawn by paintMarker with a
			// half-radius margin.
			draggingMarker = Math.abs(m.x - x) <= r * 3 / 2 && y >= m.y - r * 7 / 2 && y <= m.y + r / 2;
		}
	}

	public void drag(int x, int y) {
		// Moves under one line spacing, measured as |dx| + |dy| from the press, still count as a
		// tap. Once that is passed, dragging stays on for the rest of the gesture.
		if (!dragging && Math.abs(x - pressX) + Math.abs(y - pressY) < GameEngine.lineSpacing)
			return;
		dragging = true;
		if (draggingMarker) {
			marker = fromScreen(x, y);
		} else {
			following = false;
			// The map pans by the reverse of the pointer's step, so the point under the finger
			// moves with it.
			panBy(lastX - x, lastY - y);
		}
		lastX = x;
		lastY = y;
		GameEngine.requestRepaint();
	}

	public void dragEnd(int x, int y) {
		// The marker is set at the end position; a press that never dragged leaves the marker
		// where it was.
		if (dragging && draggingMarker)
			setMarker(fromScreen(x, y));
		dragging = false;
		draggingMarker = false;
	}

	/** A drop on the map places the marker there. */
	public boolean handleDrop(int x, int y) {
		// Drops outside the map bounds are refused with false.
		if (!bounds.contains(x, y))
			return false;
		setMarker(fromScreen(x, y));
		dragging = false;
		draggingMarker = false;
		return true;
	}

	public void pointerMove(int x, int y) {
	}

	/**
	 * A tap: the compass resets the rotation, pick mode reports the point, otherwise an overlay
	 * or layer under the point is selected. False when nothing took the tap.
	 */
	public boolean tapAt(int x, int y) {
		if (hitButtons(x, y)) {
			resetRotation();
			return true;
		}
		if (pickMode) {
			GeoPoint p = fromScreen(x, y);
			// The listener is read before endPick clears it. The marker is set first, so the
			// listener finds it already in place.
			PickListener l = pickListener;
			setMarker(p);
			endPick();
			if (l != null)
				l.onPick(p);
			return true;
		}
		// With overlays hidden, taps select neither overlays nor layers.
		if (!overlayVisible)
			return false;
		// The top overlay is tested first, the reverse of paint order, so the one drawn on top
		// takes the tap.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			MapOverlay o = overlays.elementAt(i);
			if (o.contains(this, x, y)) {
				o.onTap();
				return true;
			}
		}
		// Layers are then tested from the top; hidden layers never take a tap.
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer l = layers.elementAt(i);
			if (l.visible && l.hitTest(this, x, y)) {
				selectLayer(l);
				return true;
			}
		}
		return false;
	}

	/** CLEAR removes the marker, or in pick mode leaves it. */
	public void handleKey(int key) {
		if (pickMode) {
			endPick();
			return;
		}
		// Outside pick mode only the marker is removed; shapes and search results stay.
		clearMarks(false);
	}

	// ---------------------------------------------------------------- painting

	/**
	 * Paints the background graticule, the layers, the overlays, the marker and the controls.
	 * full=false leaves out the layers and overlays.
	 */
	public void paint(Graphics g, boolean full) {
		// Nothing is drawn until the map has a size.
		if (bounds.width <= 0 || bounds.height <= 0)
			return;
		paintBackground(g);
		if (full) {
			if (overlayVisible) {
				for (int i = 0; i < layers.size(); i++) {
					Layer l = layers.elementAt(i);
					if (l.visible) {
						try {
							// A failing layer is logged and skipped, so the remaining layers still
							// paint.
							l.paint(g, this);
						} catch (Exception e) {
							GameEngine.logError(e);
						}
					}
				}
				for (int i = 0; i < overlays.size(); i++)
					overlays.elementAt(i).paint(g, this);
			}
			// The GPS layer paints whenever full is set, even while overlays are hidden.
			gpsLayer.paint(g, this);
		}
		paintMarker(g);
		if (pickMode)
			paintCrosshair(g);
		if (showControls) {
			if (showScale)
				paintScale(g);
			if (rotation != 0)
				paintCompass(g);
		}
	}

	boolean isDark() {
		return GameEngine.display != null && GameEngine.display.isDark();
	}

	/**
	 * A plain background with meridians and parallels, spaced for the zoom.
	 */
	void paintBackground(Graphics g) {
		boolean dark = isDark();
		g.setColor(dark ? 0x202428 : 0xEEEAE2);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// All four corners are projected, because under rotation any corner can hold the extreme
		// latitude or longitude.
		GeoPoint a = fromScreen(bounds.x, bounds.y);
		GeoPoint b = fromScreen(bounds.x + bounds.width, bounds.y + bounds.height);
		GeoPoint c = fromScreen(bounds.x + bounds.width, bounds.y);
		GeoPoint d = fromScreen(bounds.x, bounds.y + bounds.height);
		double minLat = Math.min(Math.min(latOf(a), latOf(b)), Math.min(latOf(c), latOf(d)));
		double maxLat = Math.max(Math.max(latOf(a), latOf(b)), Math.max(latOf(c), latOf(d)));
		double minLon = Math.min(Math.min(lonOf(a), lonOf(b)), Math.min(lonOf(c), lonOf(d)));
		double maxLon = Math.max(Math.max(lonOf(a), lonOf(b)), Math.max(lonOf(c), lonOf(d)));
		double step = gridStep(maxLon - minLon);
		g.setColor(dark ? 0x384048 : 0xD2CCBE);
		// Lines start at the multiple of step at or below the minimum, so they stay on round
		// values while the map pans.
		for (double lon = Math.floor(minLon / step) * step; lon <= maxLon; lon += step) {
			Point p1 = toScreen(minLat, lon);
			Point p2 = toScreen(maxLat, lon);
			g.drawLine(p1.x, p1.y, p2.x, p2.y);
		}
		for (double lat = Math.floor(minLat / step) * step; lat <= maxLat; lat += step) {
			Point p1 = toScreen(lat, minLon);
			Point p2 = toScreen(lat, maxLon);
			g.drawLine(p1.x, p1.y, p2.x, p2.y);
		}
	}

	/** A round grid spacing giving about four to ten lines across the span. */
	static double gridStep(double span) {
		double[] steps = { 30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002,
				0.0001 };
		for (int i = 0; i < steps.length; i++) {
			// Returns the largest step giving at least four intervals. E.g. a span of 3 degrees
			// tries 30, 10, 5, 2 and 1, then stops at 0.5, giving 6. Spans too small for 0.0001
			// still get 0.0001.
			if (span / steps[i] >= 4)
				return steps[i];
		}
		return steps[steps.length - 1];
	}

	void paintMarker(Graphics g) {
		if (marker == null)
			return;
		Point p = toScreen(marker);
		int r = GameEngine.lineSpacing * 2;
		g.setColor(0xE03020);
		// The tip lies at the point. The head is a circle of radius r centred 2 r above the tip,
		// with a white dot of radius r/2 inside.
		g.fillTriangle(p.x, p.y, p.x - r / 2, p.y - r * 2, p.x + r / 2, p.y - r * 2);
		g.fillArc(p.x - r, p.y - r * 3, r * 2, r * 2, 0, 360);
		g.setColor(0xFFFFFF);
		g.fillArc(p.x - r / 2, p.y - r * 5 / 2, r, r, 0, 360);
	}

	void paintCrosshair(Graphics g) {
		int cx = centerScreenX(), cy = centerScreenY();
		int r = GameEngine.lineSpacing * 3;
		g.setColor(0xE03020);
		g.drawLine(cx - r, cy, cx + r, cy);
		g.drawLine(cx, cy - r, cx, cy + r);
	}

	/**
	 * A scale bar of a round length, bottom left of the map area.
	 */
	void paintScale(Graphics g) {
		double mpp = metersPerPixel();
		int maxPx = bounds.width / 4;
		if (maxPx <= 0 || mpp <= 0)
			return;
		// The bar is at most a quarter of the map width; len is the largest 1, 2 or 5 times a
		// power of ten that fits. E.g. maxM 3700 gives 1000, then 2000, labelled 2km.
		double maxM = mpp * maxPx;
		double len = Math.pow(10, Math.floor(Math.log10(maxM)));
		if (len * 5 <= maxM)
			len *= 5;
		else if (len * 2 <= maxM)
			len *= 2;
		int px = (int) (len / mpp);
		int x = bounds.x + GameEngine.lineSpacing * 2;
		// viewHeight keeps the bar above the bottom panels.
		int y = bounds.y + (viewHeight > 0 ? viewHeight : bounds.height) - GameEngine.lineSpacing * 2;
		int t = GameEngine.lineSpacing;
		g.setColor(isDark() ? 0xFFFFFF : 0x000000);
		g.drawLine(x, y, x + px, y);
		g.drawLine(x, y - t, x, y);
		g.drawLine(x + px, y - t, x + px, y);
		// Lengths of 1000 m or more are labelled in whole kilometres.
		String text = len >= 1000 ? ((int) (len / 1000)) + "km" : ((int) len) + "m";
		g.drawString(text, x + px / 2, y - t, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/** Compass rose pointing north while the map is rotated. */
	void paintCompass(Graphics g) {
		Rect r = compassRect();
		int cx = r.x + r.width / 2, cy = r.y + r.height / 2, rad = r.width / 2;
		g.setColor(0xFFFFFF);
		g.fillArc(r.x, r.y, r.width, r.height, 0, 360);
		double a = Math.toRadians(-rotation);
		// The needle turns by -rotation so it points north on the turned map. Its half-width wx,
		// wy is perpendicular to the needle, at a quarter of the radius.
		int nx = cx + (int) (Math.sin(a) * rad * 0.8), ny = cy - (int) (Math.cos(a) * rad * 0.8);
		int sx = cx - (int) (Math.sin(a) * rad * 0.8), sy = cy + (int) (Math.cos(a) * rad * 0.8);
		int wx = (int) (Math.cos(a) * rad * 0.25), wy = (int) (Math.sin(a) * rad * 0.25);
		g.setColor(0xE03020);
		g.fillTriangle(nx, ny, cx - wx, cy - wy, cx + wx, cy + wy);
		g.setColor(0x404040);
		g.fillTriangle(sx, sy, cx - wx, cy - wy, cx + wx, cy + wy);
	}
}
