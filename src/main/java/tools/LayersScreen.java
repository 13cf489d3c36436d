/*
 * A dialog listing the map's layers, last in the layer vector first, skipping unnamed layers and
 * those whose name starts with a backquote. Selecting a row flips its layer's visibility and
 * relabels the row. The secondary button closes the selected layer on the map and rebuilds the
 * list.
 */
package tools;

import java.util.Vector;

import app.flight.DialogBox;
import app.map.MapConfig;
import game.engine.GameEngine;
import layers.Layer;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.TreeNode;

/**
 * The legend of the layers on the map, top first, each marked when hidden. Choosing one shows or
 * hides it; the close button takes the highlighted one off the map.
 */
public class LayersScreen extends DialogBox {
	final Button3 closeLayerButton = new Button3(GameEngine.getText(12));

	public LayersScreen() {
		super(GameEngine.getText(1572));
		autoClose = false;
		setSecondaryButton(closeLayerButton);
	}

	static String caption(Layer l) {
		// A hidden layer gets text 20 in brackets after its name.
		return l.visible ? l.getName() : l.getName() + " (" + GameEngine.getText(20) + ")";
	}

	/** Refills the rows each time the screen is shown. */
	@Override
	public void onStop() {
		clearItems();
		MapConfig map = GameEngine.getMap();
		if (map == null)
			return;
		Vector<Layer> layers = map.getLayers();
		// The loop runs backwards, so the last layer in the vector, the top one, is the first row.
		for (int i = layers.size() - 1; i >= 0; i--) {
			Layer l = layers.elementAt(i);
			// names in backquotes are the map's own layers
			if (l.getName() == null || l.getName().startsWith("`"))
				continue;
			addItem(caption(l), l);
		}
	}

	@Override
	public void onItemSelected(int index, int code) {
		// The index is checked against the row count; an out-of-range index skips the toggle but
		// still reaches the base handler.
		TreeNode n = index >= 0 && index < getItemCount() ? getItem(index) : null;
		if (n != null) {
			// Each row's data is the Layer object itself, set by addItem in onStop.
			Layer l = (Layer) n.data;
			l.visible = !l.visible;
			n.setCaption(caption(l));
			GameEngine.requestRepaint();
		}
		super.onItemSelected(index, code);
	}

	@Override
	public void onButtonClick(Component c) {
		if (c == closeLayerButton) {
			TreeNode n = getSelectedItem();
			MapConfig map = GameEngine.getMap();
			if (n != null && map != null) {
				map.closeLayer(((Layer) n.data).getName());
				// onStop is called again to rebuild the rows without the closed layer.
				onStop();
			}
			return;
		}
		super.onButtonClick(c);
	}
}
