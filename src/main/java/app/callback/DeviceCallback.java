package app.callback;

import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import java.util.List;

/**
 * Listener of the device SDK: Garmevik keeps a list of these, and ResponseDispatcher and
 * OrderUtilsPro report to it. Every method gets the device's Bluetooth address first and its
 * Bluetooth name second.
 */
public interface DeviceCallback {

    /**
     * A status code, 0 or more.
     */
    void onStatus(String address, String name, int status);

    /**
     * An error code, always negative.
     */
    void onError(String address, String name, int error);

    /**
     * The fingerprint users, two payload bytes each; empty when the device has none.
     */
    void onFingers(String address, String name, List<DevicePacket> fingers);

    /**
     * The settings and state the device reported.
     */
    void onSettings(String address, String name, DeviceSettings settings);

    /**
     * The log records; empty when the device has none.
     */
    void onLogs(String address, String name, List<DeviceStatus> logs);

    /**
     * A text reply, the device name; empty when the device has none.
     */
    void onText(String address, String name, String text);
}
