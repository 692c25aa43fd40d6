/*
 * Sends messages to Android's log under one fixed tag at debug, info, warning or error level, and
 * drops every message while the shared static enabled flag is false.
 */
package app.device.response;

import android.util.Log;

public class DebugLog {

    public static boolean enabled = true;

    public static void logDebug(String msg) {
        if (enabled) {
            Log.d("DeviceKit", msg);
        }
    }

    public static void logInfo(String msg) {
        if (enabled) {
            Log.i("DeviceKit", msg);
        }
    }

    public static void logWarning(String msg) {
        if (enabled) {
            Log.w("DeviceKit", msg);
        }
    }

    public static void logError(String msg) {
        if (enabled) {
            Log.e("DeviceKit", msg);
        }
    }
}
