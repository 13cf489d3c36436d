/*
 * Keeps the user's devices in a HashMap of DeviceInfo entries and in a JSON file under "devices/"
 * named from the user id, and keeps the DeviceRepository's DeviceStatus objects in step with both.
 * The constructor calls reload, which rebuilds the map from the file. Each setter reads the whole
 * file, edits the object keyed by the id string, writes it back and then updates the map. Incoming
 * packets pass through recordPacket and applyPacket, which register unknown ids, move the status
 * marker and notify the repository's listeners, while poll replies go out through dispatchStatus.
 * flushRepeaters sends one multi-poll for every device on 4G or behind a repeater.
 */
package app.device2;

import util.Format;

import app.map.DeviceStatus;

import game.engine.GameEngine;
import game.engine.GeoPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import k7.FileStore;
import k7.LoadCallback;

import la.DeviceListener;
import la.DeviceRepository;

import o0.StoredDevice;

import ra.PollingClient;

import s6.ResultCallback;

import net.JsonObject;

public class DeviceManager {

    /**
     * Shared instance, which getInstance replaces whenever the engine's repository object changes.
     */
    static volatile DeviceManager instance = null;
    /**
     * The repository captured at construction; getInstance compares it by identity with the
     * current one to decide whether to rebuild.
     */
    DeviceRepository repository = (DeviceRepository) GameEngine.getDisplayHelper().get(DeviceRepository.class);
    PollingClient poller = PollingClient.getInstance();
    /**
     * Maps an Integer device id to its DeviceInfo; reload and addDevice fill it.
     */
    HashMap devices = new HashMap();

    DeviceManager() {
        this.reload();
    }

    public static DeviceManager getInstance() {
        // a restarted engine has a new repository, so the file is loaded again into it
        if (instance == null || instance.repository != GameEngine.getDisplayHelper().find(DeviceRepository.class)) {
            instance = new DeviceManager();
        }

        return instance;
    }

    // only devices on 4G or behind a repeater are polled
    private static void addPollEntry(Vector ids, Vector repeaters, Integer fallbackId, DeviceManager.DeviceInfo info) {
        // The repeater pushed for each id is the device's own repeater, or fallbackId when it has
        // none, and flushRepeaters passes the map key, so a 4G device without a repeater is polled
        // through itself. For example, id 12 on 4G with repeater 0 adds 12 and 12, id 7 with
        // repeater 12 adds 7 and 12, and id 9 with neither adds nothing. The && binds tighter than
        // ||.
        if (info.cellular || info.repeaterId > 0 && info.repeaterId != info.id) {
            ids.add(info.id);
            repeaters.add(info.repeaterId > 0 ? info.repeaterId : fallbackId);
        }
    }

    /**
     * Does nothing for an id already in the map. Otherwise the device goes into the map and the
     * repository before the file is touched, so a failed read or write is only logged and the
     * in-memory entry stays.
     */
    void addDevice(int id) {
        if (!this.devices.containsKey(id)) {
            DeviceManager.DeviceInfo info = new DeviceManager.DeviceInfo();
            info.id = id;
            info.name = String.valueOf(id);
            // The default name is the last three digits, so 123456 gives "456"; shorter ids keep all.
            if (info.name.length() > 3) {
                info.name = info.name.substring(info.name.length() - 3);
            }
            info.iconIndex = 0;
            this.devices.put(info.id, info);
            this.repository.add(id, info.name, info.iconIndex);
            byte[] data;
            try {
                data = Format.readFile("devices/" + this.fileName());
                JsonObject root = JsonObject.create();
                // the first device creates the file
                if (data != null) {
                    root.parse(data);
                }
                // An existing object for the id is reused and overwritten rather than duplicated.
                JsonObject entry = root.get(String.valueOf(id));
                if (entry == null) {
                    entry = root.addObject(String.valueOf(id));
                }

                entry.putString("id", String.valueOf(id));
                // The repeater is stored as the device's own id, which reload and setRepeaterId
                // treat as no repeater.
                entry.putString("repeaterID", String.valueOf(id));
                entry.putString("name", info.name);
                entry.putLong("face", info.iconIndex);
                Format.writeFile("devices/" + this.fileName(), root.toBytes());
            } catch (Exception e) {
                GameEngine.logError(e);
            }
            // asked once the entry is written, as the reply may set its 4G flag
            PollingClient.getInstance().queryExist(id);

        }
    }

    /**
     * Opens a file named by baseFileName through FileStore. On load its content replaces the
     * device file and reload rebuilds the map and the repository; on failure only a message is
     * shown.
     */
    public void importDevices() {
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onLoaded(String source) {
                Format.saveFile("devices/" + DeviceManager.this.fileName(), FileStore.read(source, null), false);
                DeviceManager.this.reload();
                GameEngine.showMessage(GameEngine.audioHost.getSuccessText());
            }

            @Override
            public void onFailed(String source) {
                GameEngine.showMessage(GameEngine.audioHost.getFailureText());
            }
        };
        FileStore.open(this.baseFileName(), callback);
    }

    /**
     * Returns only 4G devices, in HashMap iteration order; the settings page offers these as
     * repeater choices.
     */
    public Vector<Integer> getOnlineIds() {
        Vector ids = new Vector();
        Iterator iterator = this.devices.values().iterator();

        while (iterator.hasNext()) {
            DeviceManager.DeviceInfo info = (DeviceManager.DeviceInfo) iterator.next();
            if (info.cellular) {
                ids.add(info.id);
            }
        }

        return ids;
    }

    /**
     * For user id 42 this gives "42.devices", and fileName gives "42.devices.dat".
     */
    String baseFileName() {
        return GameEngine.settings.userId + ".devices";
    }

    String fileName() {
        return this.baseFileName() + ".dat";
    }

    public int getRepeaterId(int id) {
        return this.devices.containsKey(id) ? ((DeviceManager.DeviceInfo) this.devices.get(id)).repeaterId : 0;
    }

    public boolean isCellular(int id) {
        return this.devices.containsKey(id) ? ((DeviceManager.DeviceInfo) this.devices.get(id)).cellular : false;
    }

    void reload() {
        try {
            Vector previous = new Vector();

            byte[] data;
            // Collects the repository status of every id in the map before the map is cleared, so
            // ids that disappear from the file can be removed afterwards; entries may be null.
            for (Iterator keys = this.devices.keySet().iterator(); keys.hasNext(); previous.add(this.repository.get((Integer) keys.next()))) {
            }

            this.devices.clear();
            data = Format.readFile("devices/" + this.fileName());
            JsonObject root = JsonObject.create();
            // no file yet means no devices
            if (data != null) {
                root.parse(data);
            }

            DeviceManager.DeviceInfo info;
            // Each top-level object of the file becomes one DeviceInfo; if an id appears twice,
            // the later entry wins in the map.
            for (int index = 0; index < root.size(); ++index) {
                JsonObject entry = root.getAt(index);
                info = new DeviceInfo();
                info.id = entry.getInt("id");
                info.name = entry.getString("name");
                info.iconIndex = entry.getInt("face");
                info.cellular = entry.getInt("4g") == 1;
                info.repeaterId = entry.getInt("repeaterID");
                // A repeater of zero, a negative value or the device's own id becomes 0, meaning
                // none; for example, id 5 with repeaterID 5 is stored with 0.
                if (info.repeaterId <= 0 || info.repeaterId == info.id) {
                    info.repeaterId = 0;
                }

                this.devices.put(info.id, info);
                // Statuses already in the repository are kept as they are, so their names and
                // faces are not refreshed from the file here.
                if (this.repository.get(info.id) == null) {
                    this.repository.add(info.id, info.name, info.iconIndex);
                }
            }

            DeviceStatus status;
            for (Iterator iterator = previous.iterator(); iterator.hasNext(); ) {
                status = (DeviceStatus) iterator.next();
                // Only ids that were known before and are now absent are removed. An exception
                // anywhere above is logged and skips this step.
                if (status != null && !this.devices.containsKey(status.id)) {
                    this.repository.remove(status.id);
                }
            }
        } catch (Exception e) {
            GameEngine.logError(e);
        }

    }

    /**
     * Ignores ids the repository does not know. For a known id, every listener receives
     * onPollResponse with the three raw values, and then a fixed message string is shown.
     */
    public void dispatchStatus(int id, int info1, int info2, int info3) {
        DeviceStatus status = this.repository.get(id);
        if (status != null) {
            for (int index = 0; index < this.repository.listeners.size(); ++index) {
                ((DeviceListener) this.repository.listeners.get(index)).onPollResponse(status, info1, info2, info3);
            }

            GameEngine.showMessage(GameEngine.getString(0x41e));
        }

    }

    public void removeDevice(int id) {
        // Drops the id from the map, then rewrites the file without its object; failures are
        // logged.
        this.devices.remove(id);

        try {
            byte[] data = Format.readFile("devices/" + this.fileName());
            JsonObject root = JsonObject.create();
            root.parse(data);
            JsonObject entry = root.get(String.valueOf(id));
            root.remove(entry);
            Format.writeFile("devices/" + this.fileName(), root.toBytes());
        } catch (Exception e) {
            GameEngine.logError(e);
        }

    }

    /**
     * The map name is set first, and the file gets both the name and the face. updateDevice
     * refreshes the repository status only after the write succeeds, because it sits in the same
     * try block.
     */
    public void renameDevice(int id, String name, int face) {
        if (devices.containsKey(id)) {
            ((DeviceInfo) devices.get(id)).name = name;
        }

        try {
            byte[] data = Format.readFile("devices/" + this.fileName());
            JsonObject root = JsonObject.create();
            root.parse(data);
            JsonObject entry = root.get(String.valueOf(id));
            entry.get("name").setString(name);
            entry.get("face").setInt(face);
            Format.writeFile("devices/" + this.fileName(), root.toBytes());
            this.updateDevice(id, name, face);
        } catch (Exception e) {
            GameEngine.logError(e);
        }

    }

    public void flushRepeaters() {
        Vector repeaters = new Vector();
        Vector ids = new Vector();
        // The map key, which equals the device id, is passed as the fallback. The two vectors stay
        // index-aligned, with repeaters[i] used for ids[i].
        this.devices.forEach((key, value)->addPollEntry(ids, repeaters, (Integer) key, (DeviceInfo) value));
        // No poll is sent when no device qualifies.
        if (ids.size() > 0) {
            PollingClient.getInstance().sendMultiPolling(repeaters, ids);
        }
    }

    public void setCellular(int id, boolean cellular) {
        // The file is written only when the stored "4g" value actually changes. A missing flag
        // counts as off, so clearing a device that has no key writes nothing.
        try {
            byte[] data = Format.readFile("devices/" + this.fileName());
            JsonObject root = JsonObject.create();
            root.parse(data);
            JsonObject entry = root.get(String.valueOf(id));
            if (entry != null) {
                JsonObject flag = entry.get("4g");
                if (cellular) {
                    if (flag == null || flag.asLong() != 1L) {
                        entry.putLong("4g", 1L);
                        Format.writeFile("devices/" + this.fileName(), root.toBytes());
                    }
                } else if (flag != null && flag.asLong() == 1L) {
                    entry.putLong("4g", 0L);
                    Format.writeFile("devices/" + this.fileName(), root.toBytes());
                }
            }
        } catch (Exception e) {
            GameEngine.logError(e);
        }

        // The map is updated whatever the file outcome, including when the file has no entry for
        // the id.
        if (this.devices.containsKey(id)) {
            ((DeviceManager.DeviceInfo) this.devices.get(id)).cellular = cellular;
        }

    }

    public void setRepeaterId(int id, int repeater) {
        // For example, setRepeaterId(5, 5) and setRepeaterId(5, -1) both store 0, the same
        // normalisation reload applies.
        if (repeater <= 0 || repeater == id) {
            repeater = 0;
        }

        try {
            byte[] data = Format.readFile("devices/" + this.fileName());
            JsonObject root = JsonObject.create();
            root.parse(data);
            JsonObject entry = root.get(String.valueOf(id));
            if (entry != null) {
                entry.putLong("repeaterID", repeater);
                Format.writeFile("devices/" + this.fileName(), root.toBytes());
            }
        } catch (Exception e) {
            GameEngine.logError(e);
        }

        // The map is updated even if the write failed or the file had no entry for the id.
        if (this.devices.containsKey(id)) {
            ((DeviceManager.DeviceInfo) this.devices.get(id)).repeaterId = repeater;
        }

    }

    public void clearCaches() {
    }

    /**
     * Returns the repository status, creating one when it is missing. The new status takes the
     * stored device's name, or the id as text when the store has no device or its name is empty.
     * The status is focused in every case.
     */
    public DeviceStatus getOrCreateStatus(int id) {
        DeviceStatus status = this.repository.get(id);
        if (status == null) {
            StoredDevice stored = GameEngine.getDeviceStore().findDevice(id);
            if (stored == null) {
                status = this.repository.create(id, String.valueOf(id));
            } else {
                status = this.repository.create(stored.id, "".equals(stored.name) ? String.valueOf(stored.id) : stored.name);
            }
        }

        this.repository.focus(status);
        return status;
    }

    public void recordPacket(boolean isNew, int id, long time, int x, int y, int z, int voltage, int info1, int info2, int info3) {
        // The position is built with the fourth GeoPoint argument fixed at 1.
        this.applyPacket(isNew, id, time, new GeoPoint(x, y, z, (byte) 1), voltage, info1, info2, info3);
    }

    public void applyPacket(boolean isNew, int id, long time, GeoPoint position, int voltage, int info1, int info2, int info3) {
        if (isNew) {
            // With isNew, addDevice runs first, so the device is in the map, the repository and
            // the file before its status is updated.
            this.addDevice(id);
        }

        DeviceStatus status = this.repository.get(id);
        if (status == null) {
            status = this.getOrCreateStatus(id);
            // A status created here has its marker set inactive.
            status.marker.setActive(false);
        }

        // A voltage of 0 keeps the last known value.
        if (voltage != 0) {
            status.voltage = voltage;
        }

        if (this.repository.isShowingAll()) {
            status.marker.setVisible(true);
        }

        status.marker.addPoint(time, position);
        GameEngine.requestRepaint();
        // lastTime only moves forward. A packet older than one already seen still adds a point to
        // the marker but leaves lastTime unchanged.
        if (status.lastTime < time) {
            status.lastTime = time;
        }

        // Listeners are called after the status is updated, so they see the new point, voltage and
        // lastTime.
        for (int index = 0; index < this.repository.listeners.size(); ++index) {
            ((DeviceListener) this.repository.listeners.get(index)).onPacket(status, info1, info2, info3);
        }

    }

    /**
     * Sets the name on both the status and its marker. A negative face leaves the marker icon
     * unchanged.
     */
    public void updateDevice(int id, String name, int face) {
        DeviceStatus status = this.repository.get(id);
        if (status != null) {
            status.name = name;
            status.marker.setName(name);
            if (face >= 0) {
                status.marker.setFace(face);
            }
        }

    }

    /**
     * Syncs the base file name with the "devices/" folder through FileStore and shows success or
     * failure text; the two boolean flags are passed unchanged.
     */
    public void restoreDevices() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                GameEngine.showMessage(success ? GameEngine.audioHost.getSuccessText() : GameEngine.audioHost.getFailureText());
            }
        };
        FileStore.sync(this.baseFileName(), "devices/", callback, true, false);
    }

    /**
     * The per-device record held in the map. repeaterId 0 means no repeater, and cellular is true
     * when the file's "4g" value is 1.
     */
    public class DeviceInfo {

        String name;
        int id;
        int iconIndex;
        boolean cellular = false;
        int repeaterId = 0;

    }
}
