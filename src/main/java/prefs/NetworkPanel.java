/*
 * Edits the connection settings in a form and stores them when the save item is clicked. The
 * fields start from the current values. onItemClick checks the port first, then writes the server
 * address, host, port and proxy choice.
 */
package prefs;

import app.flight.CheckField;
import app.flight.ChoiceField;
import app.flight.FormPanel;
import app.flight.TextField;
import game.engine.GameEngine;
import ui.widget.Component;
import util.PrefUtils;

/**
 * The servers the app talks to: the app server's address (SERVER_URL) and the message server's
 * host and port (MN_HOST, MN_PORT), and whether requests go through the system proxy
 * (wapproxy_enable). Empty host or port fields fall back to the defaults.
 */
public class NetworkPanel extends FormPanel {
	final TextField serverField;
	final TextField hostField;
	final TextField portField;
	final ChoiceField proxyChoice = new ChoiceField(GameEngine.getText(1770), 0);
	final CheckField saveButton = new CheckField(GameEngine.getText(688), true);

	public NetworkPanel() {
		super(GameEngine.getText(707));
		serverField = new TextField(GameEngine.getText(1549), GameEngine.getServerUrl(), 0, 128);
		hostField = new TextField(GameEngine.getText(1550), GameEngine.getStringSetting("MN_HOST", ""), 0, 128);
		portField = new TextField(GameEngine.getText(1551), GameEngine.getStringSetting("MN_PORT", ""), 0, 5);
		append(serverField);
		append(hostField);
		append(portField);
		proxyChoice.addOption(GameEngine.getText(1561), null);
		proxyChoice.addOption(GameEngine.getText(1562), null);
		// The stored setting is used directly as the option index: 0 picks the first option, 1 the
		// second.
		proxyChoice.setSelectedIndex(GameEngine.getIntSetting("wapproxy_enable", 0));
		append(proxyChoice);
		append(saveButton);
	}

	@Override
	public void onItemClick(Component c) {
		if (c != saveButton)
			return;
		String port = portField.getText().trim();
		// Anything that is not a whole number in 1..65535, such as "0" or "70000", shows an error
		// and nothing is saved.
		if (port.length() > 0) {
			try {
				int p = Integer.parseInt(port);
				if (p <= 0 || p > 65535)
					throw new NumberFormatException(port);
			} catch (NumberFormatException e) {
				GameEngine.toast(GameEngine.getText(1552));
				return;
			}
		}
		String server = serverField.getText().trim();
		// An empty server field leaves the stored address unchanged, unlike host and port.
		if (server.length() > 0)
			PrefUtils.putString("SERVER_URL", server);
		String host = hostField.getText().trim();
		// Null is written for an empty host or port, the same way signOut forgets its prefs.
		PrefUtils.putString("MN_HOST", host.length() > 0 ? host : null);
		PrefUtils.putString("MN_PORT", port.length() > 0 ? port : null);
		// The proxy choice is stored through GameEngine.setOption, not PrefUtils.
		GameEngine.setOption("wapproxy_enable", proxyChoice.getSelectedIndex());
		GameEngine.toast(GameEngine.getText(688));
	}
}
