package tools;

import java.util.Vector;

import app.flight.DialogBox;
import app.map.MapConfig;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import track.Track;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;
import util.TrackPoint;

/**
 * The layers on the map, top first. Choosing one selects it and fits the map to it; the close
 * button takes the highlighted one off the map.
 */
public class LayersScreen extends DialogBox {
	final Button3 closeLayerButton = new Button3(GameEngine.getText(12));

	public LayersScreen() {
		super(GameEngine.getText(1572));
		setSecondaryButton(closeLayerButton);
	}

	/** Refills the rows each time the screen is shown. */
	@Override
	public void onStop() {
		clearItems();
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		Vector<Layer> layers = map.getLayers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer l = layers.elementAt(i);
			// names in backquotes are the map's own layers
			if (l.getName() == null || l.getName().startsWith("`"))
				continue;
			addItem(l.getName(), l);
		}
	}

	Layer layerAt(int index) {
		if (index < 0 || index >= getItemCount())
			return null;
		TreeNode n = getItem(index);
		return n != null ? (Layer) n.data : null;
	}

	@Override
	public void onItemSelected(int index, int code) {
		Layer l = layerAt(index);
		MapConfig map = GameEngine.getMap();
		if (l != null && map != null) {
			map.selectLayer(l);
			if (l instanceof Track)
				map.showPoints(points((Track) l));
		}
		super.onItemSelected(index, code);
	}

	static GeoPoint[] points(Track t) {
		if (t.series == null)
			return new GeoPoint[0];
		GeoPoint[] pts = new GeoPoint[t.series.size()];
		for (int i = 0; i < pts.length; i++) {
			TrackPoint p = t.series.get(i);
			pts[i] = new GeoPoint(p.longitude, p.latitude, GeoPoint.GEOGRAPHIC);
		}
		return pts;
	}

	@Override
	public void onButtonClick(Component c) {
		if (c == closeLayerButton) {
			TreeNode n = getSelectedItem();
			MapConfig map = GameEngine.getMap();
			if (n != null && map != null) {
				map.closeLayer(((Layer) n.data).getName());
				onStop();
			}
			return;
		}
		super.onButtonClick(c);
	}
}
