/*
 * App-wide map from device id to a StoredDevice holding its name; put replaces any earlier name
 * for the same id, and findDevice gives null for an unknown id.
 */
package o0;

import java.util.Hashtable;

/**
 * The names the app server gave for device ids in its replies (GameEngine.getDeviceStore()). A packet
 * of a device that is not in the user's list takes its name from here.
 */
public class DeviceStore {

    static DeviceStore instance = null;
    /**
     * Hashtable synchronizes each call, so put and findDevice may run on different threads.
     */
    Hashtable<Integer, StoredDevice> devices = new Hashtable<Integer, StoredDevice>();

    public static synchronized DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    public StoredDevice findDevice(int id) {
        return this.devices.get(id);
    }

    public void put(int id, String name) {
        this.devices.put(id, new StoredDevice(id, name));
    }
}
