/*
 * A form of choice fields built from three parallel tables, KEYS, LABELS and DEFAULTS, each 28
 * entries long. Each field's tag is its table index. onChoose maps the tag back to the key, passes
 * the chosen option index to GameEngine.setOption, and then has the map lay out and refresh its
 * buttons. Two more entries open the network and diagnostics pages or the account screen, with
 * this form as the page to return to after login.
 */
package tools;

import app.flight.CheckField;
import app.flight.ChoiceField;
import app.flight.FormPanel;
import app.flight.ModalPanel;
import game.engine.GameEngine;
import prefs.DiagnosticsPanel;
import prefs.NetworkPanel;
import ui.widget.Component;

/**
 * The map's system settings: which buttons the map shows and how, connecting on start, the scale
 * bar, zoom factor, languages, time zone, tracking, push messages, skin, backlight and sound; and
 * the network, diagnostics and account pages. A change is stored at once with
 * GameEngine.setOption, which applies it.
 */
public class SettingsScreen extends FormPanel implements ui.listener.Dialog {
	/** Setting key, label text and default of each choice; option i sets value i. */
	static final String[] KEYS = { "SSSB", "SSLB", "SSC", "SSB", "SSZB", "SSSMB", "SSCB", "SSLWB", "SSLPB", "SSPT",
			"MBHM2", "DGS", "CONNECT_WITH_LAUNCH", "SSZ", "NADA", "LANG", "TTLA", "TIME_ZONE", "AST", "GBAE", "TMN",
			"SKIN_TYPE", "BACK_LIGHT_BRIGHT", "sound_enable", "GUCC", "USE_ALPHA_BLEND", "UD", "UT" };
	/**
	 * The order matches KEYS; a new setting needs an entry at the same index in all three arrays,
	 * or the constructor reads past the end of a shorter one.
	 */
	static final int[] LABELS = { 1576, 1577, 1578, 1579, 1580, 1581, 1582, 1583, 1584, 1585, 1586, 1764, 1590, 1591,
			1763, 1760, 1761, 1762, 1765, 1766, 1767, 1768, 1769, 1575, 1773, 1774, 1775, 1776 };
	/**
	 * For example, 3 for NADA selects "0.1" from ZOOM_FACTORS, and 4 for TIME_ZONE selects
	 * "GMT+8:00".
	 */
	static final int[] DEFAULTS = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 3, 0, 0, 4, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0 };
	static final String[] ZOOM_FACTORS = { "0.01", "0.03", "0.05", "0.1", "0.3", "0.5" };

	final ChoiceField[] choices = new ChoiceField[KEYS.length];
	final CheckField networkButton = new CheckField(GameEngine.getText(707), false);
	final CheckField accountButton = new CheckField(GameEngine.getText(1571), false);

	public SettingsScreen() {
		super(GameEngine.getText(274));
		for (int i = 0; i < KEYS.length; i++) {
			ChoiceField f = new ChoiceField(GameEngine.getText(LABELS[i]), 0);
			String[] options = options(KEYS[i]);
			for (int j = 0; j < options.length; j++)
				f.addOption(options[j], null);
			// The stored value is used directly as the option index, so it must lie within this
			// key's options.
			f.setSelectedIndex(GameEngine.getIntSetting(KEYS[i], DEFAULTS[i]));
			// Index i is the tag that onChoose receives later.
			f.setChangeListener(this, i);
			choices[i] = f;
			append(f);
		}
		append(networkButton);
		append(accountButton);
	}

	static String[] options(String key) {
		if (key.equals("MBHM2"))
			return new String[] { GameEngine.getText(1587), GameEngine.getText(1588), GameEngine.getText(1589) };
		if (key.equals("NADA"))
			return ZOOM_FACTORS;
		if (key.equals("LANG") || key.equals("TTLA"))
			return new String[] { GameEngine.getText(1771), GameEngine.getText(1772) };
		if (key.equals("SKIN_TYPE"))
			return new String[] { "1", "2" };
		if (key.equals("TIME_ZONE")) {
			// GameEngine.initTimeZone's order: index 0 is GMT+12:00, 12 is GMT, 24 is GMT-12:00
			String[] zones = new String[25];
			for (int i = 0; i < 25; i++)
				zones[i] = i == 12 ? "GMT" : (i < 12 ? "GMT+" : "GMT-") + Math.abs(12 - i) + ":00";
			return zones;
		}
		// Every key not named above gets two options, texts 1561 and 1562, so its value is 0 or 1.
		return new String[] { GameEngine.getText(1561), GameEngine.getText(1562) };
	}

	@Override
	public void onFocus(int index) {
	}

	@Override
	public boolean onChoose(int tag, int index, Object data) {
		// A tag outside the tables returns false and changes nothing.
		if (tag < 0 || tag >= KEYS.length)
			return false;
		GameEngine.setOption(KEYS[tag], index);
		if (GameEngine.mapView != null) {
			// The buttons are laid out again because several of these settings decide which map
			// buttons appear.
			GameEngine.mapView.layoutButtons();
			GameEngine.mapView.requestRefresh();
		}
		return true;
	}

	@Override
	public void onItemClick(Component c) {
		if (c == networkButton) {
			ModalPanel mp = new ModalPanel(GameEngine.getText(196));
			mp.addPanel(GameEngine.getText(707), new NetworkPanel(), true);
			mp.addPanel(GameEngine.getText(706), new DiagnosticsPanel(), false);
			GameEngine.show(mp);
		} else if (c == accountButton) {
			GameEngine.show(new AccountScreen(null, this));
		}
	}
}
