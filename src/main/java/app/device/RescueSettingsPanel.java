/*
 * Builds a screen for rescue settings: a user id, an interval, a duration and a notify flag. The
 * constructor fills the choice lists, restores the last saved entries from PreferenceStore and
 * registers with the host module. Pressing the save button stores the entries and sends them to
 * the device through sendRsc. Device-info updates only record the latest DeviceInfo.
 */
package app.device;

import util.Format;

import prefs.PreferenceStore;

import app.flight.ChoiceItem;
import app.flight.TextItem;
import app.flight.ToggleItem;

import app.gps.BluetoothGpsModule;

import game.engine.GameEngine;

import ui.widget.Component;

public class RescueSettingsPanel extends BaseMenuScreen {
	TextItem uidField;
	ChoiceItem intervalChoice;
	ChoiceItem durationChoice;
	ChoiceItem notifyChoice;
	ToggleItem saveButton;
	/**
	 * Parallel to the interval and duration choice lists: the selected index picks the seconds
	 * sent to the device, while preferences store the index itself.
	 */
	final int[] intervalSecondsOptions;
	final int[] durationSecondsOptions;
	BluetoothGpsModule owner;
	DeviceInfo selectedItem;
	
	public RescueSettingsPanel(BluetoothGpsModule bluetoothModule) {
		super(GameEngine.getString(320), null);
		this.uidField = new TextItem(GameEngine.getString(1192) + ":", "", 0, 8);
		this.intervalChoice = new ChoiceItem(GameEngine.getString(1188) + ":", 1);
		this.durationChoice = new ChoiceItem(GameEngine.getString(1189) + ":", 1);
		this.notifyChoice = new ChoiceItem(GameEngine.getString(1190) + ":", 1);
		this.saveButton = new ToggleItem(GameEngine.getString(152), false);
		this.intervalSecondsOptions = new int[]{0,10,15,30,60,120,300,600};
		this.durationSecondsOptions = new int[]{60,120,300,600,1200,1800,3600};
		this.selectedItem = null;
		this.owner = bluetoothModule;
		this.initLayout(this);
		this.addSpacing(GameEngine.lineSpacing << 2);
		this.addComponent(this.uidField);
		for (int i = 0; i < this.intervalSecondsOptions.length; ++i) {
			this.intervalChoice.addItem(this.formatTimeLabel(this.intervalSecondsOptions[i], GameEngine.getString(321)), null);
		}
		this.addComponent(this.intervalChoice);
		this.durationChoice.setSelected(1);
		for (int i = 0; i < this.durationSecondsOptions.length; ++i) {
			this.durationChoice.addItem(this.formatTimeLabel(this.durationSecondsOptions[i], GameEngine.getString(263)), null);
		}
		this.addComponent(this.durationChoice);
		this.durationChoice.setSelected(0);
		this.notifyChoice.addItem(GameEngine.getString(263), null);
		this.notifyChoice.addItem(GameEngine.getString(264), null);
		this.notifyChoice.setSelected(0);
		this.addComponent(this.notifyChoice);
		this.addComponent(this.saveButton);
		// The saved values are list indexes. A stored entry that is not a number throws; the
		// exception is printed, and the entries after it keep their defaults.
		try {
			final PreferenceStore instance = PreferenceStore.getInstance();
			String s = instance.get("MAGIC_RESCUE_UID");
			if (s != null) {
				this.uidField.setText(s);
			}
			s = instance.get("MAGIC_RESCUE_INTVAL");
			if (s != null) {
				this.intervalChoice.setSelected(Integer.parseInt(s));
			}
			s = instance.get("MAGIC_RESCUE_DURATION");
			if (s != null) {
				this.durationChoice.setSelected(Integer.parseInt(s));
			}
			s = instance.get("MAGIC_RESCUE_NOTIFY");
			if (s != null) {
				this.notifyChoice.setSelected(Integer.parseInt(s));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Removed again in both onClose and onBack.
		this.owner.addListener(this);
	}

	public boolean onClose() {
		this.owner.removeListener(this);
		return super.onClose();
	}
	
	public boolean onBack() {
		this.owner.removeListener(this);
		return super.onClose();
	}
	
	public void onStatusMessage(final String[] s) {
	}
	
	String formatTimeLabel(final int n, final String s) {
		// Zero returns the supplied label, values under a minute are shown as seconds, and larger
		// values as whole minutes by integer division. For example, 30 gives "30" plus string 318,
		// 120 gives "2" plus string 319, and 90 would give "1" plus string 319.
		if (n == 0) {
			return s;
		}
		if (n < 60) {
			return n + GameEngine.getString(318);
		}
		return n / 60 + GameEngine.getString(319);
	}
	
	public void onPositionMessage(final String[] s) {
	}
	
	public void onTrackMessage(final String[] s) {
	}
	
	public void onConfigMessage(final String[] s) {
	}
	
	public void onAlertMessage(final String[] s) {
	}
	
	public void onDeviceInfo(final BluetoothGpsModule bluetoothGpsModule, final DeviceInfo selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	public void onClick(final Component component) {
		if (this.saveButton == component) {
			try {
				// A uid that is not an integer, including an empty field, throws before anything
				// is stored or sent, and an error message is shown instead.
				final int uid = Integer.parseInt(this.uidField.getText());
				final int secs = this.intervalSecondsOptions[this.intervalChoice.getSelected()];
				final int duration = this.durationSecondsOptions[this.durationChoice.getSelected()];
				final int selected = this.notifyChoice.getSelected();
				PreferenceStore.getInstance().put("MAGIC_RESCUE_UID", String.valueOf(uid));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_INTVAL", String.valueOf(this.intervalChoice.getSelected()));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_DURATION", String.valueOf(this.durationChoice.getSelected()));
				PreferenceStore.getInstance().put("MAGIC_RESCUE_NOTIFY", String.valueOf(this.notifyChoice.getSelected()));
				// Seconds are sent, not indexes. For example, uid 1234, interval 30, duration 120
				// and notify 0 give "1234,30,120,0".
				this.owner.sendRsc(uid + "," + secs + "," + duration + "," + selected);
				GameEngine.showMessage(GameEngine.getString(299));
			}
			catch (Exception e) {
				Format.showError(GameEngine.getString(1164));
			}
		}
		else {
			super.onClick(component);
		}
	}
	
	public void onLogMessage(final String[] s) {
	}
	
	public void onRescueMessage(final String[] s) {
	}
	
	public void onDisconnect(final String[] s) {
	}
	
	public void onRefresh() {
	}
	
	public void onReplyMessage(final String[] s) {
	}
}
