/*
 * Decodes device frames that start with a 20-byte header: multi-byte fields are little-endian,
 * bytes 8-9 hold a result code, 10-11 a command, 12-15 a payload length, 16-19 a checksum and 4-7
 * a packed timestamp. dispatchResponse checks length, checksum and result code, reports failures
 * to every listener through onError, and returns 0 when it stopped the frame, otherwise a command
 * or result code. dispatchData does no length-of-header or checksum check of its own and turns the
 * payload into settings, finger lists, log records, status numbers or text. The checksum failure
 * counter is static, so it is shared by all calls for all devices.
 */
package app.device.response;

import com.garmevik.sdk.core.Garmevik;

import app.callback.DeviceCallback;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

public class ResponseDispatcher {

    /**
     * Counts checksum failures for device type 2 only; being static it spans calls for every
     * address, and it returns to 0 only when a frame passes the checksum with result code 41001.
     */
    private static int crcErrorCount = 0;

    /**
     * Reads the 16-bit little-endian command from bytes 10 and 11 with no length or checksum
     * check, so the array must hold at least 12 bytes; for example 0x29, 0xA0 gives 41 + 160 * 256
     * = 41001.
     */
    public static int readCommand(byte[] bytes) {
        return unsignedByteToInt(bytes[10]) + unsignedByteToInt(bytes[11]) * 256;
    }

    /**
     * Returns 0 when the frame is rejected or a known failure was reported, the result code for
     * failed 21002 and 21003, 21021 or 21022 for those commands, and the command code in every
     * other case, including failures whose command has no case below. Listeners are notified in
     * list order, and an empty list means nothing is reported.
     */
    public static int dispatchResponse(String address, String deviceName, byte[] bytes, List<DeviceCallback> listener) {
        // Twenty bytes is the full header, so this check keeps every index read below, up to 19,
        // inside the array; a short frame sends onError code -4 and returns 0.
        if (bytes.length < 20) {
            DebugLog.logError("return data is short");
            for (int j = 0; j < listener.size(); j++) {
                listener.get(j).onError(address, deviceName, -4);
            }
            return 0;
        }
        // Both codes are 16-bit little-endian and are read before the checksum, so the command is
        // already known when a checksum failure is logged.
        int responseCode = unsignedByteToInt(bytes[8]) + unsignedByteToInt(bytes[9]) * 256;
        int operationCode = unsignedByteToInt(bytes[10]) + unsignedByteToInt(bytes[11]) * 256;
        // Checksum is the plain byte sum of the 16-byte header
        int checksum = 0;
        for (int i = 0; i < 16; ++i) {
            checksum += unsignedByteToInt(bytes[i]);
        }
        // The received checksum is a 32-bit little-endian value, so a header whose bytes sum to
        // 300 (0x12C) must carry 0x2C, 0x01, 0x00, 0x00 in bytes 16 to 19. Sixteen bytes sum to at
        // most 4080, so the int sum never overflows.
        int checksumReceived = unsignedByteToInt(bytes[16]) + unsignedByteToInt(bytes[17]) * (1 << 8) + unsignedByteToInt(bytes[18]) * (1 << 16) + unsignedByteToInt(bytes[19]) * (1 << 24);
        if (checksum != checksumReceived) {
            //CRC error
            DebugLog.logError("crc error");
            DebugLog.logError("param=" + operationCode);
            // Device type 2 tolerates two bad checksums: the counter goes 0 to 1 and 1 to 2 with
            // no callback, the third failure makes it 3 and sends -6, and each later failure does
            // too until a frame with result 41001 resets it. Other device types send -5 on the
            // first failure and leave the counter alone.
            if (Garmevik.getInstance().getDeviceType() == 2) {
                DebugLog.logError("crcErrorCount=" + crcErrorCount);
                crcErrorCount++;
                if (crcErrorCount > 2) {
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -6);
                    }
                }
            } else {
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onError(address, deviceName, -5);
                }
            }
            // A failed checksum returns 0 whether or not any listener was notified.
            return 0;
        }
        // Every frame that passes the checksum logs its command at error level.
        DebugLog.logError("param=" + operationCode);
        // The reset happens only after the checksum has passed, so a corrupted frame that happens
        // to carry 41001 never clears the counter.
        if (responseCode == 41001) {
            crcErrorCount = 0;
        }
        // Results under 41000 are failures, keyed by the command field. Each known failure maps to
        // one listener error code; 21001 gives -5 and 21004 gives -6, the same as the checksum
        // path.
        if (responseCode < 41000) {
            DebugLog.logError("operation failed=" + operationCode);
            // Any result below 41000 is treated alike; the outcome depends only on the command
            // field, and commands without a case here fall out of the switch and return the
            // command code with no callback.
            switch (operationCode) {
                case 21001:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -5);
                    }
                    return 0;
                // These two failures notify nobody and return the result code itself, which is
                // below 41000.
                case 21002:
                case 21003:
                    return responseCode;
                // From 21004 through 21019 the listener code is -(command - 20998), for example
                // 21010 gives -12, and each of these returns 0 after notifying.
                case 21004:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -6);
                    }
                    return 0;
                case 21005:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -7);
                    }
                    return 0;
                case 21006:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -8);
                    }
                    return 0;
                case 21007:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -9);
                    }
                    return 0;
                case 21008:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -10);
                    }
                    return 0;
                case 21009:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -11);
                    }
                    return 0;
                case 21010:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -12);
                    }
                    return 0;
                case 21011:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -13);
                    }
                    return 0;
                case 21012:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -14);
                    }
                    return 0;
                case 21013:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -15);
                    }
                    return 0;
                case 21014:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -16);
                    }
                    return 0;
                case 21015:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -17);
                    }
                    return 0;
                case 21016:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -18);
                    }
                    return 0;
                case 21017:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -19);
                    }
                    return 0;
                case 21018:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -20);
                    }
                    return 0;
                case 21019:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -21);
                    }
                    return 0;
                // 21020 breaks that pattern: it reports -25 and, unlike the other notified
                // failures, returns 21021 instead of 0, the same value a failed 21021 returns
                // without notifying anyone.
                case 21020:
                    for (int j = 0; j < listener.size(); j++) {
                        listener.get(j).onError(address, deviceName, -25);
                    }
                    return 21021;
                case 21021:
                    return 21021;
                case 21022:
                    return 21022;
            }
        }
        // Reached for every result of 41000 or above and for failures with an unlisted command; no
        // listener is called on this path.
        return operationCode;
    }

    /**
     * Decodes the payload according to the command and delivers it to each listener; it checks
     * neither result code nor checksum and reads bytes 4 to 15 before any length check, so callers
     * must pass at least 16 bytes. Commands without a case, such as 41001, 41016 or 41019, deliver
     * nothing.
     */
    public static void dispatchData(String address, String deviceName, byte[] bytes, List<DeviceCallback> listener) {

        int dataLength = unsignedByteToInt(bytes[12]) + unsignedByteToInt(bytes[13]) * 256 + unsignedByteToInt(bytes[14]) * (1 << 16) + unsignedByteToInt(bytes[15]) * (1 << 24);
        int operationCode = unsignedByteToInt(bytes[10]) + unsignedByteToInt(bytes[11]) * 256;
        // Timestamp bit-packed into bytes 4..7
        int year = ((unsignedByteToInt(bytes[7])) >> 2) + 2016;
        // Taken as one 32-bit value from byte 7 down to byte 4, the fields are 6 bits of year
        // offset, 4 of month, 5 of day, 5 of hour, 6 of minute and 6 of second, so years run 2016
        // to 2079; month takes two bits from byte 7 and two from the top of byte 6.
        int month = ((unsignedByteToInt(bytes[7]) & 3) << 2) + ((unsignedByteToInt(bytes[6])) >> 6);
        int day = ((unsignedByteToInt(bytes[6]) >> 1) & 31);
        int hour = ((unsignedByteToInt(bytes[6]) & 1) << 4) + ((unsignedByteToInt(bytes[5])) >> 4);
        // For example byte 5 = 0x3A and byte 4 = 0x5E give minute (10 << 2) + 1 = 41, second 94 &
        // 63 = 30, and contribute 3 to the hour.
        int minute = ((unsignedByteToInt(bytes[5]) & 15) << 2) + ((unsignedByteToInt(bytes[4])) >> 6);
        int second = (unsignedByteToInt(bytes[4]) & 63);

        final int headerLength = 20;
        // The declared length is trusted only up to what the array holds after the header: a
        // 30-byte frame declaring 50 is read as 10, and a frame under 20 bytes as 0, which keeps
        // the loops over the payload inside the array.
        if (dataLength > bytes.length - headerLength) {
            dataLength = Math.max(bytes.length - headerLength, 0);
        }
        switch (operationCode) {
            case 41002: {
                DeviceSettings settings = new DeviceSettings();
                settings.setYear(year);
                settings.setMonth(month);
                settings.setDay(day);
                settings.setHour(hour);
                settings.setMinute(minute);
                settings.setSecond(second);
                DebugLog.logDebug("receive base info");
                // The first five payload bytes are read without checking the clamped length, so
                // this case needs at least 25 bytes; brightness is 100 minus the signed byte, so
                // 0x0A gives 90 and 0xFF gives 101.
                settings.setBatteryLevel(unsignedByteToInt(bytes[headerLength]));
                settings.setTamperAlarm(bytes[headerLength + 1] != (byte) 0);
                settings.setSoundEnabled(bytes[headerLength + 2] == (byte) 0xFF);
                settings.setBrightness(100 - bytes[headerLength + 3]);
                settings.setFingerEnabled(bytes[headerLength + 4] == (byte) 0xFF);
                // The extended block reads up to index 32 and needs more than 32 bytes; shorter
                // frames leave these setters uncalled, and remote mode and motion level are stored
                // as signed bytes.
                if (bytes.length > headerLength + 12) {
                    settings.setCharging(bytes[headerLength + 6] == (byte) 0xF0);
                    settings.setRemoteMode(bytes[headerLength + 5]);
                    settings.setMotionLevel(bytes[headerLength + 7]);
                    settings.setMotionAlarm(bytes[headerLength + 8] == (byte) 0x2F);
                    settings.setOpenAlarm(bytes[headerLength + 9] == (byte) 0x80);
                    settings.setReady(bytes[headerLength + 10] == (byte) 0x0F);
                    settings.setDualEnabled(bytes[headerLength + 11] == (byte) 0x0F);
                    // Any non-zero byte counts as armed, while dual needs exactly 0x0F.
                    settings.setArmed(bytes[headerLength + 11] != (byte) 0x00);
                    settings.setDualInterval(unsignedByteToInt(bytes[headerLength + 12]));
                }
                // The door flag sits one byte further and has its own check, so a 33-byte frame
                // sets the extended block but not this flag.
                if (bytes.length > headerLength + 13) {
                    settings.setDoorEnabled(bytes[headerLength + 13] == (byte) 0x0F);
                }
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onSettings(address, deviceName, settings);
                }
                break;
            }
            case 41003: {
                // Every listener receives this same list instance, so a listener that changes it
                // affects those called after it.
                List<DevicePacket> fingers = new ArrayList<>();
                DebugLog.logDebug("receive finger info");
                // Each finger takes two bytes, and an odd trailing byte is dropped. The user id
                // is the first byte minus 112, so 0x71 gives 1.
                for (int i = 0; i + 1 < dataLength; i += 2) {
                    DevicePacket user = new DevicePacket();
                    user.setUserId(unsignedByteToInt(bytes[headerLength + i]) - 112);
                    user.setPayload(new byte[]{bytes[headerLength + i], bytes[headerLength + i + 1]});
                    fingers.add(user);
                }
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onFingers(address, deviceName, fingers);
                }
                break;
            }
            case 41004:
                // A no-data reply still calls onFingers, with a new empty list for each listener.
                DebugLog.logDebug("no finger info");
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onFingers(address, deviceName, new ArrayList<>());
                }
                break;
            case 41005: {
                // Log payloads are 8-byte records, each optionally preceded by a 0x80 byte that is
                // skipped; within a record byte 1 is the event code, byte 2 the user byte and
                // bytes 4 to 7 the packed time, while bytes 0 and 3 are not read.
                List<DeviceStatus> stats = new ArrayList<>();
                DebugLog.logDebug("receive log");
                System.out.println("log data length" + dataLength);
                int i = 0;
                while (i < dataLength) {
                    DeviceStatus stat = new DeviceStatus();
                    if (bytes[headerLength + i] == (byte) 0x80) {
                        System.out.println("0x80==data[" + (headerLength + i) + "]");
                        i += 1;
                    }
                    // A record whose last byte would fall at or past the clamped length or the
                    // array end stops parsing: listeners get the records so far and the method
                    // returns, skipping the count log. For example a 20-byte payload gives records
                    // at 0 and 8, and the 4 bytes left at 16 trigger this exit.
                    if ((i + 7) >= dataLength || (headerLength + i + 7) >= bytes.length) {
                        DebugLog.logError("(i + 7)=" + (i + 7));
                        DebugLog.logError("dataLength=" + dataLength);
                        for (int j = 0; j < listener.size(); j++) {
                            listener.get(j).onLogs(address, deviceName, stats);
                        }
                        return;
                    }
                    // Time bytes 01 00 00 00 mark a record with no time, reported as all-zero
                    // fields instead of going through the bit layout.
                    if ((bytes[headerLength + i + 4] == (byte) 0x01) && (bytes[headerLength + i + 5] == (byte) 0x0) && (bytes[headerLength + i + 6] == (byte) 0x0) && (bytes[headerLength + i + 7] == (byte) 0x0)) {
                        stat.setYear(0);
                        stat.setMonth(0);
                        stat.setDay(0);
                        stat.setHour(0);
                        stat.setMinute(0);
                        stat.setSecond(0);
                    } else {
                        // Uses the same packing as the header timestamp.
                        stat.setYear(((unsignedByteToInt(bytes[headerLength + i + 7]) & 0xff) >> 2) + 2016);
                        stat.setMonth(((unsignedByteToInt(bytes[headerLength + i + 7]) & 0xff & 3) << 2) + ((unsignedByteToInt(bytes[headerLength + i + 6]) & 0xff) >> 6));
                        stat.setDay(((unsignedByteToInt(bytes[headerLength + i + 6]) & 0xff) >> 1) & 31);
                        stat.setHour(((unsignedByteToInt(bytes[headerLength + i + 6]) & 0xff & 1) << 4) + ((unsignedByteToInt(bytes[headerLength + i + 5]) & 0xff) >> 4));
                        stat.setMinute(((unsignedByteToInt(bytes[headerLength + i + 5]) & 0xff & 15) << 2) + ((unsignedByteToInt(bytes[headerLength + i + 4]) & 0xff) >> 6));
                        stat.setSecond(unsignedByteToInt(bytes[headerLength + i + 4]) & 0xff & 63);
                    }
                    // The event code keeps the signed byte value, so codes 0x80 and above arrive
                    // negative.
                    stat.setEventCode(bytes[headerLength + i + 1]);
                    // Only records whose byte 1 is 0x02 get a user id: byte 2 minus 112, or -1
                    // when byte 2 is 0 or 1.
                    if (bytes[headerLength + i + 1] == (byte) 0x02) {
                        if ((unsignedByteToInt(bytes[headerLength + i + 2]) & 0xff) <= 1) {
                            stat.setUserId(-1);
                        } else {
                            stat.setUserId(unsignedByteToInt(bytes[headerLength + i + 2]) - 112);
                        }
                    }
                    stats.add(stat);
                    // The step is 8 after the optional skip, so a record with a 0x80 prefix
                    // consumes 9 payload bytes.
                    i += 8;
                }
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onLogs(address, deviceName, stats);
                }
                DebugLog.logDebug("log length=" + stats.size());
                break;
            }
            case 41006:
                DebugLog.logDebug("no log");
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onLogs(address, deviceName, new ArrayList<>());
                }
                break;
            // These commands read no payload and only pass a fixed number to onStatus: 41007 to
            // 41013 give 1 to 7, 41014 and 41015 both give 8, 41017 gives 9, 41018 10, 41020 11,
            // 41021 12, 41024 to 41026 give 15 to 17, and 41029 gives 21.
            case 41007:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 1);
                }
                break;
            case 41008:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 2);
                }
                break;
            case 41009:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 3);
                }
                break;
            case 41010:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 4);
                }
                break;
            case 41011:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 5);
                }
                break;
            case 41012:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 6);
                }
                break;
            case 41013:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 7);
                }
                break;
            case 41014:
            case 41015:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 8);
                }
                break;
            case 41017:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 9);
                }
                break;
            case 41018:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 10);
                }
                break;
            case 41020:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 11);
                }
                break;
            case 41021:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 12);
                }
                break;
            case 41022: {
                // Each payload byte becomes one char through a signed cast, so bytes 0x80 and
                // above map to U+FF80 to U+FFFF; trim then removes leading and trailing chars up
                // to U+0020, such as zero padding.
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < dataLength; ++i) {
                    stringBuilder.append((char) bytes[headerLength + i]);
                }
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onText(address, deviceName, stringBuilder.toString().trim());
                }
                break;
            }
            // An empty-text reply still calls onText, with an empty string.
            case 41023:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onText(address, deviceName, "");
                }
                break;
            case 41024:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 15);
                }
                break;
            case 41025:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 16);
                }
                break;
            case 41026:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 17);
                }
                break;
            case 41029:
                for (int j = 0; j < listener.size(); j++) {
                    listener.get(j).onStatus(address, deviceName, 21);
                }
                break;
        }
    }

    /**
     * Masking maps the signed range -128..127 onto 0..255, so 0xFF reads as 255 instead of -1.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
