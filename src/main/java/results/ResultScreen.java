/*
 * Builds a read-only data model of server items around a track. The constructor computes the
 * bounding box of every point in the track's segments and series, then sends one query with this
 * object as listener. onResponse fills the four lists from the JSON and then runs every registered
 * listener once, so views must register before the answer arrives to hear about it.
 */
package results;

import java.util.Vector;

import app.map.Series;

import c8.DataModel;

import e8.Area;
import e8.Grid;
import e8.Item;
import e8.ListItem;
import e8.Track;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import net.JsonObject;
import net.Response;
import net.ResponseListener;

import util.Format;
import util.ServerApi;
import util.TrackPoint;

/**
 * What the server holds along a track: the areas, tracks, lists and grids inside the track's
 * bounding box. The data arrives after the lists are built, so each view registers with
 * addListener and loads again when it comes. The results are the server's, so they cannot be
 * edited here; opening one shows it on the map.
 */
public class ResultScreen implements DataModel, ResponseListener {
	Vector<Area> areas = new Vector<Area>();
	Vector<Grid> grids = new Vector<Grid>();
	Vector<ListItem> lists = new Vector<ListItem>();
	/**
	 * These are the server's tracks (e8.Track), served through getTimes; they are not the
	 * track.Track being searched.
	 */
	Vector<Track> times = new Vector<Track>();
	Vector<Runnable> listeners = new Vector<Runnable>();

	public ResultScreen(track.Track track) {
		// Bounding box of every point, in 1e-5 degrees.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		// Segments plus the series, with the series added only when it is not one of the segments
		// already, so no point is counted twice.
		Vector<Series> all = new Vector<Series>(track.segments);
		if (track.series != null && !all.contains(track.series))
			all.addElement(track.series);
		for (int s = 0; s < all.size(); s++) {
			Series series = all.elementAt(s);
			for (int i = 0; i < series.size(); i++) {
				TrackPoint p = series.get(i);
				minX = Math.min(minX, p.longitude);
				maxX = Math.max(maxX, p.longitude);
				minY = Math.min(minY, p.latitude);
				maxY = Math.max(maxY, p.latitude);
			}
		}
		// Still having min greater than max means no point was seen. The box then collapses to the
		// map centre, with width and height 0.
		if (minX > maxX) {
			// A track without points searches at the map centre.
			GeoPoint c = GameEngine.getMap().getCenter().clone();
			// The centre is converted to geographic units so it matches the point coordinates of
			// the box.
			c.setZoom(GeoPoint.GEOGRAPHIC);
			minX = maxX = c.x;
			minY = maxY = c.y;
		}
		GameEngine.showMessage(GameEngine.getString(1540));
		// The query takes the box as origin plus size. For example, longitudes 100 to 250 give x
		// 100 and width 150.
		ServerApi.queryTrack(0, track.getName(), minX, minY, maxX - minX, maxY - minY, this);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/** Shows the item on the map and goes there. */
	@Override
	public void openItem(Item item) {
		// The item is made visible and following is turned off before moving; otherwise the map
		// could jump back to the own position.
		item.setVisible(true);
		GameEngine.getMap().setFollowing(false);
		GameEngine.getMap().moveTo(item.getLocation());
		GameEngine.bindMenu();
	}

	@Override
	public Iterable<Area> getAreas() {
		return areas;
	}

	@Override
	public Iterable<Grid> getGrids() {
		return grids;
	}

	@Override
	public Iterable<ListItem> getLists() {
		return lists;
	}

	@Override
	public Iterable<Track> getTimes() {
		return times;
	}

	@Override
	public void addListener(Runnable onChange) {
		listeners.addElement(onChange);
	}

	static GeoPoint point(JsonObject o) {
		return new GeoPoint(o.getInt("x"), o.getInt("y"), GeoPoint.GEOGRAPHIC);
	}

	/**
	 * On a transport failure or a negative status only a toast is shown, and the listeners are not
	 * run.
	 */
	@Override
	public void onResponse(Response response) {
		GameEngine.showMessage(null);
		if (!response.success) {
			Format.showToast(GameEngine.audioHost.getErrorText());
			return;
		}
		JsonObject json = response.getData();
		if (json.getInt("status") < 0) {
			Format.showToast(json.getString("message"));
			return;
		}
		// A bad entry stops parsing, but items added before it remain; the error is reported and
		// the listeners still run.
		try {
			JsonObject a = json.get("areas");
			for (int i = 0; a != null && i < a.size(); i++) {
				JsonObject o = a.get(i);
				areas.addElement(new Area(o.getInt("id"), o.getString("name"), o.getInt("order"), point(o)));
			}
			JsonObject g = json.get("grids");
			for (int i = 0; g != null && i < g.size(); i++) {
				JsonObject o = g.get(i);
				grids.addElement(new Grid(o.getInt("id"), o.getString("name"), o.getInt("order"), point(o)));
			}
			JsonObject l = json.get("lists");
			for (int i = 0; l != null && i < l.size(); i++) {
				JsonObject o = l.get(i);
				lists.addElement(new ListItem(o.getInt("id"), o.getString("title"), o.getString("fallbackTitle"),
						o.getInt("order"), point(o)));
			}
			JsonObject t = json.get("tracks");
			for (int i = 0; t != null && i < t.size(); i++) {
				JsonObject o = t.get(i);
				times.addElement(new Track(o.getInt("id"), o.getString("name"), o.getInt("order"),
						o.get("start").asLong(), o.get("size").asLong(), point(o)));
			}
		} catch (Exception e) {
			GameEngine.reportError(-1202, e);
		}
		// Listeners run after all four lists are filled, so each view reloads once with
		// everything.
		for (int i = 0; i < listeners.size(); i++)
			listeners.elementAt(i).run();
	}
}
