/*
 * Carries the result of one offline search; GECE in the same package fills the hit list, and
 * callers read it through size and get.
 */
package offline;

import java.util.Vector;

/**
 * The places one GECE search found, in index order.
 */
public class SearchHits {
	/**
	 * One found place; x and y are in the map units of the zoom the search ran at.
	 */
	public static class Hit {
		int id;
		String name;
		int x;
		int y;

		Hit(int id, String name, int x, int y) {
			this.id = id;
			this.name = name;
			this.x = x;
			this.y = y;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}
	}

	/**
	 * Package-private so GECE can append directly; get throws for an index outside 0..size()-1.
	 */
	Vector<Hit> hits = new Vector<Hit>();

	public int size() {
		return hits.size();
	}

	public Hit get(int index) {
		return hits.elementAt(index);
	}
}
