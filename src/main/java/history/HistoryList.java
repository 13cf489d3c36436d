/*
 * Keeps a capped, most-recent-first history of chosen places in one preference string and lists it
 * as search results. add rewrites the whole string on every choice. search re-reads and parses the
 * string, filters it, sorts by distance when needed and truncates, then refills the inherited
 * list. refreshItems compares the stored string with the one last listed, so an add made elsewhere
 * appears without a new query.
 */
package history;

import java.util.Objects;
import java.util.Vector;

import app.search.SearchResultList;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import places.Place;

import util.PrefUtils;

/**
 * The places chosen from search results, newest first, kept as Place records (one a line) in the
 * setting "SHIS". The list shows the recent ones, the ones nearest the map centre, or all, and
 * search keeps those whose name contains the text.
 */
public class HistoryList extends SearchResultList {
	static final String KEY = "SHIS";
	static final int MAX_ENTRIES = 100;
	static final int SHOWN = 20;

	static final int RECENT = 0;
	static final int NEARBY = 1;
	static final int ALL = 2;

	/**
	 * The showAll, showNearby and showRecent methods only set this field; the list changes at the
	 * next search.
	 */
	int view = RECENT;
	/** The last search's text and the stored history it listed. */
	String text = null;
	String listed = null;

	HistoryList() {
		super(null);
	}

	public static HistoryList create() {
		return new HistoryList();
	}

	/**
	 * Puts a chosen place at the head of the history; an earlier entry for it is dropped.
	 */
	public static void add(Place place) {
		Vector<Place> all = read();
		// Scans backward so that removing an element does not skip the one after it; a match needs
		// both the same id and the same name.
		for (int i = all.size() - 1; i >= 0; i--) {
			Place p = all.elementAt(i);
			if (p.id == place.id && p.name.equals(place.name))
				all.removeElementAt(i);
		}
		all.insertElementAt(place, 0);
		// Example: with 100 entries stored, adding a new place makes 101 and the oldest one is cut
		// off.
		if (all.size() > MAX_ENTRIES)
			all.setSize(MAX_ENTRIES);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < all.size(); i++) {
			if (i > 0)
				sb.append('\n');
			sb.append(all.elementAt(i).format());
		}
		PrefUtils.putString(KEY, sb.toString());
	}

	static Vector<Place> read() {
		Vector<Place> all = new Vector<Place>();
		String text = PrefUtils.getString(KEY);
		if (text == null || text.length() == 0)
			return all;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			try {
				// A line that fails to parse is logged and skipped, so one bad record loses only
				// itself.
				all.addElement(Place.parse(0, lines[i]));
			} catch (Exception e) {
				GameEngine.logError(e);
			}
		}
		return all;
	}

	public void showAll() {
		view = ALL;
	}

	public void showNearby() {
		view = NEARBY;
	}

	public void showRecent() {
		view = RECENT;
	}

	/**
	 * Lists the entries of the current view whose name contains text (all of them when it is
	 * empty).
	 */
	public void search(String text) {
		this.text = text;
		// This snapshot of the stored string is what refreshItems later compares against.
		listed = PrefUtils.getString(KEY);
		// Matching is case-insensitive on the trimmed text, and a null text is treated like an
		// empty one, which every name contains.
		String t = text == null ? "" : text.trim().toLowerCase();
		Vector<Place> all = read();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.elementAt(i).name.toLowerCase().indexOf(t) < 0)
				all.removeElementAt(i);
		}
		if (view == NEARBY)
			sortByDistance(all, GameEngine.getMap().getCenter());
		// Filtering and sorting come before the cut, so the 20 kept are the newest or nearest of
		// the matches.
		if (view != ALL && all.size() > SHOWN)
			all.setSize(SHOWN);

		clearItems();
		for (int i = 0; i < all.size(); i++)
			addResult(all.elementAt(i));
		setStatusText(all.size() == 0 ? GameEngine.getString(747) : null);
	}

	/** While shown, a place chosen meanwhile is listed by running the last search again. */
	@Override
	public void refreshItems() {
		// Nothing is relisted before the first search, or while the stored history is unchanged.
		if (text != null && !Objects.equals(PrefUtils.getString(KEY), listed))
			search(text);
		super.refreshItems();
	}

	/**
	 * Nearest first.
	 */
	static void sortByDistance(Vector<Place> list, GeoPoint center) {
		// Distances are computed once and then moved in step with their places.
		double[] d = new double[list.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = GeoPoint.distance(center, list.elementAt(i).location);
		// Insertion sort keeps equal distances in history order.
		for (int i = 1; i < d.length; i++) {
			double key = d[i];
			Place kp = list.elementAt(i);
			int j = i - 1;
			// The strict comparison never moves an element past an equal one; for example,
			// distances 5, 2, 5 become 2, 5, 5, with the first 5 still ahead.
			while (j >= 0 && d[j] > key) {
				d[j + 1] = d[j];
				list.setElementAt(list.elementAt(j), j + 1);
				j--;
			}
			d[j + 1] = key;
			list.setElementAt(kp, j + 1);
		}
	}
}
