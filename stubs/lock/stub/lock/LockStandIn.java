/*
 * Stands in for the Bluetooth LE safe (the lock), a device the app finds, pairs with and controls.
 * It runs on Robolectric's Bluetooth shadows: it advertises under a name and address to the app's
 * LE scan, takes the app's GATT connection, offers the safe's service, reads the app's writes and
 * answers every request from the state it keeps (PIN, registration, auth code, clock, name,
 * settings, fingerprint users, log). Requests come as the native-lib stand-in
 * (stubs/native-lib/native-lib.c) builds them; this is its other side.
 */
package stub.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.albevo.garmevik.ble.BleService;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class LockStandIn {

    public static final UUID SERVICE = UUID.fromString("0e2d8b6d-8b5e-91d5-b370-6f0a1bc57ab3");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Request kinds (bytes 8, 9 of a request) and ids (bytes 10..11), as native-lib.c builds them. */
    static final int KIND_COMMAND = 0x01AC, KIND_AUTHOR = 0x81AD, KIND_HEARTBEAT = 0x82AD,
            KIND_PAIR_MAC = 0x36CD, KIND_PAIR_PIN = 0x37CD, KIND_HELLO = 0x3ACD,
            KIND_REGISTER = 0x45CD, KIND_PAIR_REGISTERED = 0x46CD;
    static final int OPEN = 0x01, SOUND = 0x02, LUMINANCE = 0x03, DELETE_USER = 0x04, DELETE_ALL_USER = 0x05,
            SYNC_TIME = 0x06, DISCONNECT = 0x07, CONTROLLER = 0x09, ALARM_LEVEL = 0x0A, TWO_FACTOR = 0x0B,
            SET_NAME = 0x0C, GET_NAME = 0x0D, GET_LOG = 0x0E, CLEAN_LOG = 0x0F, LOG_MODE = 0x10,
            GET_FINGER = 0x12, GET_INFO = 0x13, SOUND_VT20 = 0x14, DOOR_MODE = 0x15;

    /** Failures the lock answers with (bytes 10..11 of a failed reply). */
    public static final int BAD_CHECKSUM = 21001, UNSUPPORTED = 21003, WRONG_PIN = 21004,
            NO_SUCH_USER = 21006, NOT_PAIRED = 21012, BAD_AUTH_CODE = 21013, NOT_REGISTERED = 21021;

    /** What a test can do to the lock's next replies. */
    public enum Fault { CHECKSUM, SHORT }

    /** One request the lock read from the app. */
    public static class Request {
        public int kind;
        public int id;
        public byte[] authCode;
        public int time;
        public byte[] payload;
        public boolean enciphered;
    }

    // the device
    public final BluetoothDevice device;
    public final String address;
    private String name;
    public String pin;
    public int rssi = -60;

    // what it keeps; the settings are what the info reply (41002) carries
    public boolean registered;
    public byte[] registerId;
    public long clockOffsetMillis;
    public String deviceName = "";
    public int battery = 80;
    public boolean tamperAlarm;
    public boolean sound = true;
    public int luminance = 30;
    public boolean fingerFunctions = true;
    public int remoteMode = 0x12;
    public boolean charging;
    public int motionLevel = 0x20;
    public boolean motionAlarm;
    public boolean openAlarm;
    public boolean ready = true;
    public boolean dual;
    public boolean armed = true;
    public int dualInterval = 10;
    public boolean door = true;
    public int logMode;
    public int major = 1, minor = 2, firmware = 0x0103;
    public int openCount;
    /** Enrolled fingers, each {0x70 + user id, finger}. */
    public final List<byte[]> fingers = new ArrayList<>();
    /** Log records, 8 bytes each. */
    public final List<byte[]> log = new ArrayList<>();

    // the link
    public BluetoothGatt gatt;
    public boolean paired;
    /** Auth codes given out on this link and not used yet; a command spends one. */
    public final List<byte[]> authCodes = new ArrayList<>();
    public boolean notificationsEnabled;
    /** Characteristics its service lists before ffe1 (a service may hold more than one). */
    public final List<UUID> characteristicsBefore = new ArrayList<>();
    /** Out of reach with the link not dropped yet: the lock hears nothing the app writes. */
    public boolean unreachable;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback appCallback;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final List<Fault> faults = new ArrayList<>();
    private final Random random = new Random();
    private final Handler main = new Handler(Looper.getMainLooper());

    // what it recorded
    public final List<Request> requests = new ArrayList<>();
    /** Result codes of the replies sent, in order (before any fault was applied). */
    public final List<Integer> replyCodes = new ArrayList<>();

    private static Application boundApp;
    private static BleService bleService;

    public LockStandIn(BluetoothDevice device, String name, String pin) {
        this.device = device;
        this.address = device.getAddress();
        this.pin = pin;
        setName(name);
    }

    /**
     * Switches Bluetooth on, puts a lock with this name, address (upper case) and PIN in range,
     * lets the app bind BleService, and keeps advertising from then on.
     */
    public static LockStandIn putInRange(Application app, String name, String address, String pin) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LockStandIn lock = new LockStandIn(adapter.getRemoteDevice(address), name, pin);
        shadowOf(lock.device).setGattConnectionInterceptor(lock::onConnect);
        if (boundApp != app) {
            bleService = Robolectric.buildService(BleService.class).create().get();
            IBinder binder = bleService.onBind(new Intent(app, BleService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
            boundApp = app;
        }
        lock.keepAdvertising();
        return lock;
    }

    /** The BleService instance the app binds to. */
    public static BleService bleService() {
        return bleService;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        shadowOf(device).setName(name);
    }

    /** The type the app gives a lock by its name: "VT_PRO" 1, other "VT_" 2, anything else 0. */
    public int type() {
        return name.startsWith("VT_PRO") ? 1 : name.startsWith("VT_") ? 2 : 0;
    }

    /**
     * As a switched-on safe does while in range: every second, on the main looper (so on
     * Robolectric's clock), it answers each LE scan the app is running, whenever that scan began.
     */
    private void keepAdvertising() {
        main.postDelayed(() -> {
            advertise();
            keepAdvertising();
        }, 1000);
    }

    /** Answers every LE scan the app is running. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        // Only scans started with BluetoothAdapter.LeScanCallback hear this; unlike a real
        // advertiser, it reaches no BluetoothLeScanner ScanCallback.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The next count replies go out damaged as the fault says. */
    public void corruptNextReplies(Fault fault, int count) {
        for (int i = 0; i < count; i++) {
            faults.add(fault);
        }
    }

    /** The link drops (out of range, lock switched off): the app hears DISCONNECTED with this status. */
    public void dropLink(int status) {
        BluetoothGatt link = gatt;
        BluetoothGattCallback app = appCallback;
        endLink();
        if (link != null) {
            post(link, () -> app.onConnectionStateChange(link, status, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public void dropLink() {
        dropLink(BluetoothGatt.GATT_SUCCESS);
    }

    /** Adds a log record for an event (LogListActivity's event codes), with the user for event 2. */
    public void record(int event, int userId) {
        byte[] entry = new byte[8];
        entry[0] = 0x01;
        entry[1] = (byte) event;
        entry[2] = (byte) (userId > 0 ? 0x70 + userId : 0);
        putInt(entry, 4, packTime(clock()));
        log.add(entry);
    }

    public void addFinger(int userId, int finger) {
        fingers.add(new byte[]{(byte) (0x70 + userId), (byte) finger});
    }

    public String pin8() {
        String p = pin;
        while (p.length() < 8) {
            p = "0" + p;
        }
        return p;
    }

    /** The lock's clock, which a time sync sets. */
    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMillis);
        return c;
    }

    // ---- the GATT side ----

    private void onConnect(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        for (UUID other : characteristicsBefore) {
            service.addCharacteristic(new BluetoothGattCharacteristic(other, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
        }
        service.addCharacteristic(ch);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(ch);
        endLink();
        gatt = newGatt;
        characteristic = ch;
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        appCallback = app;
        shadowOf(newGatt).setGattCallback(new Tap(app));
        post(newGatt, () -> app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private void endLink() {
        gatt = null;
        paired = false;
        authCodes.clear();
        notificationsEnabled = false;
        incoming.reset();
    }

    /** Runs later on the main looper, as a phone delivers GATT events; nothing reaches a closed GATT. */
    private void post(BluetoothGatt link, Runnable event) {
        // Android calls a BluetoothGattCallback on a background thread unless connectGatt was
        // given a Handler. Here every GATT event runs on the main looper instead, so it happens
        // only when a test idles that looper.
        main.post(() -> {
            if (!shadowOf(link).isClosed()) {
                event.run();
            }
        });
    }

    /** Sits between the GATT and the app's callback: reads the app's writes, delays state changes. */
    private class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED && g == gatt) {
                endLink();
            }
            post(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (g == gatt && !unreachable) {
                receive(ch.getValue());
            }
            app.onCharacteristicWrite(g, ch, status);
        }
    }

    /** Gathers a message from 0x01 to 0xFF, then reads it. */
    private void receive(byte[] chunk) {
        if (chunk == null || chunk.length == 0) {
            return;
        }
        if (chunk[0] == 0x01) {
            incoming.reset();
        }
        incoming.write(chunk, 0, chunk.length);
        if (chunk[chunk.length - 1] != (byte) 0xFF) {
            return;
        }
        byte[] text = incoming.toByteArray();
        incoming.reset();
        if (text[0] != 0x01) {
            return;
        }
        byte[] frame = new byte[(text.length - 2) / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) ((text[1 + 2 * i] - 'a') * 16 + (text[2 + 2 * i] - 'a'));
        }
        answer(frame);
    }

    // ---- the lock's side of the protocol ----

    private void answer(byte[] frame) {
        boolean enciphered = frame.length >= 20 && (frame[14] != 0 || frame[15] != 0);
        byte[] plain = enciphered ? Codec.decipher(frame, pin8()) : frame;
        if (plain.length < 20 || Codec.readInt(plain, 16) != Codec.sum(plain)) {
            // a frame that does not decipher under the lock's PIN was sent under another PIN
            fail(enciphered ? WRONG_PIN : BAD_CHECKSUM);
            return;
        }
        Request r = new Request();
        r.authCode = Arrays.copyOfRange(plain, 0, 4);
        r.time = Codec.readInt(plain, 4);
        r.kind = (plain[8] & 0xFF) << 8 | plain[9] & 0xFF;
        r.id = (plain[10] & 0xFF) | (plain[11] & 0xFF) << 8;
        int length = Math.min(Codec.readInt(plain, 12), plain.length - 20);
        r.payload = Arrays.copyOfRange(plain, 20, 20 + Math.max(length, 0));
        r.enciphered = enciphered;
        requests.add(r);
        byte[] p = r.payload;
        int type = type();
        switch (r.kind) {
            case KIND_PAIR_MAC:
                if (type != 0) {
                    fail(UNSUPPORTED);
                } else if (!Arrays.equals(p, macBytes())) {
                    fail(WRONG_PIN);
                } else {
                    pair(enciphered);
                }
                return;
            case KIND_PAIR_PIN:
                if (type != 1) {
                    fail(UNSUPPORTED);
                } else if (!pin8().equals(new String(p))) {
                    fail(WRONG_PIN);
                } else {
                    pair(enciphered);
                }
                return;
            case KIND_HELLO:
                if (type != 2) {
                    fail(UNSUPPORTED);
                } else {
                    reply(41030, new byte[]{(byte) major, (byte) minor, (byte) firmware, (byte) (firmware >> 8)}, null, enciphered);
                }
                return;
            case KIND_REGISTER:
                if (type != 2) {
                    fail(UNSUPPORTED);
                } else if (!pin8().equals(new String(p))) {
                    fail(WRONG_PIN);
                } else {
                    registerId = new byte[8];
                    random.nextBytes(registerId);
                    registered = true;
                    reply(41031, registerId, null, enciphered);
                }
                return;
            case KIND_PAIR_REGISTERED:
                if (type != 2) {
                    fail(UNSUPPORTED);
                } else if (!pin8().equals(first(p))) {
                    fail(WRONG_PIN);
                } else if (!registered || !Arrays.equals(rest(p), registerId)) {
                    fail(NOT_REGISTERED);
                } else {
                    pair(enciphered);
                }
                return;
            case KIND_AUTHOR:
                String pinSent = type == 2 ? first(p) : new String(p);
                if (!paired) {
                    fail(NOT_PAIRED);
                } else if (type == 2 && (!registered || !Arrays.equals(rest(p), registerId))) {
                    fail(NOT_REGISTERED);
                } else if (!pin8().equals(pinSent)) {
                    fail(WRONG_PIN);
                } else {
                    byte[] code = new byte[4];
                    random.nextBytes(code);
                    authCodes.add(code);
                    reply(41001, new byte[0], code, enciphered);
                }
                return;
            case KIND_HEARTBEAT:
                if (!paired) {
                    fail(NOT_PAIRED);
                } else {
                    reply(41016, new byte[0], null, enciphered);
                }
                return;
            case KIND_COMMAND:
                if (!paired) {
                    fail(NOT_PAIRED);
                } else if (!spend(r.authCode)) {
                    fail(BAD_AUTH_CODE);
                } else {
                    command(r, enciphered);
                }
                return;
            default:
                fail(UNSUPPORTED);
        }
    }

    private boolean spend(byte[] code) {
        for (byte[] given : authCodes) {
            if (Arrays.equals(given, code)) {
                authCodes.remove(given);
                return true;
            }
        }
        return false;
    }

    private void pair(boolean enciphered) {
        int code = paired ? 41015 : 41014;
        paired = true;
        reply(code, new byte[0], null, enciphered);
    }

    private void command(Request r, boolean enciphered) {
        byte[] p = r.payload;
        int arg = p.length > 0 ? p[0] & 0xFF : 0;
        switch (r.id) {
            case OPEN:
                openCount++;
                record(3, 0);
                reply(41007, new byte[0], null, enciphered);
                return;
            case SOUND:
            case SOUND_VT20:
                sound = r.id == SOUND ? arg != 0 : !sound;
                record(sound ? 12 : 13, 0);
                reply(41008, new byte[0], null, enciphered);
                return;
            case LUMINANCE:
                luminance = arg;
                record(14, 0);
                reply(41009, new byte[0], null, enciphered);
                return;
            case DELETE_USER:
                for (byte[] finger : fingers) {
                    if (Arrays.equals(finger, p)) {
                        fingers.remove(finger);
                        record(10, (finger[0] & 0xFF) - 0x70);
                        reply(41010, new byte[0], null, enciphered);
                        return;
                    }
                }
                fail(NO_SUCH_USER);
                return;
            case DELETE_ALL_USER:
                fingers.clear();
                reply(41011, new byte[0], null, enciphered);
                return;
            case SYNC_TIME:
                clockOffsetMillis = unpackTime(r.time).getTimeInMillis() - System.currentTimeMillis();
                record(36, 0);
                reply(41012, new byte[0], null, enciphered);
                return;
            case DISCONNECT:
                reply(41013, new byte[0], null, enciphered);
                paired = false;
                authCodes.clear();
                return;
            case CONTROLLER:
                remoteMode = arg;
                record(arg == 0x10 ? 18 : arg == 0x11 ? 17 : 19, 0);
                reply(41017, new byte[0], null, enciphered);
                return;
            case ALARM_LEVEL:
                motionLevel = arg;
                record(arg - 0x20 + 20, 0);
                reply(41018, new byte[0], null, enciphered);
                return;
            case TWO_FACTOR:
                dual = arg != 0;
                record(dual ? 27 : 28, 0);
                reply(41020, new byte[0], null, enciphered);
                return;
            case SET_NAME:
                deviceName = new String(p).trim();
                record(29, 0);
                reply(41021, new byte[0], null, enciphered);
                return;
            case GET_NAME:
                if (deviceName.isEmpty()) {
                    reply(41023, new byte[0], null, enciphered);
                } else {
                    reply(41022, deviceName.getBytes(), null, enciphered);
                }
                return;
            case GET_LOG:
                if (log.isEmpty()) {
                    reply(41006, new byte[0], null, enciphered);
                } else {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (byte[] entry : log) {
                        all.write(entry, 0, entry.length);
                    }
                    reply(41005, all.toByteArray(), null, enciphered);
                }
                return;
            case CLEAN_LOG:
                log.clear();
                reply(41024, new byte[0], null, enciphered);
                return;
            case LOG_MODE:
                logMode = arg;
                reply(arg == 3 ? 41026 : 41025, new byte[0], null, enciphered);
                return;
            case GET_FINGER:
                if (fingers.isEmpty()) {
                    reply(41004, new byte[0], null, enciphered);
                } else {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (byte[] finger : fingers) {
                        all.write(finger, 0, finger.length);
                    }
                    reply(41003, all.toByteArray(), null, enciphered);
                }
                return;
            case GET_INFO:
                reply(41002, settings(), null, enciphered);
                return;
            case DOOR_MODE:
                door = arg != 0;
                record(door ? 33 : 34, 0);
                reply(41029, new byte[0], null, enciphered);
                return;
            default:
                fail(UNSUPPORTED);
        }
    }

    private byte[] settings() {
        return new byte[]{
                (byte) battery,
                (byte) (tamperAlarm ? 1 : 0),
                (byte) (sound ? 0xFF : 0),
                (byte) luminance,
                (byte) (fingerFunctions ? 0xFF : 0),
                (byte) remoteMode,
                (byte) (charging ? 0xF0 : 0),
                (byte) motionLevel,
                (byte) (motionAlarm ? 0x2F : 0),
                (byte) (openAlarm ? 0x80 : 0),
                (byte) (ready ? 0x0F : 0),
                (byte) (dual ? 0x0F : armed ? 0x01 : 0),
                (byte) dualInterval,
                (byte) (door ? 0x0F : 0)};
    }

    private void fail(int code) {
        reply(code, new byte[0], null, false);
    }

    /** Sends a reply frame: result code and command code are both code; enciphered under the PIN if asked. */
    private void reply(int code, byte[] payload, byte[] head, boolean encipher) {
        replyCodes.add(code);
        byte[] frame = new byte[20 + payload.length];
        if (head != null) {
            System.arraycopy(head, 0, frame, 0, 4);
        }
        putInt(frame, 4, packTime(clock()));
        frame[8] = frame[10] = (byte) code;
        frame[9] = frame[11] = (byte) (code >> 8);
        putInt(frame, 12, payload.length);
        putInt(frame, 16, Codec.sum(frame));
        System.arraycopy(payload, 0, frame, 20, payload.length);
        Fault fault = faults.isEmpty() ? null : faults.remove(0);
        if (fault == Fault.CHECKSUM) {
            frame[16]++;
        }
        if (encipher) {
            frame = Codec.encipher(frame, pin8());
        }
        if (fault == Fault.SHORT) {
            frame = Arrays.copyOf(frame, 10);
        }
        notifyApp(frame);
    }

    /**
     * Transport: 0x01, two letters 'a'..'p' per byte, 0xFF; notifications of up to 20 bytes, sent
     * only once the app has enabled them, as a real peripheral does.
     */
    private void notifyApp(byte[] frame) {
        byte[] text = new byte[frame.length * 2 + 2];
        text[0] = 0x01;
        text[text.length - 1] = (byte) 0xFF;
        for (int i = 0; i < frame.length; i++) {
            text[1 + 2 * i] = (byte) (((frame[i] >> 4) & 0x0F) + 'a');
            text[2 + 2 * i] = (byte) ((frame[i] & 0x0F) + 'a');
        }
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic ch = characteristic;
        BluetoothGattCallback app = appCallback;
        if (link == null || !notificationsEnabled) {
            return;
        }
        for (int start = 0; start < text.length; start += 20) {
            byte[] chunk = Arrays.copyOfRange(text, start, Math.min(start + 20, text.length));
            post(link, () -> {
                ch.setValue(chunk);
                app.onCharacteristicChanged(link, ch);
            });
        }
    }

    // ---- helpers ----

    private byte[] macBytes() {
        String[] parts = address.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** The length-prefixed first field of a two-field payload, as text. */
    private static String first(byte[] p) {
        int n = p.length > 0 ? Math.min(p[0] & 0xFF, p.length - 1) : 0;
        return new String(p, Math.min(1, p.length), n);
    }

    /** What follows the first field of a two-field payload. */
    private static byte[] rest(byte[] p) {
        int n = p.length > 0 ? Math.min(p[0] & 0xFF, p.length - 1) : 0;
        return Arrays.copyOfRange(p, Math.min(1 + n, p.length), p.length);
    }

    static int packTime(Calendar c) {
        int year = Math.max(c.get(Calendar.YEAR) - 2016, 0);
        return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | year << 26;
    }

    static Calendar unpackTime(int w) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((w >>> 26) + 2016, ((w >> 22) & 15) - 1, (w >> 17) & 31, (w >> 12) & 31, (w >> 6) & 63, w & 63);
        return c;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    /** The cipher and checksum of the native-lib stand-in, from the lock's side. */
    static class Codec {
        static final int MARK = 0xE5, MARK_SPECIAL = 0x5A, MARK_PLAIN = 0xA5, SPECIAL_SEED = 0xA5C3E1F7;

        static int sum(byte[] frame) {
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += frame[i] & 0xFF;
            }
            return sum;
        }

        static int readInt(byte[] b, int at) {
            return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
        }

        static byte[] encipher(byte[] frame, String key) {
            return apply(frame, key, true, false);
        }

        static byte[] decipher(byte[] frame, String key) {
            return apply(frame, key, false, false);
        }

        static byte[] apply(byte[] in, String key, boolean encode, boolean special) {
            byte[] out = in.clone();
            if (out.length < 20) {
                return out;
            }
            if (!encode) {
                special = (in[15] & 0xFF) == MARK_SPECIAL;
            }
            int h = 0x811C9DC5;
            for (byte b : key.getBytes()) {
                h ^= b & 0xFF;
                h *= 16777619;
            }
            if (special) {
                h ^= SPECIAL_SEED;
            }
            int x = h == 0 ? 1 : h;
            for (int i = 0; i < out.length; i++) {
                x ^= x << 13;
                x ^= x >>> 17;
                x ^= x << 5;
                out[i] ^= (byte) (x >>> 24);
            }
            out[14] = (byte) (encode ? MARK : 0);
            out[15] = (byte) (encode ? (special ? MARK_SPECIAL : MARK_PLAIN) : 0);
            return out;
        }
    }
}
