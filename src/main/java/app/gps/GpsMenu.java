/*
 * Builds a one-column popup anchored at the given point on the map view with two actions. The
 * first starts GPS tracking and turns on map following. The second opens the device settings
 * screen once Bluetooth is enabled.
 */
package app.gps;

import app.devices.BluetoothScreen;
import app.devices.DeviceSettingsScreen;
import game.engine.GameEngine;
import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;

/**
 * The GPS button's popup while GPS is closed: open GPS (and follow the position), or manage the
 * Bluetooth receivers.
 */
public class GpsMenu {
	public static void show(int x, int y, int anchor) {
		// Without a map view there is nothing to show the menu on, so nothing happens.
		if (GameEngine.mapView == null)
			return;
		ListPanel menu = new ListPanel();
		menu.setLayout(1);
		Button3 root = menu.getRootItem();
		root.addItem(-1, GameEngine.getText(1259), new ActionListener() {
			@Override
			public void onAction(Component c) {
				GameEngine.getGpsManager().startTracking();
				// Following is turned on only when a map exists; tracking starts either way.
				if (GameEngine.getMap() != null)
					GameEngine.getMap().setFollowing(true);
			}
		});
		root.addItem(-1, GameEngine.getString(143), new ActionListener() {
			@Override
			public void onAction(Component c) {
				// When this returns true the settings screen opens at once; otherwise opening is
				// left to the runnable passed in.
				if (BluetoothScreen.ensureBluetoothEnabled(new Runnable() {
					@Override
					public void run() {
						GameEngine.bindDisplay(new DeviceSettingsScreen());
					}
				}))
					GameEngine.bindDisplay(new DeviceSettingsScreen());
			}
		});
		// The origin and anchor position the popup relative to the point given by the caller.
		menu.setOrigin(x, y);
		menu.setAnchor(anchor);
		menu.show(GameEngine.mapView);
	}
}
