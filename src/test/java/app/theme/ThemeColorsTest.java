/*
 * Checks that changing the engine's toggle level reloads ThemeColors' static colour fields. Level
 * 0 is loaded at start, levels 1 and 2 bring their own values, and after level 3 the colours
 * asserted read 0.
 */
package app.theme;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import game.engine.GameEngine;
import testutil.TestApp;

/** The map colours follow the day/dark/black level (/res/color/map.ini). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeColorsTest {

	@Test
	public void eachLevelLoadsItsSectionAndAnUnknownLevelFallsBackToZero() {
		// Start alone loads level 0's colours, so no setLevel call comes before the first checks.
		TestApp.start();
		assertEquals(0x202020, ThemeColors.fontColor);
		assertEquals(0xFFFFFF, ThemeColors.fontBgColor);
		GameEngine.Toggle.setLevel(1);
		assertEquals(0xE0E0E0, ThemeColors.fontColor);
		assertEquals(0x60A0FF, ThemeColors.trackColor);
		GameEngine.Toggle.setLevel(2);
		assertEquals(0x000000, ThemeColors.fontBgColor);
		assertEquals(0xFF8080, ThemeColors.trackFocusColor);
		GameEngine.Toggle.setLevel(3);
		assertEquals(0, ThemeColors.fontColor);
		assertEquals(0, ThemeColors.trackColor);
	}
}
