/*
 * Converts the pressed screen point to a map position once, marks it, and builds a one-level list
 * of actions that all capture that same position. Some items are always offered. Others depend on
 * the selected layer, on whether the engine has started and on the GPS manager. Each listener
 * either moves the map, copies text, or hands an action code and an argument to the map view. The
 * menu is placed at the pressed screen point and shown over the view.
 */
package app.map;

import app.devices.ClipboardHelper;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import layers.Layer;
import measure.MeasureLine;
import track.Track;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import util.Point;

/**
 * The popup for a point of the map: the point is marked and the actions that apply to it are
 * offered; each runs through MapView.handleAction.
 */
public class MapPointMenu {

	public MapPointMenu() {
	}

	public void showAt(final int x, final int y) {
		final MapView view = GameEngine.mapView;
		final MapConfig map = GameEngine.getMap();
		// Without a view or a map nothing is shown and no marker is set, since both are needed to
		// convert the point and host the menu.
		if (view == null || map == null)
			return;
		// The position is computed once here, so every action refers to the pressed place even if
		// the map moves while the menu is open.
		final GeoPoint point = map.fromScreen(x, y);
		map.setMarker(point);
		ListPanel menu = new ListPanel();
		menu.setLayout(1);
		Button3 root = menu.getRootItem();
		root.addItem(-1, GameEngine.getText(1532), new ActionListener() {
			@Override
			public void onAction(Component c) {
				// Following is stopped before the move, so the map does not stay tied to the
				// followed position.
				map.stopFollowing();
				map.moveTo(point);
			}
		});
		root.addItem(-1, GameEngine.getText(2402), new ActionListener() {
			@Override
			public void onAction(Component c) {
				// Longitude comes first, with five decimals. Locale.US keeps the decimal mark a
				// dot, so the comma is the only separator, as in "13.40495,52.52001".
				ClipboardHelper.copyToClipboard(String.format(java.util.Locale.US, "%.5f,%.5f", MapConfig.lonOf(point), MapConfig.latOf(point)));
			}
		});
		root.addItem(-1, GameEngine.getText(1526), new ActionListener() {
			@Override
			public void onAction(Component c) {
				view.handleAction(view.ACTION_SAVE_WAYPOINT, point);
			}
		});
		// Track actions are offered only when the selected layer is a Track. Adding a waypoint
		// also needs editing to be on.
		Layer layer = map.getSelectedLayer();
		if (layer instanceof Track) {
			Track track = (Track) layer;
			if (track.isEditing()) {
				root.addItem(-1, GameEngine.getText(1531), new ActionListener() {
					@Override
					public void onAction(Component c) {
						view.handleAction(view.ACTION_ADD_WAYPOINT, point);
					}
				});
			}
			// Exactly one of these two items is offered. With a MeasureLine the action is sent
			// without a point.
			if (track.getMeasure() instanceof MeasureLine) {
				root.addItem(-1, GameEngine.getText(1530), new ActionListener() {
					@Override
					public void onAction(Component c) {
						view.handleAction(view.ACTION_MEASURE_POINT, null);
					}
				});
			} else {
				root.addItem(-1, GameEngine.getText(1529), new ActionListener() {
					@Override
					public void onAction(Component c) {
						view.handleAction(33, point);
					}
				});
			}
		}
		root.addItem(-1, GameEngine.getText(1527), new ActionListener() {
			@Override
			public void onAction(Component c) {
				view.handleAction(9, point);
			}
		});
		if (GameEngine.isStarted()) {
			root.addItem(-1, GameEngine.getText(1528), new ActionListener() {
				@Override
				public void onAction(Component c) {
					// Unlike the other actions, this one gets the screen coordinates rather than
					// the map position.
					view.handleAction(view.ACTION_DOWNLOAD_TRACKS, new Point(x, y));
				}
			});
		}
		// This item appears only while the GPS manager is not open.
		if (!GameEngine.getGpsManager().isOpen()) {
			root.addItem(-1, GameEngine.getText(1259), new ActionListener() {
				@Override
				public void onAction(Component c) {
					view.handleAction(8, null);
				}
			});
		}
		menu.setOrigin(x, y);
		menu.setAnchor(0);
		menu.show(view);
	}
}
