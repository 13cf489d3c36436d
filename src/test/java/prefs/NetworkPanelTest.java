/*
 * Opens the settings screen and goes to the network page through its first CheckField item. It
 * saves server, port and proxy values with the save button and checks what the engine then
 * reports. Then it switches to the diagnostics tab and connects the GPS manager, so the receiver
 * state is shown.
 */
package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.flight.CheckField;
import app.flight.InfoField;
import app.flight.ModalPanel;
import client.GameScreenImpl;
import game.engine.GameEngine;
import testutil.TestApp;
import tools.SettingsScreen;

/** The settings screen's network page (servers, proxy) and its diagnostics tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetworkPanelTest {
	@Test
	public void networkPageStoresTheServersAndProxyAndDiagnosticsShowTheReceiver() throws Exception {
		TestApp.start();
		GameEngine.show(new SettingsScreen());
		SettingsScreen settings = (SettingsScreen) GameEngine.getCurrentScreen();
		settings.onItemClick(settings.children.stream().filter(c -> c instanceof CheckField).findFirst().get());
		ModalPanel tabs = (ModalPanel) GameEngine.getCurrentScreen();
		NetworkPanel network = (NetworkPanel) tabs.getSelectedPage();
		TestApp.idle(200);
		TestApp.saveScreen("settings-network");
		network.serverField.setText("http://127.0.0.1:9/app");
		network.portField.setText("70000");
		TestApp.tap(network.saveButton.bounds.centerX(), network.saveButton.bounds.centerY());
		assertEquals(GameEngine.getText(1552), GameEngine.getMessage());
		assertEquals("http://127.0.0.1:8480/", GameEngine.getServerUrl());
		network.portField.setText("7000");
		network.proxyChoice.choose(1);
		TestApp.tap(network.saveButton.bounds.centerX(), network.saveButton.bounds.centerY());
		// With a valid port the typed URL is stored with a trailing slash added, the port goes
		// under MN_PORT, and proxy choice 1 sets the screen's wapProxy flag.
		assertEquals("http://127.0.0.1:9/app/", GameEngine.getServerUrl());
		assertEquals("7000", GameEngine.getStringSetting("MN_PORT", ""));
		assertTrue(((GameScreenImpl) GameEngine.getScreen()).wapProxy);

		tabs.selectTab(1);
		DiagnosticsPanel diagnostics = (DiagnosticsPanel) tabs.getSelectedPage();
		GameEngine.getGpsManager().connect();
		// Polled until the state field shows text 696; every round also renders the canvas through
		// TestApp.screen().
		assertTrue(TestApp.waitFor(() -> TestApp.screen() != null && GameEngine.getText(696).equals(diagnostics.state.getValue()), 4000));
		TestApp.saveScreen("settings-diagnostics");
	}
}
