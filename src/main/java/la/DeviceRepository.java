/*
 * Keeps remote devices in a table by id and mirrors each one as a marker overlay on GameEngine's
 * map. add, create and put insert entries, with add reusing the status when it meets a known id,
 * and remove deletes them. Every change is announced to the registered DeviceListeners
 * synchronously, in the caller's thread. focus keeps one selected device and sends updates for the
 * device losing focus and the one gaining it.
 */
package la;

import app.map.DeviceStatus;

import game.engine.GameEngine;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The remote devices, by id, with the focused one; their markers are overlays of the map.
 * Obtained from GameEngine.getDisplayHelper(). DeviceManager fills it from the device file and
 * from packets.
 */
public class DeviceRepository {

    /**
     * Keyed by device id; put adds an entry together with its overlay and remove drops both, so
     * table and map stay in step as long as changes go through those methods.
     */
    public Hashtable<Integer, DeviceStatus> devices = new Hashtable<Integer, DeviceStatus>();
    /** Holds DeviceListener. */
    public Vector listeners = new Vector();
    /** When set, a packet makes the marker of any device visible, also of one not in the list. */
    public boolean showAll = true;
    /**
     * The focused device or null; remove clears it when that device leaves.
     */
    DeviceStatus selected = null;

    public DeviceStatus get(int id) {
        return this.devices.get(id);
    }

    /**
     * A device of the user's list.
     */
    public void add(int id, String name, int face) {
        DeviceStatus status = this.devices.get(id);
        // New id: put stores it, adds the marker and sends onDeviceUpdated, so listeners hear of
        // the device once.
        if (status == null) {
            this.put(new DeviceStatus(id, name, face));
            return;
        }
        // a device known from packets joins the list, keeping its track
        status.name = name;
        // The name goes to both the status and its marker; face, active and visible are kept only
        // on the marker, and setting visible also reveals a marker that create hid.
        status.marker.setName(name);
        status.marker.setFace(face);
        status.marker.setActive(true);
        status.marker.setVisible(true);
        this.fireUpdated(status);
    }

    /**
     * A device known only from a packet or the device store: its marker stays hidden until a
     * packet shows it.
     */
    public DeviceStatus create(int id, String name) {
        DeviceStatus status = new DeviceStatus(id, name, 0);
        // Face 0 and a hidden marker; put still adds the overlay and notifies listeners, so the
        // device is reported even while it is not drawn.
        status.marker.setVisible(false);
        this.put(status);
        return status;
    }

    /**
     * Also puts the marker on the map.
     */
    void put(DeviceStatus status) {
        this.devices.put(status.id, status);
        // With no map yet the marker goes on no map, but the table entry and the listener call
        // still happen.
        if (GameEngine.getMap() != null) {
            GameEngine.getMap().addOverlay(status.marker);
        }
        this.fireUpdated(status);
    }

    public void remove(int id) {
        // An unknown id falls through with no effect and no callbacks.
        DeviceStatus status = this.devices.remove(id);
        if (status != null) {
            // Focus is cleared before listeners run, so getSelected never returns the removed
            // device from inside onDeviceRemoved.
            if (status == this.selected) {
                this.selected = null;
            }
            if (GameEngine.getMap() != null) {
                GameEngine.getMap().removeOverlay(status.marker);
            }
            for (int index = 0; index < this.listeners.size(); ++index) {
                ((DeviceListener) this.listeners.get(index)).onDeviceRemoved(status);
            }
            GameEngine.requestRepaint();
        }
    }

    /**
     * Selects the device; the rows of the old and the new one are refreshed.
     */
    public void focus(DeviceStatus status) {
        // Example: focusing B while A is selected sends onDeviceUpdated(A) then
        // onDeviceUpdated(B); focusing A again while A is selected sends one update, and
        // focus(null) updates only the old device.
        DeviceStatus old = this.selected;
        this.selected = status;
        if (old != null && old != status) {
            this.fireUpdated(old);
        }
        if (status != null) {
            this.fireUpdated(status);
        }
        GameEngine.requestRepaint();
    }

    public DeviceStatus getSelected() {
        return this.selected;
    }

    public boolean isShowingAll() {
        return this.showAll;
    }

    public void addListener(DeviceListener listener) {
        // contains refuses duplicates, so a listener registered twice is still called once per
        // event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DeviceListener listener) {
        this.listeners.remove(listener);
    }

    void fireUpdated(DeviceStatus status) {
        // Listeners are called in registration order.
        for (int index = 0; index < this.listeners.size(); ++index) {
            ((DeviceListener) this.listeners.get(index)).onDeviceUpdated(status);
        }
    }
}
