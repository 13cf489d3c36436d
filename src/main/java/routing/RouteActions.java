/*
 * Adds a navigate entry to a menu. On action it fetches the GuidanceController from the display
 * helper, sets its destination and rebinds the menu.
 */
package routing;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import guidance.GuidanceController;

import ui.widget.ActionListener;
import ui.widget.Button3;
import ui.widget.Component;

/**
 * Route commands for a menu: "navigate" starts guidance to the point the provider gives at the
 * moment the command runs, and goes back to the map.
 */
public class RouteActions {
	/** Gives the point a route command goes to. */
	public interface PointProvider {
		GeoPoint getPoint();
	}

	public static void install(Button3 menu, final PointProvider provider) {
		menu.addMenuItem(-1, GameEngine.getString(606), new ActionListener() {
			@Override
			public void onAction(Component source) {
				GuidanceController guidance = (GuidanceController) GameEngine.getDisplayHelper().get(GuidanceController.class);
				// The provider is asked when the item is chosen, not when it is installed, so the
				// point is current.
				guidance.setDestination(provider.getPoint());
				GameEngine.bindMenu();
			}
		});
	}
}
