/*
 * Builds command byte arrays for a device by passing request values, together with the current
 * local date and time, to native methods, and checks incoming response frames before wrapping
 * them. One shared instance holds six date-time fields; most builders call updateDateTime to
 * refill them and then hand them straight to their native counterpart, so the fields always hold
 * the moment read most recently. A few builders take no timestamp and only forward their argument.
 * Several builders return null on null or empty input before the clock is read. parseResponse runs
 * the other way: it checks a 20-byte prefix against a little-endian sum and reports any failure to
 * every callback.
 */
package com.garmevik.sdk.core;

import android.content.Context;

import app.callback.DeviceCallback;

import app.device.response.BaseSdkUtils;
import app.device.response.DebugLog;
import app.device.response.ResponseFrame;

import java.util.Calendar;
import java.util.List;

public class OrderUtilsPro extends BaseSdkUtils {

    /**
     * Eagerly created single instance, so the date-time fields below are shared by every caller
     * and rewritten on each updateDateTime.
     */
    private static final OrderUtilsPro instance = new OrderUtilsPro();
    /**
     * Written only by updateDateTime and read by a builder right after that call.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private OrderUtilsPro() {
    }

    protected static OrderUtilsPro getInstance() {
        return instance;
    }

    /**
     * One Calendar is read for all six values, so they describe the same instant. Month is stored
     * 1-based because Calendar.MONTH is 0-based: January gives 0+1=1 and December 11+1=12.
     * HOUR_OF_DAY gives 0 to 23.
     */
    private void updateDateTime() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        year = year < 0 ? 0 : year;
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    private native byte[] setControllerNative(byte mask, int year, int month,
                                              int day, int hour, int mint, int second);

    /**
     * Logs the mask, refreshes the timestamp, and returns the native result unchanged.
     */
    protected byte[] setController(byte mask) {
        DebugLog.logDebug("setController=" + mask);
        updateDateTime();
        return setControllerNative(mask, year, month, day, hour, minute, second);
    }

    private native byte[] setDeviceNameNative(byte[] name, int year, int month,
                                              int day, int hour, int mint, int second);

    protected byte[] setDeviceName(String name) {
        DebugLog.logDebug("setDeviceName=" + name);
        // A null name or one longer than 16 chars returns null before the clock is read; a 17-char
        // name, for example, yields null.
        if (name == null || name.length() > 16) {
            return null;
        }
        updateDateTime();
        byte[] nameBytes;
        // An empty name is sent as one zero byte rather than a zero-length array.
        if (name.length() == 0) {
            nameBytes = new byte[1];
            nameBytes[0] = 0x00;
        } else {
            nameBytes = new byte[name.length()];
            for (int i = 0; i < nameBytes.length; i++) {
                nameBytes[i] = (byte) name.charAt(i);
            }
        }
        return setDeviceNameNative(nameBytes, year, month, day, hour, minute, second);
    }

    private native byte[] setDoorModeNative(boolean enable, int year, int month,
                                            int day, int hour, int mint, int second);

    /**
     * The log text says setDoorFunction while the method is setDoorMode; both refer to this call.
     */
    protected byte[] setDoorMode(boolean enable) {
        DebugLog.logDebug("setDoorFunction=" + enable);
        updateDateTime();
        return setDoorModeNative(enable, year, month, day, hour, minute, second);
    }


    private native byte[] setLogModeNative(int mask, int year, int month,
                                           int day, int hour, int mint, int second);

    protected byte[] setLogMode(int mask) {
        DebugLog.logDebug("setLogMode=" + mask);
        updateDateTime();
        return setLogModeNative(mask, year, month, day, hour, minute, second);
    }

    private native byte[] setLuminanceNative(byte mask, int year, int month,
                                             int day, int hour, int mint, int second);

    /**
     * The int mask is narrowed to a byte before the native call, so 300 arrives as 44 (300 - 256)
     * and 200 as -56.
     */
    protected byte[] setLuminance(int mask) {
        DebugLog.logDebug("setLuminance=" + mask);
        updateDateTime();
        return setLuminanceNative((byte) mask, year, month, day, hour, minute, second);
    }

    private native byte[] setSoundVT20Native(int year, int month,
                                             int day, int hour, int mint, int second);

    protected byte[] setSoundVT20() {
        DebugLog.logDebug("setSoundVT20");
        updateDateTime();
        return setSoundVT20Native(year, month, day, hour, minute, second);
    }

    private native byte[] updateTimeProNative(int year, int month, int weekDay,
                                              int day, int hour, int mint, int second);

    protected byte[] updateTimePro() {
        DebugLog.logDebug("updateTimePro");
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
        // for Sunday through 6 for Saturday.
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
        updateDateTime();
        return updateTimeProNative(year, month, weekDay, day, hour, minute, second);
    }


    private native byte[] updateTimeVT20Native(int year, int month,
                                               int day, int hour, int mint, int second);

    protected byte[] updateTimeVT20() {
        DebugLog.logDebug("updateTimeVT20");
        updateDateTime();
        return updateTimeVT20Native(year, month, day, hour, minute, second);
    }

    private native byte[] setSoundNative(boolean enable, int year, int month,
                                         int day, int hour, int mint, int second);

    protected byte[] setSound(boolean enable) {
        DebugLog.logDebug("setSound=" + enable);
        updateDateTime();
        return setSoundNative(enable, year, month, day, hour, minute, second);
    }

    private native byte[] setTwoFactorNative(boolean enable, int year, int month,
                                             int day, int hour, int mint, int second);

    protected byte[] setTwoFactor(boolean enable) {
        DebugLog.logDebug("setTwoFactor=" + enable);
        updateDateTime();
        return setTwoFactorNative(enable, year, month, day, hour, minute, second);
    }

    private native byte[] CRCNative(byte[] cmd);

    /**
     * Adds no timestamp and no log line; the native result is returned as is.
     */
    protected byte[] calculateCrc(byte[] cmd) {
        return CRCNative(cmd);
    }

    private native byte[] cleanLogNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] clearLog() {
        DebugLog.logDebug("clearLog");
        updateDateTime();
        return cleanLogNative(year, month, day, hour, minute, second);
    }

    private native byte[] deleteAllUserNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] deleteAllUser() {
        DebugLog.logDebug("deleteAllUser");
        updateDateTime();
        return deleteAllUserNative(year, month, day, hour, minute, second);
    }

    private native byte[] deleteUserNative(byte[] user, int year, int month, int day, int hour, int mint, int second);

    protected byte[] deleteUser(byte[] user) {
        updateDateTime();
        return deleteUserNative(user, year, month, day, hour, minute, second);
    }

    private native byte[] disConnectNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] disconnect() {
        DebugLog.logDebug("disConnect");
        updateDateTime();
        return disConnectNative(year, month, day, hour, minute, second);
    }

    private native byte[] getAuthorNative(String name, int year, int month, int day, int hour, int mint, int second);

    protected byte[] getAuthor(String name) {
        DebugLog.logDebug("getAuthor");
        // A null or empty name returns null without reading the clock.
        if (name == null || name.isEmpty()) {
            return null;
        }
        updateDateTime();
        return getAuthorNative(name, year, month, day, hour, minute, second);
    }

    private native byte[] getAuthorProNative(String name, byte[] key, int year, int month, int day, int hour, int mint, int second);

    protected byte[] getAuthorPro(String name, byte[] pubKey) {
        DebugLog.logDebug("getAuthorPro");
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Both a non-empty name and a non-empty key are needed; if either is missing the result is
        // null.
        if (pubKey == null || pubKey.length == 0) {
            return null;
        }
        updateDateTime();
        return getAuthorProNative(name, pubKey, year, month, day, hour, minute, second);
    }

    private native byte[] getAuthorCodeNative(byte[] data);

    /**
     * Forwards data directly, with no timestamp and no check on null.
     */
    protected byte[] getAuthorCode(byte[] data) {
        return getAuthorCodeNative(data);
    }

    private native String getDBPasswordNative();

    protected String getDbPassword() {
        return getDBPasswordNative();
    }

    private native byte[] getDeviceNameNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] getDeviceName() {
        DebugLog.logDebug("getDeviceName");
        updateDateTime();
        return getDeviceNameNative(year, month, day, hour, minute, second);
    }

    private native byte[] getFingerNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] getFinger() {
        DebugLog.logDebug("getFinger");
        updateDateTime();
        return getFingerNative(year, month, day, hour, minute, second);
    }

    private native byte[] getHeatBeatProNative(String name, int year, int month, int day, int hour, int mint, int second);

    protected byte[] getHeartbeatPro(String name) {
        DebugLog.logDebug("getHeatBeatPro");
        if (name == null || name.isEmpty()) {
            return null;
        }
        updateDateTime();
        return getHeatBeatProNative(name, year, month, day, hour, minute, second);
    }

    private native byte[] getInfoNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] getInfo() {
        DebugLog.logDebug("getInfo");
        updateDateTime();
        return getInfoNative(year, month, day, hour, minute, second);
    }

    private native byte[] getLogNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] getLog() {
        DebugLog.logDebug("getLog");
        updateDateTime();
        return getLogNative(year, month, day, hour, minute, second);
    }

    private native byte[] getRegisterIDNative(byte[] data);

    /**
     * Like getAuthorCode, forwards data directly with no timestamp.
     */
    protected byte[] getRegisterId(byte[] data) {
        return getRegisterIDNative(data);
    }

    private native byte[] openDoorNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] openDoor() {
        DebugLog.logDebug("openDoor");
        updateDateTime();
        return openDoorNative(year, month, day, hour, minute, second);
    }

    private native byte[] pairedDeviceVT20Native(byte[] name, int year, int month, int day, int hour, int mint, int second);

    // the id is colon separated hex bytes
    protected byte[] pairVt20Device(String uuid) {
        DebugLog.logDebug("vt20 paired");
        updateDateTime();
        // Each colon-separated piece is parsed as base 16 and cast to a byte, so "0A:FF" becomes
        // {10, -1} because 255 wraps to -1. A piece that is not hex makes Integer.valueOf throw
        // NumberFormatException, and a null uuid throws NullPointerException at split.
        String[] split = uuid.split(":");
        byte[] data = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            data[i] = (byte) Integer.valueOf(split[i], 16).intValue();
        }
        return pairedDeviceVT20Native(data, year, month, day, hour, minute, second);
    }

    private native byte[] pairedDeviceNewVTNative(String name, int year, int month, int day, int hour, int mint, int second);

    protected byte[] pairProDevice(String uuid) {
        DebugLog.logDebug("pro paired");
        // Only null is rejected; an empty string still goes to the native call.
        if (uuid == null) {
            return null;
        }
        updateDateTime();
        return pairedDeviceNewVTNative(uuid, year, month, day, hour, minute, second);
    }

    private native byte[] pairedDeviceNewVTProNative(int year, int month, int day, int hour, int mint, int second);

    protected byte[] pairNewProDevice() {
        DebugLog.logDebug("new pro paired");
        updateDateTime();
        return pairedDeviceNewVTProNative(year, month, day, hour, minute, second);
    }

    private native byte[] pairedDeviceProNative(byte[] pairedDeviceData, String name, int year, int month, int day, int hour, int mint, int second);

    /**
     * Neither argument is checked; both go to the native method exactly as given.
     */
    protected byte[] pairProDeviceWithName(byte[] pairedDeviceData, String name) {
        DebugLog.logDebug("new pro paired");
        updateDateTime();
        return pairedDeviceProNative(pairedDeviceData, name, year, month, day, hour, minute, second);
    }

    protected ResponseFrame parseResponse(byte[] responseData, Context context, String address, String deviceName, List<DeviceCallback> callbacks) {
        // With fewer than 20 bytes, every callback receives onError with code -4 and the method
        // returns null. Bytes after index 19 are never checked.
        if (responseData.length < 20) {
            DebugLog.logError("return data is short");
            for (DeviceCallback callback : callbacks) {
                callback.onError(address, deviceName, -4);
            }
            return null;
        }
        int checksum = 0;
        // Adds the first 16 bytes as unsigned values from 0 to 255, so the sum falls between 0 and
        // 4080.
        for (int i = 0; i < 16; i++) {
            checksum += (responseData[i] & 0xff);
        }
        // Bytes 16 to 19 form a little-endian integer: {0x10, 0x02, 0, 0} gives 16 + 2*256 = 528.
        // This value must equal the sum computed above.
        int receivedChecksum = (responseData[16] & 0xff) + (responseData[17] & 0xff) * 256 +
                (responseData[18] & 0xff) * 256 * 256 +
                (responseData[19] & 0xff) * 256 * 256 * 256;
        System.out.println("crc=" + receivedChecksum);
        System.out.println("mCrc=" + checksum);
        // On a mismatch every callback receives the same -4 code as for short data, so callers
        // cannot tell the two failures apart.
        if (receivedChecksum != checksum) {
            DebugLog.logError("return data crc error");
            for (DeviceCallback callback : callbacks) {
                callback.onError(address, deviceName, -4);
            }
            return null;
        }
        // Only this path produces a frame; it wraps the whole array, including any bytes beyond
        // the first 20.
        return new ResponseFrame(responseData, context);
    }

    private native byte[] registerDeviceNative(String name, int year, int month, int day, int hour, int mint, int second);

    protected byte[] registerDevice(String uuid) {
        DebugLog.logDebug("pro register");
        // Same rule as pairProDevice: only null is turned away, and an empty uuid still reaches
        // the native method.
        if (uuid == null) {
            return null;
        }
        updateDateTime();
        return registerDeviceNative(uuid, year, month, day, hour, minute, second);
    }

    private native byte[] setAlarmLevelNative(byte mask, int year, int month, int day, int hour, int mint, int second);

    /**
     * The byte mask is forwarded without narrowing, unlike setLuminance, which receives an int.
     */
    protected byte[] setAlarmLevel(byte mask) {
        DebugLog.logDebug("setAlarmLevel=" + mask);
        updateDateTime();
        return setAlarmLevelNative(mask, year, month, day, hour, minute, second);
    }

    private native byte[] setAuthorNative(byte[] name, byte[] sign);

    /**
     * Takes no timestamp and does not log; both arrays are forwarded unchecked.
     */
    protected byte[] setAuthor(byte[] name, byte[] sign) {
        return setAuthorNative(name, sign);
    }

}
