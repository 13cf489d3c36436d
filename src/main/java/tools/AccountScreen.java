/*
 * A form for logging in to or out of the server account. onRefresh shows either the login fields
 * or the user id and the logout button, depending on GameEngine.account. Login sends the name and
 * password through ServerApi.login with this screen as the listener. onResponse stores the
 * returned ids, restarts the network thread, publishes "LOGIN", closes the form and then shows
 * returnTo if one was given.
 */
package tools;

import app.flight.CheckField;
import app.flight.FormPanel;
import app.flight.InfoField;
import app.flight.Screen;
import app.flight.TextField;
import events.EventBus;
import game.engine.GameEngine;
import net.JsonObject;
import net.Response;
import net.ResponseListener;
import prefs.Prefs;
import ui.widget.Component;
import util.PrefUtils;
import util.ServerApi;

/**
 * The user's account on the app server. Logged out it asks for user and password and logs in
 * (the reply is [status, user id, session id], kept in prefs UID and SID, then "LOGIN" is
 * published); logged in it shows the user id and logs out.
 */
public class AccountScreen extends FormPanel implements ResponseListener {
	final Screen returnTo;
	final TextField userField;
	final TextField passwordField = new TextField(GameEngine.getText(1564), "", 0, 64);
	final InfoField userInfo = new InfoField(GameEngine.getText(1563), "", 0, 0);
	final CheckField loginButton = new CheckField(GameEngine.getText(1566), true);
	final CheckField logoutButton = new CheckField(GameEngine.getText(1567), false);
	/**
	 * Set while a login request is out, so repeated taps send only one request; any reply clears
	 * it.
	 */
	boolean waiting = false;

	/** user: the name to fill in, or null; returnTo: shown after logging in, or null. */
	public AccountScreen(String user, Screen returnTo) {
		super(GameEngine.getText(1571));
		this.returnTo = returnTo;
		userField = new TextField(GameEngine.getText(1563), user != null ? user : "", 0, 64);
		append(userInfo);
		append(userField);
		append(passwordField);
		append(loginButton);
		append(logoutButton);
	}

	@Override
	public void onRefresh() {
		boolean in = GameEngine.account.isLoggedIn();
		userInfo.setValue(in ? String.valueOf(GameEngine.account.userId) : "");
		show(userInfo, in);
		show(logoutButton, in);
		show(userField, !in);
		show(passwordField, !in);
		show(loginButton, !in);
	}

	void show(Component c, boolean b) {
		if (b)
			showItem(c);
		else
			hideItem(c);
	}

	@Override
	public void onItemClick(Component c) {
		if (c == loginButton && !waiting) {
			String user = userField.getText().trim();
			// A blank user name sends nothing and does not set waiting.
			if (user.length() == 0)
				return;
			waiting = true;
			ServerApi.login(0L, user, passwordField.getText(), this);
		} else if (c == logoutButton) {
			GameEngine.account.signOut();
			onRefresh();
		}
	}

	@Override
	public void onResponse(Response response) {
		waiting = false;
		JsonObject json = response.success ? response.getJson() : null;
		// A failed request, a reply with fewer than three entries or a status entry other than 0
		// shows a toast and leaves the form open with its fields unchanged.
		if (json == null || json.size() < 3 || json.getInt(0) != 0) {
			GameEngine.toast(GameEngine.getText(1570));
			return;
		}
		Prefs a = GameEngine.account;
		a.userId = json.getInt(1);
		a.sessionId = json.getString(2);
		// The ids go to prefs UID and SID as well as to the account object.
		PrefUtils.putInt("UID", a.userId);
		PrefUtils.putString("SID", a.sessionId);
		// The password field is emptied only after a successful login.
		passwordField.setText("");
		// The message notifier registers the new session at once.
		GameEngine.stopNetworkThread();
		GameEngine.startNetworkThread();
		EventBus.getInstance().publish("LOGIN", null);
		if (GameEngine.mapView != null)
			GameEngine.mapView.refresh();
		// The form is dismissed before returnTo is shown.
		dismiss();
		if (returnTo != null)
			GameEngine.show(returnTo);
	}
}
