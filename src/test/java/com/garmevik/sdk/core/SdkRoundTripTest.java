/*
 * Runs the app's BLE SDK end to end against LockStandIn, which answers each request from state the
 * test can set or corrupt. connect registers GattEventReceiver and binds BleService with the
 * lock's address. send calls Garmevik.controlDevice, and settle lets the queued writes,
 * notifications and broadcasts run. Results come back into Recorder as status codes, error codes
 * or parsed data, and the tests compare them with the lock's own record of what it saw, with the
 * SQLCipher-opened register table, or with BleService's connected flag.
 */
package com.garmevik.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.receiver.GattEventReceiver;
import app.callback.DeviceCallback;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import database.DatabaseHelper;
import net.sqlcipher.database.SQLiteDatabase;
import stub.lock.LockStandIn;

/**
 * The SDK round trip: BleService links to the lock stand-in, Garmevik and OrderUtilsPro (with the
 * native stand-in) build the requests, the lock answers from its state, and GattEventReceiver,
 * ResponseDispatcher and Garmevik bring the answers back to a DeviceCallback.
 */
public class SdkRoundTripTest extends AppTestSupport {

    /**
     * These action strings must match the broadcasts BleService sends; the first test listens for
     * them directly.
     */
    private static final String CONNECTED = "com.albevo.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String DISCOVERED = "com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String DISCONNECTED = "com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED";

    /** What reaches the app's callback. */
    private static class Recorder implements DeviceCallback {
        final List<Integer> statuses = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * The data fields keep only the latest delivery and send never resets them, so an
         * assertNull on settings holds only while no settings reply has arrived in that test.
         */
        DeviceSettings settings;
        List<DevicePacket> fingers;
        List<DeviceStatus> logs;
        String text;

        public void onStatus(String address, String name, int status) {
            statuses.add(status);
        }

        public void onError(String address, String name, int error) {
            errors.add(error);
        }

        public void onFingers(String address, String name, List<DevicePacket> list) {
            fingers = list;
        }

        public void onSettings(String address, String name, DeviceSettings s) {
            settings = s;
        }

        public void onLogs(String address, String name, List<DeviceStatus> list) {
            logs = list;
        }

        public void onText(String address, String name, String t) {
            text = t;
        }
    }

    private final Recorder rec = new Recorder();

    @Before
    public void listen() {
        Garmevik.getInstance().addGarmevikListener(rec);
    }

    /** Puts the lock in range and links to it as the screens do: GattEventReceiver, then BleService bound with the address. */
    private LockStandIn connect(String name, String mac, String pin) {
        // The SDK is told the lock's type before any request. LockStandIn.type derives the type
        // from the name prefix, and each type pairs differently.
        LockStandIn lock = lockInRange(name, mac, pin);
        Garmevik.getInstance().setDeviceType(lock.type());
        // The receiver is registered before the bind so that the CONNECTED and DISCOVERED
        // broadcasts that follow the bind reach it.
        app.registerReceiver(new GattEventReceiver(), GattEventReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        app.bindService(new Intent(app, BleService.class), new BleServiceConnection(mac), Context.BIND_AUTO_CREATE);
        settle();
        return lock;
    }

    /** A type-2 lock, registered (control 22) and paired. */
    private LockStandIn registered(String name, String mac) {
        LockStandIn lock = connect(name, mac, "1234");
        // On a type-2 lock, pairing (control 8) before registration reports 23. Registering with
        // control 22 then reports 22 followed by 8.
        send(8, lock, "1234");
        assertEquals(List.of(23), rec.statuses);
        send(22, lock, "1234");
        assertEquals(List.of(22, 8), rec.statuses);
        return lock;
    }

    private void send(int control, LockStandIn lock, String pin, Object... args) {
        // Both lists are emptied before each command, so the assertions after a send see only that
        // command's codes.
        rec.statuses.clear();
        rec.errors.clear();
        // args go on to controlDevice as given; no test here passes any.
        Garmevik.getInstance().controlDevice(control, lock.address, pin, args);
        settle();
    }

    @Test
    public void connectsEnablesNotificationAndHearsTheDrop() {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CONNECTED);
        filter.addAction(DISCOVERED);
        filter.addAction(DISCONNECTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction() + " " + intent.getStringExtra("address"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        String mac = "C0:00:00:00:EE:01";
        LockStandIn lock = connect("VT_PRO-EE01", mac, "1234");
        assertNotNull(lock.gatt);
        assertTrue(lock.notificationsEnabled);
        assertTrue(BleService.connected);
        // Connecting must give exactly CONNECTED and then DISCOVERED, each with the lock's address
        // as the address extra, and must leave notifications enabled on the lock.
        assertEquals(List.of(CONNECTED + " " + mac, DISCOVERED + " " + mac), heard);

        lock.dropLink();
        settle();
        // The DISCONNECTED broadcast after a drop has no address extra, so getStringExtra gives
        // null and the text ends in "null".
        assertEquals(DISCONNECTED + " null", heard.get(heard.size() - 1));
        assertEquals(3, heard.size());
        assertFalse(BleService.connected);

        // a service that lists another characteristic before ffe1; connecting again to the same lock
        LockStandIn other = lockInRange("VT_PRO-EE0D", "C0:00:00:00:EE:0D", "1234");
        // A read-only ffe2 characteristic listed ahead of ffe1 checks that the app picks ffe1 by
        // its UUID, not the first characteristic it finds.
        other.characteristicsBefore.add(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
        BleServiceConnection.service.connect(other.address);
        settle();
        assertTrue(other.notificationsEnabled);
        // Connecting a second time to the lock that is already linked must keep the link working,
        // which the pairing that follows shows with status 8.
        BleServiceConnection.service.connect(other.address);
        settle();
        send(8, other, "1234");
        assertEquals(List.of(8), rec.statuses);

        // a disconnect the app asks for closes the link at once, with no callback to follow
        BleServiceConnection.service.disconnect();
        // The assertion follows disconnect with no settle between them, so connected must already
        // be false when disconnect returns.
        assertFalse(BleService.connected);
    }

    @Test
    public void pairsAndAuthorizesEachTypeAndRegistersType2() {
        String[] names = {"GARMEVIK-EE02", "VT_PRO-EE03"};
        // The index doubles as the expected type: a GARMEVIK name is type 0 and VT_PRO is type 1.
        // Both types must pair with control 8 and then answer control 0 with status 0.
        for (int i = 0; i < names.length; i++) {
            // "C0:00:00:00:EE:0" + (2 + i) gives the addresses ending EE02 and EE03, which match
            // the names.
            LockStandIn lock = connect(names[i], "C0:00:00:00:EE:0" + (2 + i), "123456");
            assertEquals(i, lock.type());
            send(8, lock, "123456");
            assertEquals(List.of(8), rec.statuses);
            send(0, lock, "123456");
            assertEquals(List.of(0), rec.statuses);
        }

        LockStandIn lock = registered("VT_MXi-EE04", "C0:00:00:00:EE:04");
        assertTrue(lock.registered);
        // The registration must be stored: the row for the lock's MAC in device_register_db has
        // has_register 1 and the same eight-byte id the lock generated.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        Cursor row = db.query("device_register_db", null, "mac=?", new String[]{lock.address}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("has_register")));
        assertArrayEquals(lock.registerId, row.getBlob(row.getColumnIndex("register_id")));
        row.close();
        db.close();
        send(0, lock, "1234");
        assertEquals(List.of(0), rec.statuses);
        // After registration a type-2 command goes out enciphered, as the last request in the
        // lock's record shows.
        assertTrue(lock.requests.get(lock.requests.size() - 1).enciphered);
    }

    @Test
    public void queuedCommandsRunWithTheirAuthCode() {
        LockStandIn lock = registered("VT_MXi-EE05", "C0:00:00:00:EE:05");
        // Before any query the lock gets battery 57, sound off, a device name, one log record
        // (event 2, user 3) and fingers for users 1 and 2.
        lock.battery = 57;
        lock.sound = false;
        lock.deviceName = "Safe-1";
        lock.record(2, 3);
        lock.addFinger(1, 1);
        lock.addFinger(2, 1);

        send(1, lock, "1234");
        // Control 1 reports 0 and then 1, the author step followed by the open, and openCount
        // shows the lock opened once.
        assertEquals(List.of(0, 1), rec.statuses);
        assertEquals(1, lock.openCount);

        send(19, lock, "1234");
        assertEquals(57, rec.settings.getBatteryLevel());
        assertFalse(rec.settings.isSoundEnabled());
        assertTrue(rec.settings.isFingerEnabled());

        send(13, lock, "1234");
        assertEquals("Safe-1", rec.text);

        send(14, lock, "1234");
        // Two log entries come back: the record added above, then the event 3 the lock logged for
        // the open.
        assertEquals(2, rec.logs.size());
        assertEquals(2, rec.logs.get(0).getEventCode());
        assertEquals(3, rec.logs.get(0).getUserId());
        assertEquals(3, rec.logs.get(1).getEventCode());

        send(18, lock, "1234");
        assertEquals(2, rec.fingers.size());
        assertEquals(2, rec.fingers.get(1).getUserId());

        send(7, lock, "1234");
        // Control 7 reports 0 and then 7. The lock answers the disconnect and then drops its
        // pairing, so paired reads false.
        assertEquals(List.of(0, 7), rec.statuses);
        assertFalse(lock.paired);
    }

    @Test
    public void wrongPinIsRefused() {
        // type 1 pairs with the PIN
        LockStandIn lock = connect("VT_PRO-EE06", "C0:00:00:00:EE:06", "1234");
        // Type 1 sends the PIN in the pairing request, so a wrong PIN gives error -6 and leaves
        // the lock unpaired.
        send(8, lock, "9999");
        assertEquals(List.of(-6), rec.errors);
        assertFalse(lock.paired);

        // type 0 pairs with its address; the author request carries the PIN
        lock = connect("GARMEVIK-EE07", "C0:00:00:00:EE:07", "1234");
        send(8, lock, "9999");
        assertEquals(List.of(8), rec.statuses);
        send(0, lock, "9999");
        assertEquals(List.of(-6), rec.errors);

        // type 2 enciphers under the PIN
        lock = registered("VT_MXi-EE08", "C0:00:00:00:EE:08");
        // A type-2 frame enciphered under 4321 does not decipher under the lock's PIN, so its
        // checksum fails; the lock answers WRONG_PIN, which the app reports as -6.
        send(8, lock, "4321");
        assertEquals(List.of(-6), rec.errors);
    }

    @Test
    public void authCodeTheLockDidNotGiveIsRefused() {
        LockStandIn lock = connect("GARMEVIK-EE09", "C0:00:00:00:EE:09", "1234");
        send(8, lock, "1234");
        rec.statuses.clear();
        // types 0/1 write the author request at once; the lock forgets the code it just gave
        Garmevik.getInstance().controlDevice(1, lock.address, "1234");
        // The codes are cleared before settle delivers anything. The SDK still gets the code from
        // the author reply, but the lock no longer accepts it, so the open is refused with -15 and
        // openCount stays 0.
        lock.authCodes.clear();
        settle();
        assertEquals(List.of(0), rec.statuses);
        assertEquals(List.of(-15), rec.errors);
        assertEquals(0, lock.openCount);
    }

    @Test
    public void commandBeforePairingIsRefused() {
        LockStandIn lock = connect("VT_PRO-EE0A", "C0:00:00:00:EE:0A", "1234");
        send(0, lock, "1234");
        // Without the pairing step the lock refuses as not paired, and the app reports -14.
        assertEquals(List.of(-14), rec.errors);
    }

    @Test
    public void badChecksumAndShortFrame() {
        LockStandIn lock = connect("VT_PRO-EE0B", "C0:00:00:00:EE:0B", "1234");
        send(8, lock, "1234");
        // One reply with a damaged checksum gives error -5, and no settings reach the callback.
        lock.corruptNextReplies(LockStandIn.Fault.CHECKSUM, 1);
        send(19, lock, "1234");
        assertTrue(rec.errors.toString(), rec.errors.contains(-5));
        assertNull(rec.settings);

        // One reply cut to 10 bytes gives -4 instead of -5, and still no settings.
        lock.corruptNextReplies(LockStandIn.Fault.SHORT, 1);
        send(19, lock, "1234");
        assertTrue(rec.errors.toString(), rec.errors.contains(-4));
        assertFalse(rec.errors.contains(-5));
        assertNull(rec.settings);
    }

    @Test
    public void type2ReportsTheThirdBadChecksumInARow() {
        LockStandIn lock = registered("VT_MXi-EE0C", "C0:00:00:00:EE:0C");
        // A first clean command shows the link works before the faults begin.
        send(0, lock, "1234");
        assertEquals(List.of(0), rec.statuses);
        lock.corruptNextReplies(LockStandIn.Fault.CHECKSUM, 3);
        send(0, lock, "1234");
        send(0, lock, "1234");
        // After two damaged replies in a row there is still no -6; only the third one brings it.
        assertFalse(rec.errors.toString(), rec.errors.contains(-6));
        send(0, lock, "1234");
        assertTrue(rec.errors.toString(), rec.errors.contains(-6));
    }
}
