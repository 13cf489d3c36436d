/*
 * Builds a settings screen for the connected Bluetooth GPS device and turns the user's edits into
 * configuration commands sent through the host module. The constructor picks which controls to add
 * from the session's model and version, registers the screen as a host listener, and fills the
 * fields through onDeviceInfo, which runs again on each device-info update and keeps the latest
 * DeviceInfo in currentItem. Control changes reach onValueChanged with one of the tag constants;
 * most go to saveSettings, which compares the controls with currentItem and sends only the
 * differences. Each send is followed by a version query, so the device's reply refreshes the
 * session. The host registration is undone on close, back or disconnect.
 */
package app.device;

import util.PrefUtils;

import java.util.Locale;
import java.util.Vector;

import app.flight.ChoiceItem;
import app.flight.ItemRow;
import app.flight.LevelSlider;
import app.flight.TextItem;
import app.flight.ToggleItem;

import app.debug.MrTestPage;
import app.gps.BluetoothGpsModule;

import app.ui.Image;

import game.engine.GameEngine;

import ui.widget.Component;

import event.Dialog;
import event.ValueListener;

public class DeviceSettingsPanel extends BaseMenuScreen implements Dialog {
	/**
	 * Tags passed to setListener come back as the first argument of onValueChanged, which switches
	 * on them, so each value must stay distinct.
	 */
	final int tagGpm = 0;
	final int tagAutoLoad = 1;
	final int tagCallsign = 2;
	final int tagLevel = 3;
	final int tagNari = 4;
	final int tagArt = 5;
	final int tagPower = 6;
	final int tagTop = 7;
	/**
	 * Set to true by saveSettings once it gets past its early return; this class never resets it.
	 */
	boolean settingsChanged;
	LevelSlider levelSlider;
	TextItem titleField;
	TextItem valueField;
	TextItem callsignField;
	TextItem frequencyField;
	ChoiceItem modeToggle;
	ChoiceItem artToggle;
	ChoiceItem powerToggle;
	ChoiceItem nariChoice;
	ChoiceItem dmvChoice;
	ChoiceItem autoLoadToggle;
	ChoiceItem topChoice;
	ChoiceItem gpmChoice;
	ItemRow buttonRow;
	ItemRow checkRow;
	ItemRow extraRow;
	ToggleItem loadButton;
	ToggleItem detectButton;
	AutoLoadTask activeTask;
	BluetoothGpsModule host;
	/**
	 * Latest device info given to onDeviceInfo. It is null until the first one arrives, and
	 * saveSettings returns without sending while it is null.
	 */
	DeviceInfo currentItem;
	final int[] gpsIntervals;
	int[] nariValues;
	String[] nariLabels;
	int[] updateIntervals;
	String[] dmvLabels;
	
	public DeviceSettingsPanel(final BluetoothGpsModule host) {
		super(GameEngine.getString(329), null);
		this.settingsChanged = false;
		this.levelSlider = null;
		this.titleField = new TextItem(GameEngine.getString(952) + ":", "", 0, 32);
		this.valueField = new TextItem(GameEngine.getString(322), "", 0, 32);
		this.callsignField = new TextItem(GameEngine.getString(323), "", 0, 8);
		this.frequencyField = new TextItem(GameEngine.getString(354) + ":", "", 0, 8);
		this.modeToggle = new ChoiceItem(GameEngine.getString(324), 1);
		this.artToggle = new ChoiceItem(GameEngine.getString(325), 1);
		this.powerToggle = new ChoiceItem(GameEngine.getString(326), 1);
		this.nariChoice = new ChoiceItem(GameEngine.getString(327), 1);
		this.dmvChoice = new ChoiceItem(GameEngine.getString(1175), 1);
		this.autoLoadToggle = new ChoiceItem("\u81ea\u52a8\u52a0\u8f7d\u5bfc\u822a", 1);
		this.topChoice = new ChoiceItem(GameEngine.getString(1165), 1);
		this.gpmChoice = new ChoiceItem(GameEngine.getString(328), 1);
		this.buttonRow = new ItemRow();
		this.checkRow = new ItemRow();
		this.extraRow = new ItemRow();
		this.loadButton = new ToggleItem(GameEngine.getString(1166), false);
		this.detectButton = new ToggleItem("\u8bbe\u4e3a\u68c0\u6d4b\u673a", false);
		this.activeTask = null;
		this.host = null;
		this.currentItem = null;
		this.gpsIntervals = new int[]{0,10,15,30,60,120,300,600,1800,3600};
		// nariValues and nariLabels are parallel arrays: the choice index picks both the label
		// shown and the value sent, so index 1 sends NARI,15.
		this.nariValues = new int[]{256,15,30,60,0};
		this.nariLabels = new String[]{GameEngine.getString(1154),GameEngine.getString(1155),GameEngine.getString(1156),GameEngine.getString(1157),GameEngine.getString(263)};
		this.updateIntervals = new int[]{15,30,50,100};
		this.dmvLabels = new String[]{GameEngine.getString(1309),GameEngine.getString(1310),GameEngine.getString(1311),GameEngine.getString(1312)};
		this.host = host;
		this.initLayout(this);
		final Vector v = new Vector<Image>();
		// Faces are named "0" to "78". The slider's cell size comes from the first image, so that
		// image must load.
		for (int i = 0; i < 79; ++i) {
			v.addElement(GameEngine.getFaceByName(String.valueOf(i)));
		}
		Image[] array = new Image[v.size()];
		v.copyInto(array);
		this.levelSlider = new LevelSlider(GameEngine.getString(330), array, 0, GameEngine.lineSpacing * 2 + array[0].getWidth(), GameEngine.lineSpacing * 2 + array[0].getHeight(), 0);
		this.addComponent(this.titleField);
		this.addComponent(this.callsignField);
		this.artToggle.addItem(GameEngine.getString(263), null);
		this.artToggle.addItem(GameEngine.getString(264), null);
		this.powerToggle.addItem(GameEngine.getString(263), null);
		this.powerToggle.addItem(GameEngine.getString(264), null);
		for (int j = 0; j < this.nariValues.length; ++j) {
			this.nariChoice.addItem(this.nariLabels[j], null);
		}
		this.topChoice.addItem(GameEngine.getString(263), null);
		this.topChoice.addItem(GameEngine.getString(264), null);
		this.autoLoadToggle.addItem(GameEngine.getString(263), null);
		this.autoLoadToggle.addItem(GameEngine.getString(264), null);
		// The selection starts from the NAUN setting, default 1, and the listener below writes it
		// back only when the choice differs from the stored value.
		this.autoLoadToggle.setSelected(GameEngine.getIntSetting("NAUN", 1));
		this.autoLoadToggle.setListener(new Dialog() {
			public void onFocus(final int n) {
			}
			
			public boolean onValueChanged(final int n, final int n2, final Object o) {
				if (DeviceSettingsPanel.this.autoLoadToggle.getSelected() != GameEngine.getIntSetting("NAUN", 1)) {
					GameEngine.setOption("NAUN", DeviceSettingsPanel.this.autoLoadToggle.getSelected());
				}
				return true;
			}
		}, tagAutoLoad);
		this.gpmChoice.addItem(GameEngine.getString(263), null);
		this.gpmChoice.addItem(GameEngine.getString(264), null);
		// Without a session, only the load button and the GPM choice are added below. MR6 and MR7
		// models get the frequency field, plus the DMV choice on firmware 2.8 or later. Other
		// models get the NARI and TOP choices when isDmvSupported is true, and always get the
		// auto-load, ART and power toggles.
		if (this.host.session != null) {
			if (this.host.session.model.startsWith("MR6") || this.host.session.model.startsWith("MR7")) {
				this.addComponent(this.frequencyField);
				this.frequencyField.setListener(new ValueListener() {
					public boolean onValueEntered(final int n, final String s, final Object o) {
						// The input is scaled by 10000 and rounded half up, so "433.5" becomes
						// 4335000. Only values strictly between 4000000 and 4700000 are accepted;
						// text that is no number is refused the same way.
						int frequency = 0;
						try {
							frequency = (int)(Double.parseDouble(s.trim()) * 10000.0 + 0.5);
						}
						catch (NumberFormatException ex) {
						}
						String message;
						if (frequency <= 4000000 || frequency >= 4700000) {
							message = GameEngine.getString(301) + ":" + GameEngine.getString(1349);
						}
						else {
							final StringBuffer sb = new StringBuffer();
							// An unchanged frequency returns early, with no command and no
							// message.
							if (DeviceSettingsPanel.this.currentItem.frequencies[0] == frequency) {
								return true;
							}
							DeviceSettingsPanel.this.currentItem.frequencies[0] = frequency;
							if (sb.length() > 0) {
								sb.append(',');
							}
							// For 4335000 the argument is (4335000 - 4000000) / 50 = 6700.00, so
							// the command is FRQ,6700.00. Locale.US keeps the decimal separator a
							// dot whatever the device locale.
							sb.append("FRQ").append(',').append(String.format(Locale.US, "%.2f", (frequency - 4000000.0) / 50.0));
							DeviceSettingsPanel.this.host.sendNcfg(sb.toString(), true);
							DeviceSettingsPanel.this.host.sendVersionQuery();
							message = GameEngine.getString(299);
						}
						GameEngine.showMessage(message);
						return true;
					}
				});
				// Versions are compared part by part as numbers: "2.9" and "2.10" pass, "1.12" does not.
				if (!MrTestPage.isVersionBelow(this.host.session.version, "2.8")) {
					final Dialog listener = new Dialog() {
						public void onFocus(final int n) {
						}
						
						public boolean onValueChanged(final int n, final int value, final Object o) {
							final int selected = DeviceSettingsPanel.this.dmvChoice.getSelected();
							// Sent only when the choice differs from the session's value, which
							// then takes the new value until the version reply refreshes it.
							if (selected != DeviceSettingsPanel.this.host.session.dmvValue) {
								DeviceSettingsPanel.this.host.sendNcfg(new StringBuffer().append("DMV," + selected).toString(), true);
								DeviceSettingsPanel.this.host.session.dmvValue = selected;
								DeviceSettingsPanel.this.host.sendVersionQuery();
							}
							return true;
						}
					};
					this.dmvChoice.addItem("V1", null);
					this.dmvChoice.addItem("V2", null);
					this.addComponent(this.dmvChoice);
					// The session's dmvValue is used directly as the list index, so 0 shows V1 and
					// 1 shows V2.
					this.dmvChoice.setSelected(host.session.dmvValue);
					this.dmvChoice.setListener(listener, 0);
				}
			}
			else {
				if (this.host.session.isDmvSupported()) {
					this.addComponent(this.nariChoice);
					this.addComponent(this.topChoice);
				}
				this.addComponent(this.autoLoadToggle);
				this.addComponent(this.artToggle);
				this.addComponent(this.powerToggle);
			}
		}
		this.addSpacing(GameEngine.lineSpacing * 5);
		this.addComponent(this.buttonRow);
		this.buttonRow.add(this.loadButton);
		this.addSpacing(GameEngine.lineSpacing * 5);
		this.addComponent(this.gpmChoice);
		// Registered before the constructor calls onDeviceInfo, so later device updates also reach
		// this screen.
		this.host.addListener(this);
		this.loadGpmLevel();
		// The listeners are attached only after loadGpmLevel has set the initial GPM selection.
		this.gpmChoice.setListener(this, tagGpm);
		this.topChoice.setListener(this, tagTop);
		this.artToggle.setListener(this, tagArt);
		this.nariChoice.setListener(this, tagNari);
		this.levelSlider.setListener(this, tagLevel);
		this.callsignField.setListener(new ValueListener() {
			public boolean onValueEntered(final int n, final String s, final Object o) {
				// Entered callsign text is treated as a tagCallsign change, so it goes through
				// saveSettings together with the other fields.
				DeviceSettingsPanel.this.onValueChanged(tagCallsign, 0, null);
				return true;
			}
		});
		this.powerToggle.setListener(this, tagPower);
		// Fills the fields from the current session straight away, when there is one.
		if (this.host.session != null) {
			this.onDeviceInfo(this.host, this.host.session);
		}
	}
	
	/**
	 * Relies on currentItem already being set, which is the case once onDeviceInfo has run.
	 */
	public void onPowerStateChanged() {
		this.powerToggle.setSelected(this.currentItem.powerOn ? 1 : 0);
	}
	
	public boolean onClose() {
		this.host.removeListener(this);
		return super.onClose();
	}
	
	public boolean onBack() {
		this.host.removeListener(this);
		// Besides this screen, any auto-load task started from it is also detached from the host.
		if (this.activeTask != null) {
			this.host.removeListener(this.activeTask);
		}
		return super.onClose();
	}
	
	public void onStatusMessage(final String[] array) {
	}
	
	public void onFocus(final int n) {
	}
	
	/**
	 * Linear search that returns the first matching index. A value not in the array falls back to
	 * index 0; for example, a NARI of 45 selects the first label.
	 */
	int indexOfValue(final int[] array, final int n) {
		for (int i = 0; i < array.length; ++i) {
			if (n == array[i]) {
				return i;
			}
		}
		return 0;
	}
	
	protected boolean saveSettings() {
		// Nothing is sent when there is no device info or the model is GPSLOOK_B. The callsign and
		// level are compared with the decoded payload; an empty payload, or one whose decoded text
		// is empty, counts as both changed.
		if (this.currentItem == null || this.currentItem.model.equals("GPSLOOK_B")) {
			return true;
		}
		boolean callsignChanged = false;
		boolean levelChanged = false;
		if (!this.currentItem.payload.equals("")) {
			final PayloadCodec payloadCodec = new PayloadCodec();
			payloadCodec.decode(this.currentItem.payload);
			if (!payloadCodec.text.equals("")) {
				callsignChanged = !payloadCodec.text.equals(this.callsignField.getText());
				levelChanged = (payloadCodec.kind != this.levelSlider.getValue());
			}
			else {
				callsignChanged = true;
				levelChanged = true;
			}
		}
		else {
			callsignChanged = true;
			levelChanged = true;
		}
		if (levelChanged || callsignChanged) {
			final PayloadCodec payloadCodec2 = new PayloadCodec();
			payloadCodec2.text = this.callsignField.getText().trim();
			payloadCodec2.kind = this.levelSlider.getValue();
			payloadCodec2.page = 0;
			// The encoded payload has '=' replaced by '*' before sending. PIB is skipped when the
			// result already equals the stored payload.
			final String replace = payloadCodec2.encode().replace('=', '*');
			if (!this.currentItem.payload.equals(replace)) {
				this.host.sendNcfg("PIB," + replace, true);
			}
		}
		// Differences in ART, NARI and TOP are joined into one command. For example, ART going
		// from 0 to 1 and NARI from 15 to 30 gives ART,1,NARI,30.
		final StringBuffer sb = new StringBuffer();
		final int selected = this.artToggle.getSelected();
		if (selected != this.currentItem.artValue) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("ART," + selected);
		}
		// The NARI choice index is mapped to its value before the comparison, because currentItem
		// holds the value, not the index.
		final int nari = this.nariValues[this.nariChoice.getSelected()];
		if (nari != this.currentItem.nariValue) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("NARI," + nari);
		}
		final int top = this.topChoice.getSelected();
		if (top != this.currentItem.topValue) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("TOP," + top);
		}
		if (sb.length() > 0) {
			this.host.sendNcfg(sb.toString(), true);
		}
		this.settingsChanged = true;
		// The confirmation and version query follow only when a command was built or a payload
		// change was detected. The method returns true in every case.
		if (sb.length() > 0 || levelChanged || callsignChanged) {
			this.host.sendVersionQuery();
			GameEngine.showMessage(GameEngine.getString(299));
		}
		return true;
	}
	
	public void loadGpmLevel() {
		// GPM is kept only in local preferences, with a default of 0; nothing in this class sends
		// it to the device.
		this.gpmChoice.setSelected(PrefUtils.getInt("GPM", 0));
	}
	
	void openTaskPanel() {
		// This screen stops receiving host events while the task runs, and onBack detaches the
		// task as well.
		this.host.removeListener(this);
		(this.activeTask = new AutoLoadTask()).start(this.host);
	}
	
	void reportUserInfo() {
		// Only MR models send UI. A user id of 0 shows a message instead of sending anything.
		if (this.currentItem.model.startsWith("MR")) {
			if (GameEngine.settings.userId == 0) {
				GameEngine.showMessage(GameEngine.getString(1167));
			}
			else {
				this.host.sendNcfg("UI," + GameEngine.settings.userId, true);
				GameEngine.showMessage(GameEngine.getString(299));
				this.host.sendVersionQuery();
			}
		}
	}
	
	public void onPositionMessage(final String[] array) {
	}
	
	public void onTrackMessage(final String[] array) {
	}
	
	public void onConfigMessage(final String[] array) {
	}
	
	public void onAlertMessage(final String[] array) {
	}
	
	public void onDeviceInfo(final BluetoothGpsModule bluetoothGpsModule, final DeviceInfo currentItem) {
		this.currentItem = currentItem;
		// The stored frequency is divided by 10000 and shown with three decimals, so 4335000
		// displays as 433.500.
		this.frequencyField.setText(String.format("%.3f", currentItem.frequencies[0] / 10000.0));
		this.titleField.setText(currentItem.model + "[V" + currentItem.version + "]" + ((currentItem.voltage != null) ? (GameEngine.getString(1338) + currentItem.voltage) : ""));
		// A device that is not current has its ART, power and extra rows hidden. A current device
		// has its ART, power and value fields filled from currentItem.
		if (!this.currentItem.isCurrent()) {
			this.hideItem(this.artToggle);
			this.hideItem(this.powerToggle);
			this.hideItem(this.checkRow);
			this.hideItem(this.extraRow);
		}
		else {
			this.artToggle.setSelected(this.currentItem.artValue);
			this.powerToggle.setSelected(this.currentItem.powerOn ? 1 : 0);
			this.valueField.setText(String.valueOf(this.currentItem.value));
		}
		// A device that is neither legacy nor current shows the value field and puts the detect
		// button in checkRow. Otherwise the detect button joins buttonRow only for user id 1, and
		// the callsign and level are filled from the decoded payload.
		if (!this.currentItem.isLegacy() && !this.currentItem.isCurrent()) {
			this.showItem(this.valueField);
			this.checkRow.addItem(this.detectButton);
		}
		else {
			if (GameEngine.settings.userId == 1) {
				this.buttonRow.add(this.detectButton);
			}
			this.valueField.setText(String.valueOf(this.currentItem.value));
			if (!this.currentItem.payload.equals("")) {
				final PayloadCodec payloadCodec = new PayloadCodec();
				payloadCodec.decode(this.currentItem.payload);
				if (!payloadCodec.text.equals("")) {
					this.callsignField.setText(payloadCodec.text);
					this.levelSlider.setValue(payloadCodec.kind);
				}
				else {
					this.callsignField.setHint(GameEngine.getString(332));
					this.callsignField.setText("");
				}
			}
		}
		// The callsign field and level slider are shown only for models not starting with MR.
		if (!this.currentItem.model.startsWith("MR")) {
			this.showItem(this.callsignField);
			this.showItem(this.levelSlider);
		}
		if (this.currentItem.model.startsWith("M2") || this.currentItem.model.startsWith("M3")) {
			this.showItem(this.topChoice);
		}
		else if (this.currentItem.model.equals("GPSLOOK_B")) {
			this.showItem(this.topChoice);
			this.showItem(this.nariChoice);
		}
		else if (this.currentItem.model.startsWith("MR40")) {
		}
		// Selections are set from the device values last, and relayout then recomputes positions
		// for the items that were shown or hidden above.
		this.nariChoice.setSelected(this.indexOfValue(this.nariValues, this.currentItem.nariValue));
		this.topChoice.setSelected(this.currentItem.topValue);
		this.relayout();
		this.invalidate();
	}
	
	public void onClick(final Component component) {
		if (this.loadButton == component) {
			// A new load is refused while a transfer is running. Tracking stops before the task
			// starts.
			if (!DeviceService.forDevice(this.host).isBusy()) {
				GameEngine.getGpsManager().stopTracking();
				this.openTaskPanel();
			}
			else {
				GameEngine.showMessage(GameEngine.getString(333));
			}
		}
		else if (this.detectButton == component) {
			this.reportUserInfo();
		}
		else {
			// Clicks other than the load and detect buttons are passed to the base screen.
			super.onClick(component);
		}
	}
	
	/**
	 * Always returns true. The callsign, level, NARI, ART and TOP tags all trigger a full
	 * saveSettings comparison rather than a single-field send.
	 */
	public boolean onValueChanged(final int n, final int selected, final Object o) {
		switch (n) {
			case tagCallsign:
			case tagLevel:
			case tagNari:
			case tagArt:
			case tagTop: {
				this.saveSettings();
				break;
			}
			case tagPower: {
				// Power selection 0 turns tracing off and 1 turns it on; this assumes host.session
				// is set. The map's Bluetooth recording then follows the session's powerOn.
				if (selected == 0) {
					this.host.session.powerOn = false;
					this.host.disableTrace();
				}
				else {
					this.host.session.powerOn = true;
					this.host.enableTrace();
				}
				GameEngine.mapView.setBluetoothRecording(this.host.session.powerOn);
				break;
			}
			case tagGpm: {
				// The GPM preference is written only when the selection differs from the stored
				// value.
				if (selected != PrefUtils.getInt("GPM", 0)) {
					PrefUtils.putInt("GPM", selected);
					break;
				}
				break;
			}
		}
		return true;
	}
	
	public void onLogMessage(final String[] array) {
	}
	
	public void onRescueMessage(final String[] array) {
	}
	
	public void onDisconnected() {
		// After a disconnect this screen gets no more host events, but it stays open.
		this.host.removeListener(this);
	}
	
	public void onRefresh() {
	}
	
	public void onReplyMessage(final String[] array) {
	}
}
