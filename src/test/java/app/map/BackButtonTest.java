/*
 * Walks the map's back action through its fallbacks, one at a time. With a form shown, the back
 * button appears and returns to that form. With an active screen set, back keeps that screen on
 * top. Once the forms are closed and GPS is connected but not following, back turns following on.
 * With following already on, back opens the root panel as the map view's last child.
 */
package app.map;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.FormPanel;
import game.engine.GameEngine;
import testutil.TestApp;
import ui.widget.RootView;

/** The map's back button: active screen, then the view below, then follow, then the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackButtonTest {

	@Test
	public void backTakesItsStepsInOrder() {
		TestApp.start();
		MapView view = GameEngine.mapView;
		RootView root = GameEngine.getInstance().getActionHandler().getView();
		assertFalse(view.backButton.isVisible());
		FormPanel first = new FormPanel("first"), second = new FormPanel("second");
		GameEngine.show(first);
		// Each show is followed by bindMenu before the back button is checked or pressed.
		GameEngine.bindMenu();
		assertTrue(view.backButton.isVisible());
		MapViewTest.tap(view.backButton);
		assertSame(first, root.getTopView());

		GameEngine.show(second);
		GameEngine.bindMenu();
		// Making first the active screen while second is on top: back must bring first up, not
		// just pop second.
		view.setActiveScreen(first);
		MapViewTest.key(KeyEvent.KEYCODE_BACK);
		assertSame(first, root.getTopView());
		first.close();
		second.close();
		assertSame(view, root.getTopView());

		GameEngine.getGpsManager().connect();
		// Following is stopped on purpose, so the next back restores it instead of opening the
		// menu.
		GameEngine.getMap().stopFollowing();
		MapViewTest.key(KeyEvent.KEYCODE_BACK);
		assertTrue(GameEngine.getMap().isFollowing());
		MapViewTest.key(KeyEvent.KEYCODE_BACK);
		assertSame(view.getRootPanel(), view.children.lastElement());
	}
}
