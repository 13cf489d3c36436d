/*
 * Callbacks a listener registers with DeviceRepository: the repository itself sends
 * onDeviceUpdated from add, put and focus and onDeviceRemoved from remove, while packet and poll
 * events carry a device's status plus three integers.
 */
package la;

import app.map.DeviceStatus;

/**
 * Receives the events of the DeviceRepository: position packets, poll replies, and devices
 * added/changed or removed.
 */
public interface DeviceListener {

    void onPacket(DeviceStatus status, int info1, int info2, int info3);

    void onPollResponse(DeviceStatus status, int info1, int info2, int info3);

    /** Also sent when a device is added or the focus moves to or from it. */
    void onDeviceUpdated(DeviceStatus status);

    /** Sent after the device has left the repository. */
    void onDeviceRemoved(DeviceStatus status);
}
