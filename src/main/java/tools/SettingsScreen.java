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
 * bar and sound; and the network, diagnostics and account pages. A change is stored at once with
 * GameEngine.setOption, which passes it to the map.
 */
public class SettingsScreen extends FormPanel implements ui.listener.Dialog {
	/** Setting key, label text and default of each on/off choice. */
	static final String[] KEYS = { "SSSB", "SSLB", "SSC", "SSB", "SSZB", "SSSMB", "SSCB", "SSLWB", "SSLPB", "SSPT",
			"CONNECT_WITH_LAUNCH", "SSZ", "sound_enable" };
	static final int[] LABELS = { 1576, 1577, 1578, 1579, 1580, 1581, 1582, 1583, 1584, 1585, 1590, 1591, 1575 };
	static final int[] DEFAULTS = { 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1 };
	/** Tag of the button display choice (MBHM2 0, 1 or 2). */
	static final int MODE_TAG = 100;

	final ChoiceField[] choices = new ChoiceField[KEYS.length];
	final ChoiceField modeChoice = new ChoiceField(GameEngine.getText(1586), 0);
	final CheckField networkButton = new CheckField(GameEngine.getText(707), false);
	final CheckField accountButton = new CheckField(GameEngine.getText(1571), false);

	public SettingsScreen() {
		super(GameEngine.getText(274));
		for (int i = 0; i < KEYS.length; i++) {
			ChoiceField f = new ChoiceField(GameEngine.getText(LABELS[i]), 0);
			f.addOption(GameEngine.getText(1561), null);
			f.addOption(GameEngine.getText(1562), null);
			f.setSelectedIndex(GameEngine.getIntSetting(KEYS[i], DEFAULTS[i]) == 1 ? 1 : 0);
			f.setChangeListener(this, i);
			choices[i] = f;
			append(f);
		}
		modeChoice.addOption(GameEngine.getText(1587), null);
		modeChoice.addOption(GameEngine.getText(1588), null);
		modeChoice.addOption(GameEngine.getText(1589), null);
		modeChoice.setSelectedIndex(GameEngine.getIntSetting("MBHM2", 0));
		modeChoice.setChangeListener(this, MODE_TAG);
		append(modeChoice);
		append(networkButton);
		append(accountButton);
	}

	@Override
	public void onFocus(int index) {
	}

	@Override
	public boolean onChoose(int tag, int index, Object data) {
		if (tag == MODE_TAG)
			GameEngine.setOption("MBHM2", index);
		else if (tag >= 0 && tag < KEYS.length)
			GameEngine.setOption(KEYS[tag], index);
		else
			return false;
		if (GameEngine.menu != null) {
			GameEngine.menu.layoutButtons();
			GameEngine.menu.requestRefresh();
		}
		if (tag >= 0 && tag < KEYS.length && KEYS[tag].equals("SSZ") && GameEngine.getMap() != null)
			GameEngine.getMap().setSsz(index == 1);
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
