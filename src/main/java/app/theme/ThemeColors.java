/*
 * Reads four map colours from /res/color/map.ini, taking section BRIGHT, DARK or BLACK for
 * Toggle.level 0, 1 or 2; any other level uses the empty section name. Missing keys give 0, and
 * the static fields keep their loaded values until load runs again.
 */
package app.theme;

import a1.IniFile;

import game.engine.GameEngine;

public class ThemeColors {
    public static int fontColor;
    public static int fontBgColor;

    public static int trackFocusColor;

    public static int trackColor;

    public static void load() {
        IniFile ini = new IniFile("/res/color/map.ini");
        String section = "";
        switch (GameEngine.Toggle.level) {
            case 0:
                section = "BRIGHT";
                break;
            case 1:
                section = "DARK";
                break;
            case 2:
                section = "BLACK";
                break;
        }

        fontColor = ini.getInt(section, "font_color", 0);
        fontBgColor = ini.getInt(section, "font_bg_color", 0);
        trackFocusColor = ini.getInt(section, "track_focus_color", 0);
        trackColor = ini.getInt(section, "track_color", 0);
    }
}
