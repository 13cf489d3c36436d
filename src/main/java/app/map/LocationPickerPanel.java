/*
 * Shows a hint and one button. Pressing the button puts the map into pick mode with this panel as
 * listener, closes the panel's screen and raises the map view. When the map reports the tapped
 * point, a point menu opens at its screen position.
 */
package app.map;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.InfoField;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import ui.widget.Component;

/**
 * Pick a point on the map: the panel closes and the map waits for a tap; the chosen point is
 * marked and its menu opens.
 */
public class LocationPickerPanel extends FormPanel implements MapConfig.PickListener {
	final MapView view;
	final CheckField pickButton = new CheckField(GameEngine.getText(700), true);

	public LocationPickerPanel(MapView view) {
		super(GameEngine.getText(700));
		this.view = view;
		append(new InfoField(null, GameEngine.getText(1536), 0, 0));
		append(pickButton);
	}

	@Override
	public void onItemClick(Component c) {
		if (c != pickButton)
			return;
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		// Following is stopped so the map does not move while the user chooses a point.
		map.stopFollowing();
		map.startPick(this);
		CoordinatePanel.closeScreen(this);
		// The map view is brought to the front so the next tap reaches the map.
		if (view != null && view.getRoot() != null)
			view.getRoot().bringToFront(view);
	}

	@Override
	public void onPick(GeoPoint point) {
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		// The map sets the marker before calling onPick; the menu opens at the point's current
		// screen position.
		util.Point p = map.toScreen(point);
		new MapPointMenu().showAt(p.x, p.y);
	}
}
