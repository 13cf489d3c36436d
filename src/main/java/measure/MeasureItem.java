/*
 * Base of measured items, holding only the editing flag that callers toggle.
 */
package measure;

/**
 * Something measured on a track (a line of points whose length is shown).
 */
public abstract class MeasureItem {
	protected boolean editing = false;

	/** While editing, taps on the map add points to it. */
	public void setEditing(boolean e) {
		editing = e;
	}

	public boolean isEditing() {
		return editing;
	}
}
