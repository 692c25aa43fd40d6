package g0;

/**
 * State shared by the screens, about the device in use.
 */
public class AppConfig {

    /**
     * Bluetooth address of the device.
     */
    public static String deviceAddress = "";

    /**
     * PIN of the device.
     */
    public static String devicePassword = "";

    /**
     * Device type: 0, 1 or 2.
     */
    public static int type;

    /**
     * Set while the main screen is in the foreground; requests go out only while it is set.
     */
    public static boolean connected;

    /**
     * Name of the device.
     */
    public static String deviceName = "";

    /**
     * Whether back may leave the main screen; off while the control panel is open.
     */
    public static boolean autoLock = true;
}
