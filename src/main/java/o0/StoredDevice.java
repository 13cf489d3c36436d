/*
 * Pairs a device id with the name the server gave it.
 */
package o0;

/**
 * A device the app server has named: id and name.
 */
public class StoredDevice {

    public int id;
    public String name;

    public StoredDevice(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
