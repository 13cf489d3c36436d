/*
 * Builds a settings page for one device: an icon picker, the id, an editable name, voltage,
 * direction and distance, the age of the last fix, a repeater dropdown, and reconnect and locate
 * buttons above a log. The constructor fills the fields from the repository status and from
 * DeviceManager, then registers the page as a repository listener and schedules it as a task with
 * 1000. onSave removes both registrations and persists a changed name or icon. Packet and poll
 * callbacks refresh the status fields and append lines to the log, and tick updates the age.
 */
package app.device2;

import util.Format;
import util.CoordinateFormat;
import util.TimeFormat;
import base.Task;

import app.flight.ActionButton;
import app.flight.ButtonRow;
import app.flight.Dropdown;
import app.flight.FileRequest;
import app.flight.LabelledField;
import app.flight.LogView;
import app.flight.PageBase;

import app.map.DeviceStatus;

import app.ui.Image;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import la.DeviceListener;
import la.DeviceRepository;

import ra.PollingClient;

import ui.widget.Component;

import v6.Dialog;

import java.util.Iterator;
import java.util.Vector;

public class DeviceSettingsPage extends PageBase implements DeviceListener, Task, Dialog {

    /**
     * Every method reads the status for deviceId from here and dereferences it, so the repository
     * must already hold a status for that id.
     */
    DeviceRepository registry;
    String deviceName = null;
    int deviceId = 0;
    int face = 0;
    FileRequest facePicker = null;
    final int initialState = 0;
    /**
     * The row list notified after a rename; it may be null.
     */
    DeviceListPage listPage;
    LabelledField idLabel = new LabelledField(GameEngine.getString(468), "", 15, 40);
    LabelledField nameField = new LabelledField(GameEngine.getString(502), "", 20, 8);
    LabelledField voltageLabel = new LabelledField(GameEngine.getString(1338), "", 20, 8);
    LabelledField distanceLabel = new LabelledField(GameEngine.getString(350), "", 20, 8);
    LabelledField ageLabel = new LabelledField(GameEngine.getString(728), "", 20, 8);
    Dropdown repeaterSpinner = new Dropdown(GameEngine.getString(1699), 1);
    ActionButton reconnectButton = new ActionButton(GameEngine.getString(1010), false);
    ActionButton locateButton = new ActionButton(GameEngine.getString(788), false);
    LogView logView = new LogView(null);

    /**
     * face is the icon index. It is preselected in facePicker, and onSave compares against it
     * to detect a change. name must be non-null because onSave calls equals on it.
     */
    public DeviceSettingsPage(int id, String name, int face, DeviceRepository repository, DeviceListPage listPage) {
        super(GameEngine.getString(51));
        this.listPage = listPage;
        this.deviceName = name;
        this.deviceId = id;
        this.face = face;
        this.registry = repository;
        this.buildFacePicker();
        this.facePicker.setSelectedIndex(face);
        this.idLabel.setValue(String.valueOf(id));
        this.nameField.setValue(name);
        this.voltageLabel.setReadOnly(true);
        this.addItem(this.facePicker);
        this.addItem(this.idLabel);
        this.addItem(this.nameField);
        this.addItem(this.voltageLabel);
        this.addItem(this.distanceLabel);
        this.addItem(this.ageLabel);
        this.addItem(this.repeaterSpinner);
        // The stored repeater, or 0 when there is none or the id is unknown.
        int selectedRepeater = DeviceManager.getInstance().getRepeaterId(this.deviceId);
        Vector onlineIds = DeviceManager.getInstance().getOnlineIds();
        // The first option carries value 0, so selected index 0 means no repeater; onValueChanged
        // and the reconnect checks rely on this.
        this.repeaterSpinner.addOption(GameEngine.getString(268), null, new Integer(0));
        Iterator iterator = onlineIds.iterator();

        int otherId;
        while (iterator.hasNext()) {
            otherId = (Integer) iterator.next();
            // The device itself is left out, so it cannot choose itself as its repeater.
            if (otherId != this.deviceId) {
                this.repeaterSpinner.addOption(String.valueOf(otherId), null, new Integer(otherId));
            }
        }

        this.repeaterSpinner.setSelectedValue(selectedRepeater);
        // Listener id 0 is the id that onValueChanged tests for.
        this.repeaterSpinner.setListener(this, 0);
        ButtonRow buttonRow = new ButtonRow();
        buttonRow.addButton(this.reconnectButton);
        buttonRow.addButton(this.locateButton);
        if (!this.registry.get(this.deviceId).marker.hasPosition()) {
            this.locateButton.setEnabled(false);
        }

        // Reconnect needs an audio link, a 4G device or a chosen repeater, as in onValueChanged,
        // which sets it again when the repeater changes.
        if (!GameEngine.getGpsManager().isConnected() && !DeviceManager.getInstance().isCellular(this.deviceId) && this.repeaterSpinner.getSelectedIndex() == 0) {
            this.reconnectButton.setEnabled(false);
        }

        this.addGap(GameEngine.lineSpacing * 4, false);
        this.addItem(buttonRow);
        this.addItem(this.logView);
        this.logView.setText("");
        // refreshStatus sets the voltage and distance and enables or disables locate again.
        this.refreshStatus();
        this.registry.addListener(this);
        // Paired with removeTask and removeListener in onSave.
        GameEngine.scheduleTask(1000, this);
    }

    void buildFacePicker() {
        Vector faces = new Vector();

        int index;
        // Icons are looked up by the names "0" to "78", so a list index equals a face number and
        // setSelectedIndex(face) selects the saved icon.
        for (index = 0; index < 79; ++index) {
            faces.addElement(GameEngine.getFaceByName(String.valueOf(index)));
        }

        Image[] images = new Image[faces.size()];
        faces.copyInto(images);
        // Each cell is the first image's size plus two line spacings in each dimension.
        this.facePicker = new FileRequest("", images, 0, images[0].getWidth() + GameEngine.lineSpacing * 2, images[0].getHeight() + GameEngine.lineSpacing * 2, 0);
    }

    void refreshStatus() {
        DeviceStatus status = this.registry.get(this.deviceId);

        if (status.marker.hasPosition()) {
            int voltage = status.voltage;
            if (voltage != 0) {
                // Voltage is in hundredths of a volt, so 1234 shows "12.34V" and 305 shows
                // "3.05V". A voltage of 0 leaves the previous text.
                this.voltageLabel.setValue(String.format("%d.%02dV", voltage / 100, status.voltage % 100));
            }

            GeoPoint origin;
            // Distance is measured from the current GPS fix when one is available, otherwise from
            // the map centre.
            if (GameEngine.getGpsManager().isFixAvailable()) {
                origin = GameEngine.getGpsManager().getCurrentFix().clone();
            } else {
                origin = GameEngine.getMap().getCenter();
            }

            GeoPoint target = status.marker.getPosition().clone();
            // Both points are set to zoom level 1 before the distance and direction are computed.
            origin.setZoom((byte) 1);
            target.setZoom((byte) 1);
            double distance = GeoPoint.distance(origin, target);
            this.distanceLabel.setValue(CoordinateFormat.direction(origin.x, origin.y, target.x, target.y) + " " + Format.formatDistance(distance));
            this.locateButton.setEnabled(true);
        } else {
            this.locateButton.setEnabled(false);
        }

    }

    @Override
    public boolean onSave() {
        String name = this.nameField.getValue().trim();
        // Renames only when the trimmed name or the selected icon differs from the values last
        // saved.
        if (!this.deviceName.equals(name) || this.face != this.facePicker.getSelectedIndex()) {
            GameEngine.getDeviceManager().renameDevice(this.deviceId, name, this.facePicker.getSelectedIndex());
            this.deviceName = name;
            this.face = this.facePicker.getSelectedIndex();
            if (this.listPage != null) {
                // The list row is refreshed so it shows the new name and icon.
                this.listPage.updateRows(this.deviceId);
            }
        }

        // Unregisters on every save, whether or not anything changed, and the page then reports
        // success.
        GameEngine.removeTask(this);
        this.registry.removeListener(this);
        return true;
    }

    @Override
    public boolean onValueChanged(int id, int index, Object value) {
        // Id 0 is the repeater dropdown. The choice is stored at once through setRepeaterId rather
        // than on save.
        if (id == 0) {
            int selected = (Integer) value;
            DeviceManager.getInstance().setRepeaterId(this.deviceId, selected);
            // This is the same rule as in the constructor, with the new dropdown index standing in
            // for getSelectedIndex.
            if (GameEngine.getGpsManager().isConnected() || DeviceManager.getInstance().isCellular(this.deviceId) || index != 0) {
                this.reconnectButton.setEnabled(true);
            } else {
                this.reconnectButton.setEnabled(false);
            }
        }

        return true;
    }

    @Override
    public void tick() {
        DeviceStatus status = this.registry.get(this.deviceId);
        if (status.marker.hasPosition()) {
            // The age is the whole seconds since the status's lastTime, formatted, with a fixed
            // suffix. It is shown only once the marker has a position.
            this.ageLabel.setValue(TimeFormat.formatDuration((int) ((System.currentTimeMillis() - status.lastTime) / 1000L)) + " \u524d");
        }

    }

    @Override
    public void relayout() {
        super.relayout();
        // The log takes the page height left below its own top edge.
        this.logView.setHeight(bounds.height - this.logView.bounds.y);
    }

    @Override
    public void onRepeaterChanged(int value) {
    }

    @Override
    public void onButtonClick(Component component) {
        if (component == this.reconnectButton) {
            boolean requested = false;
            // The audio-link path and the polling path are independent, so when both apply, one
            // click triggers both.
            if (GameEngine.getGpsManager().isConnected()) {
                GameEngine.getGpsManager().setTimeout(this.deviceId);
                this.refresh();
                this.reconnectButton.setEnabled(false);
                requested = true;
            }

            if (DeviceManager.getInstance().isCellular(this.deviceId) || this.repeaterSpinner.getSelectedIndex() > 0) {
                // With a repeater chosen, that repeater is polled. For a 4G device with no
                // repeater the value is 0, so the device is polled directly.
                int target = (Integer) this.repeaterSpinner.getSelectedValue();
                if (target <= 0) {
                    target = this.deviceId;
                }

                PollingClient.getInstance().sendPolling(target, this.deviceId);
                requested = true;
            }

            // The button is re-enabled 5000 ms later whether or not it was disabled.
            if (requested) {
                this.logView.clear();
                this.logView.addLine(GameEngine.getString(1034), null);
                // re-enable the button after 5 seconds
                GameEngine.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceSettingsPage.this.reconnectButton.setEnabled(true);
                    }
                }, 5000);
            }
        } else if (component == this.locateButton) {
            DeviceStatus status = this.registry.get(this.deviceId);
            this.registry.focus(status);
            GameEngine.getMap().moveTo(status.marker.getPosition());
            // The menu is rebound only when the engine is not busy.
            if (!GameEngine.isBusy()) {
                GameEngine.bindMenu();
            }
        } else {
            super.onButtonClick(component);
        }

    }

    @Override
    public void onPacket(DeviceStatus status, int info1, int info2, int info3) {
        // Packets for other devices are ignored.
        if (status != null && this.deviceId == status.id) {
            this.refreshStatus();
            String details = "";
            // The raw values are appended only when settings.userId is 1.
            if (GameEngine.settings.userId == 1) {
                details = "(" + info1 + " " + info2 + " " + info3 + ")";
            }

            // applyPacket sets lastTime before notifying, so this compares the current time with
            // the newest packet time. A packet 10 s old logs string 1065, and one 2 minutes old
            // logs string 1071.
            if (System.currentTimeMillis() - status.lastTime < 30000L) {
                this.logView.addLine(GameEngine.getString(1065) + details, null);
            } else {
                this.logView.addLine(GameEngine.getString(1071) + details, null);
            }
        }

    }

    @Override
    public void onPollResponse(DeviceStatus status, int info1, int info2, int info3) {
        if (status != null) {
            String details = "";
            if (GameEngine.settings.userId == 1) {
                details = info1 + " " + info2 + " " + info3;
            }

            int messageId;
            // A reply for this device logs string 1054, and a reply from the selected repeater
            // logs string 1700.
            if (this.deviceId == status.id) {
                messageId = 1054;
            } else {
                // only answers from the selected repeater are shown
                if (status.id != ((Integer) this.repeaterSpinner.getSelectedValue()).intValue()) {
                    return;
                }
                messageId = 1700;
            }

            this.logView.addLine(GameEngine.getString(messageId) + "... " + details, null);
        }

    }

    @Override
    public void onDeviceUpdated(DeviceStatus status) {
    }

    @Override
    public void onDeviceRemoved(DeviceStatus status) {
    }
}
