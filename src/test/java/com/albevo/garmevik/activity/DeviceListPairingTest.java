/*
 * Drives the device list, the pairing dialogs, the reconnect screen and the rename screen against
 * LockStandIn locks. Each test places locks, then opens the list as a first start does (openList)
 * or the main screen as a later start does (startApp). It steps the screens the way the system
 * would: dialog pauses the screen that started a dialog for result and opens it, and back delivers
 * the dialog's result and resumes that screen. The checks read what the user sees (rows, toasts,
 * panels), what the lock received or now holds, and the rows in the two encrypted databases.
 */
package com.albevo.garmevik.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.dialog.DisconnectDialog;
import com.albevo.garmevik.dialog.InputPWDialog;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;
import com.garmevik.sdk.core.Garmevik;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.PairedDeviceDbHelper;
import database.DatabaseHelper;
import g0.AppConfig;
import net.sqlcipher.database.SQLiteDatabase;
import stub.lock.LockStandIn;

/**
 * Finding locks, pairing with a PIN (InputPWDialog), registering (RegisterDialog), entering a new
 * PIN (PWErrorDialog), reconnecting (DisconnectDialog) and renaming, each against stand-in locks.
 */
public class DeviceListPairingTest extends AppTestSupport {

    /**
     * Set by openList; open registers it, so it is closed after the test.
     */
    private ActivityController<DeviceListActivity> list;
    /**
     * Set by startApp, and also closed after the test.
     */
    private ActivityController<MainActivity> main;

    /** The list as FirstActivity opens it while nothing is paired. */
    private void openList() {
        list = open(DeviceListActivity.class, new Intent(app, DeviceListActivity.class).putExtra("password", "")
                .putExtra("address", "").putExtra("type", -1).putExtra("isAuto", true).putExtra("isBoot", true));
        // Two seconds of looper time for the scan to report the locks in range before rows reads
        // the list.
        settle();
    }

    /** A later start of the app with this lock paired: FirstActivity opens the main screen. */
    private void startApp(LockStandIn lock) {
        // The row and prefs must exist before the main screen is created, as they would after an
        // earlier pairing.
        savePaired(lock);
        main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("password", lock.pin)
                .putExtra("address", lock.address).putExtra("type", lock.type()).putExtra("isAuto", true));
        settle();
    }

    /** Each row as the user reads it: name and address, or the one "no device" row. */
    private List<String> rows() {
        ListView view = list.get().findViewById(R.id.list_devices);
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds a fresh row each time, so the texts come straight
        // from the adapter's data.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            TextView name = row.findViewById(R.id.txt_device_name);
            // A row without txt_device_name is the empty-list row and must itself be a TextView;
            // any other row reads as the name field's text and the txt_device_type text.
            rows.add(name == null ? ((TextView) row).getText().toString()
                    : name.getText() + " " + ((TextView) row.findViewById(R.id.txt_device_type)).getText());
        }
        return rows;
    }

    private void tap(int row) {
        shadowOf((ListView) list.get().findViewById(R.id.list_devices)).performItemClick(row);
        settle();
    }

    /** The dialog the screen started for result, opened over the screen, which pauses. */
    private <T extends Activity> T dialog(ActivityController<?> from, Class<T> type) {
        // Consumes the pending request; if the screen started nothing, request is null and the
        // test fails with a NullPointerException.
        IntentForResult request = shadowOf(from.get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // Pausing first matches the system: the screen under a dialog pauses before the dialog is
        // created.
        from.pause();
        return open(type, request.intent).get();
    }

    /** The dialog has closed: its result goes back to the screen under it, which resumes. */
    private void back(ActivityController<?> to, Activity dialog) {
        assertTrue(dialog.isFinishing());
        // The dialog's own intent identifies the request, so the result reaches the screen's
        // onActivityResult under the code it was started with; resume and settle then let the
        // screen act on it.
        shadowOf(to.get()).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        to.resume();
        settle();
    }

    private static void typePin(Activity dialog, String pin) {
        ((TextView) dialog.findViewById(R.id.edt_pw)).setText(pin);
        // No settle here: callers choose how long to wait, so a panel shown briefly can be checked
        // before the dialog closes.
        dialog.findViewById(R.id.dialog_pw_btn).performClick();
    }

    /** More, then the name row: the rename screen opens over the main screen. */
    private ActivityController<NameDeviceActivity> openRename() {
        main.get().findViewById(R.id.tab_more).performClick();
        // The More tab must be shown before its name row can be clicked.
        settle();
        main.get().findViewById(R.id.lay_name).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pause, then open, then stop follows the system's order when one activity starts another;
        // the rename screen ends up resumed.
        main.pause();
        ActivityController<NameDeviceActivity> rename = open(NameDeviceActivity.class, intent);
        main.stop();
        // Gives the rename screen time to reach the lock; later tests find it has started a PIN or
        // register dialog by then.
        settle();
        return rename;
    }

    private void rename(NameDeviceActivity screen, String name) {
        ((TextView) screen.findViewById(R.id.edt_name2)).setText(name);
        screen.findViewById(R.id.btn_complete_pair2).performClick();
        settle();
    }

    private static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A paired_device_db row (mac name password type bt_name), null without one. */
    private String pairedRow(String address) {
        // Opened with the SDK's local key, as savePaired writes it; cursor and database are closed
        // on every call.
        SQLiteDatabase db = new PairedDeviceDbHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        Cursor c = db.query("paired_device_db", new String[]{"mac", "name", "password", "type", "bt_name"},
                "mac=?", new String[]{address}, null, null, null);
        // Columns joined by single spaces in projection order; the type column comes back as its
        // decimal text.
        String row = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
                + c.getString(3) + " " + c.getString(4) : null;
        c.close();
        db.close();
        return row;
    }

    /** The register id the phone keeps for an address (device_register_db), null without one. */
    private byte[] registerId(String address) {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        // Only rows marked has_register=1 count, so an unregistered row also gives null.
        Cursor c = db.query("device_register_db", new String[]{"register_id"}, "mac=? and has_register=1",
                new String[]{address}, null, null, null);
        byte[] id = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        db.close();
        return id;
    }

    // ---- find locks ----

    @Test
    public void scanListsTheLocksItAcceptsAndSearchAndPullScanAgain() throws Exception {
        lockInRange("GARMEVIK-0101", "C0:00:00:00:01:01", "1234");
        lockInRange("VT_PRO-0102", "C0:00:00:00:01:02", "1234");
        // Neither this lock nor Headphones appears in the list; only the first two do.
        lockInRange("VT_VLH-0103", "C0:00:00:00:01:03", "1234");
        lockInRange("Headphones", "C0:00:00:00:01:04", "1234");
        openList();
        List<String> found = List.of("GARMEVIK-0101 C0:00:00:00:01:01", "VT_PRO-0102 C0:00:00:00:01:02");
        assertEquals(found, rows());

        list.get().findViewById(R.id.btn_search).performClick();
        // Search empties the list at once and fills it again only after the new scan has had time.
        assertEquals(List.of(), rows());
        settle();
        assertEquals(found, rows());

        ViewGroup layout = list.get().findViewById(R.id.list_drawer_layout);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y = 10 to y = 400 in 20-pixel steps, each move 16 ms later, pulls
        // the refresh layout.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        // the widget calls its listener when the spinner's animation ends on screen; Robolectric draws nothing
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Child 1 of the layout is the spinner whose animation end is reported here by hand.
        end.invoke(layout.getChildAt(1));
        assertEquals(List.of(), rows());
        settle();
        assertEquals(found, rows());

        list.get().onBackPressed();
        // The full teardown runs here, not after the test, so the scan check below sees a
        // destroyed screen.
        list.pause().stop().destroy();
        // 61 s of looper time runs any delayed scan work before the callbacks are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("Back ends the scan", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void savedLocksShowTheNameGivenThemOrWithoutOneTheirBluetoothName() {
        LockStandIn named = lockInRange("VT_PRO-0111", "C0:00:00:00:01:11", "1234");
        LockStandIn unnamed = lockInRange("VT_PRO-0112", "C0:00:00:00:01:12", "1234");
        savePaired(named);
        // Both rows start with name and bt_name equal to the Bluetooth name; the updates below
        // give one a custom name and clear the other's.
        savePaired(unnamed);
        SQLiteDatabase db = new PairedDeviceDbHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        ContentValues name = new ContentValues();
        name.put("name", "Office");
        db.update("paired_device_db", name, "mac=?", new String[]{named.address});
        name.putNull("name");
        db.update("paired_device_db", name, "mac=?", new String[]{unnamed.address});
        db.close();
        openList();
        // The null name falls back to the Bluetooth name, while "Office" replaces it.
        assertEquals(List.of("Office C0:00:00:00:01:11", "VT_PRO-0112 C0:00:00:00:01:12"), rows());
    }

    @Test
    public void withNoneFoundTheEmptyRowShowsAndALockFoundLaterAppears() {
        lockInRange("Headphones", "C0:00:00:00:02:02", "1234");
        openList();
        // Idling past a minute lets the scan end without a match, which leaves the single
        // no_device row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(List.of(app.getString(R.string.no_device)), rows());

        // Placed only after the first scan ended, so only the search button's new scan can find
        // it.
        lockInRange("VT_MXi-0201", "C0:00:00:00:02:01", "1234");
        list.get().findViewById(R.id.btn_search).performClick();
        settle();
        assertEquals(List.of("VT_MXi-0201 C0:00:00:00:02:01"), rows());
    }

    @Test
    public void locationOffAndBluetoothOffShowTheirMessages() {
        LockStandIn lock = lockInRange("GARMEVIK-0301", "C0:00:00:00:03:01", "1234");
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the list shows the open_position toast and starts the location
        // settings for result.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openList();
        assertEquals(app.getString(R.string.open_position), toast());
        IntentForResult settings = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RESULT_CANCELED, as the settings screen gives; the list still scans once GPS is back on.
        shadowOf(list.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(List.of("GARMEVIK-0301 C0:00:00:00:03:01"), rows());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The adapter is switched off and the matching STATE_OFF broadcast sent, which reduces the
        // list to the no_device row.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle();
        assertEquals(List.of(app.getString(R.string.no_device)), rows());
        list.get().findViewById(R.id.btn_search).performClick();
        // Search with Bluetooth off enables the adapter itself.
        assertTrue("the list switches Bluetooth on", adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Three seconds for the list to start scanning once Bluetooth is on, then settle for the
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(List.of("GARMEVIK-0301 C0:00:00:00:03:01"), rows());
    }

    // ---- pair with a PIN ----

    @Test
    public void theRightPinPairsAuthorizesSavesTheLockAndOpensMain() {
        LockStandIn lock = lockInRange("VT_PRO-0401", "C0:00:00:00:04:01", "123456");
        openList();
        tap(0);
        InputPWDialog dialog = dialog(list, InputPWDialog.class);
        // Six digits for a type-1 lock, equal to the lock's own PIN.
        typePin(dialog, "123456");
        settle();
        // pair_ok shows while the dialog is still open; the second settle lets it finish itself
        // before back checks isFinishing.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pair_ok).getVisibility());
        assertTrue(lock.paired);
        assertTrue("authorized", lock.replyCodes.contains(41001));
        settle();
        back(list, dialog);

        // Row order is mac, name, password, type, bt_name; type 1 is the VT_PRO type.
        assertEquals("C0:00:00:00:04:01 VT_PRO-0401 123456 1 VT_PRO-0401", pairedRow(lock.address));
        assertEquals(lock.address, prefs.getString("address", ""));
        // Searches every prefs value, not only known keys, for the PIN text.
        assertFalse("the PIN is kept only in the encrypted database", prefs.getAll().containsValue("123456"));
        assertTrue(list.get().isFinishing());
        // Opening the main screen is what stores the type in prefs, so it is read only afterwards.
        open(MainActivity.class, shadowOf(list.get()).getNextStartedActivity());
        settle();
        assertEquals(1, prefs.getInt("type", -1));
    }

    @Test
    public void aWrongPinShowsTheErrorPanelAndSavesNothing() {
        LockStandIn lock = lockInRange("GARMEVIK-0501", "C0:00:00:00:05:01", "1234");
        openList();
        tap(0);
        InputPWDialog dialog = dialog(list, InputPWDialog.class);
        typePin(dialog, "4321");
        // Only one second, so the error panel is checked before the dialog closes and returns
        // isWrong.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pair_error).getVisibility());
        assertEquals(app.getString(R.string.pw_error), text(dialog, R.id.error_info));
        settle();
        assertTrue(shadowOf(dialog).getResultIntent().getBooleanExtra("isWrong", false));
        back(list, dialog);

        assertNull(pairedRow(lock.address));
        // Nothing is stored under the address as a prefs key either.
        assertEquals("", prefs.getString(lock.address, ""));
        assertFalse(list.get().isFinishing());
        settle();
        // After the result the list scans again and shows the lock once more.
        assertEquals("scanning again", List.of("GARMEVIK-0501 C0:00:00:00:05:01"), rows());
    }

    @Test
    public void pinsTheCodeRefusesAreNotSent() {
        LockStandIn type0 = lockInRange("GARMEVIK-0601", "C0:00:00:00:06:01", "1234");
        LockStandIn type1 = lockInRange("VT_PRO-0602", "C0:00:00:00:06:02", "1234");
        openList();
        tap(0);
        InputPWDialog dialog = dialog(list, InputPWDialog.class);
        // For the four-digit type-0 lock, the empty, three-digit and nine-digit PINs get
        // input_error1 and "1236" gets input_error2.
        String[] refused = {"", "123", "123456789", "1236"};
        int[] messages = {R.string.input_error1, R.string.input_error1, R.string.input_error1, R.string.input_error2};
        for (int i = 0; i < refused.length; i++) {
            typePin(dialog, refused[i]);
            assertEquals(refused[i], app.getString(messages[i]), toast());
        }
        // Closing without a PIN returns to the list, which must be resumed before the next row is
        // tapped.
        dialog.findViewById(R.id.pw_close).performClick();
        back(list, dialog);
        settle();

        tap(1);
        // For the type-1 lock, "1239" gets input_error3.
        typePin(dialog(list, InputPWDialog.class), "1239");
        assertEquals(app.getString(R.string.input_error3), toast());
        settle();
        // requests records what each lock received, so both being empty shows no refused PIN was
        // sent.
        assertTrue("no pairing request reached either lock", type0.requests.isEmpty() && type1.requests.isEmpty());
    }

    @Test
    public void aSavedLockPairsAgainWithItsStoredPin() {
        LockStandIn lock = lockInRange("GARMEVIK-0701", "C0:00:00:00:07:01", "5432");
        savePaired(lock);
        openList();
        // With a saved row, tapping pairs with the stored PIN and goes straight to the main
        // screen.
        tap(0);
        assertTrue(lock.paired);
        assertTrue("authorized", lock.replyCodes.contains(41001));
        assertTrue(list.get().isFinishing());
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("no PIN asked for", MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5432", next.getStringExtra("password"));
        assertEquals(lock.address, next.getStringExtra("address"));
    }

    @Test
    public void anAttemptThatTimedOutDoesNotStopTheNextOneFromSendingItsPairingAgain() throws Exception {
        LockStandIn lock = lockInRange("VT_PRO-0702", "C0:00:00:00:07:02", "1234");
        savePaired(lock);
        openList();
        // the lock answers the pairing, then goes out of reach: the attempt times out
        shadowOf((ListView) list.get().findViewById(R.id.list_devices)).performItemClick(0);
        // Up to 400 steps of 10 ms, 4 s of looper time, polling until the lock reports paired.
        for (int i = 0; i < 400 && !lock.paired; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        lock.unreachable = true;
        // 15 s without answers lets the attempt time out with the pair_error toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(app.getString(R.string.pair_error), toast());

        // the next attempt's first pairing request is lost too; the list's timer sends it again
        tap(0);
        lock.unreachable = false;
        // Up to 8 s of wall-clock time, sleeping between idles; the loop stops once the list
        // finishes or asks for a PIN through a dialog started for result.
        for (long end = System.currentTimeMillis() + 8000; !list.get().isFinishing()
                && shadowOf(list.get()).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("paired with the stored PIN, no PIN asked for", list.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- register ----

    @Test
    public void aNewType2LockAsksToRegisterInThePinDialogAndThenPairs() {
        LockStandIn lock = lockInRange("VT_MXi-0801", "C0:00:00:00:08:01", "1234");
        openList();
        tap(0);
        InputPWDialog dialog = dialog(list, InputPWDialog.class);
        typePin(dialog, "1234");
        settle();
        // For a new type-2 lock the PIN dialog shows its register panel before pairing.
        assertEquals("status 23", View.VISIBLE, dialog.findViewById(R.id.register_lay).getVisibility());
        dialog.findViewById(R.id.btn_register_ok).performClick();
        settle();
        // The phone's stored register id must equal the one the lock holds.
        assertArrayEquals("the register id is kept", lock.registerId, registerId(lock.address));
        assertTrue(lock.paired);
        settle();
        back(list, dialog);
        assertEquals("C0:00:00:00:08:01 VT_MXi-0801 1234 2 VT_MXi-0801", pairedRow(lock.address));
        assertEquals(MainActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private void register(RegisterDialog dialog) {
        dialog.findViewById(R.id.btn_register_ok).performClick();
        // After the ok click the dialog shows register_ok, then closes with RESULT_OK after a
        // further settle.
        settle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.register_ok).getVisibility());
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }

    @Test
    public void registerDialogRegistersALockThatAsksWithControl22AndPairingSucceeds() {
        LockStandIn lock = lockInRange("VT_MXi-0901", "C0:00:00:00:09:01", "1234");
        startApp(lock);
        // Pairing from the main screen stops, and the main screen starts RegisterDialog.
        assertFalse("status 23: the phone keeps no register id for it", lock.paired);
        RegisterDialog dialog = dialog(main, RegisterDialog.class);
        register(dialog);
        assertArrayEquals("the register id is kept", lock.registerId, registerId(lock.address));
        assertTrue(lock.paired);
        back(main, dialog);

        lock.registerId = new byte[]{1, 2, 3, 4, 5, 6, 7, 8}; // another phone registered it since: error -26
        ActivityController<NameDeviceActivity> screen = openRename();
        // The rename screen's connection meets the changed id and starts RegisterDialog again;
        // registering replaces the stored id with the lock's new one.
        dialog = dialog(screen, RegisterDialog.class);
        register(dialog);
        assertArrayEquals(lock.registerId, registerId(lock.address));
        back(screen, dialog);
        rename(screen.get(), "Office");
        // The rename reaches the lock only once it is paired again.
        assertEquals("paired and obeying", "Office", lock.deviceName);
    }

    // ---- enter the PIN again ----

    @Test
    public void afterAWrongPinErrorTheNewPinIsAskedForAndSaved() {
        LockStandIn lock = lockInRange("VT_PRO-1001", "C0:00:00:00:10:01", "1234");
        startApp(lock);
        // The stored row keeps 1234, so the rename screen's connection fails and it starts
        // PWErrorDialog.
        lock.pin = "5678"; // changed on the safe's keypad
        ActivityController<NameDeviceActivity> screen = openRename();
        PWErrorDialog dialog = dialog(screen, PWErrorDialog.class);
        typePin(dialog, "5678");
        settle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pair_ok).getVisibility());
        // The new PIN replaces the old one in the stored row.
        assertEquals("C0:00:00:00:10:01 VT_PRO-1001 5678 1 VT_PRO-1001", pairedRow(lock.address));
        settle();
        back(screen, dialog);
        // Once the result is back, the running config holds the new PIN too.
        assertEquals("5678", AppConfig.devicePassword);

        rename(screen.get(), "Office");
        assertEquals("the lock obeys the new PIN", "Office", lock.deviceName);
    }

    @Test
    public void aWrongNewPinIsRefusedAndTheCloseButtonCloses() {
        LockStandIn lock = lockInRange("VT_PRO-1101", "C0:00:00:00:11:01", "1234");
        startApp(lock);
        lock.pin = "5678";
        ActivityController<NameDeviceActivity> screen = openRename();
        PWErrorDialog dialog = dialog(screen, PWErrorDialog.class);
        typePin(dialog, "8765");
        // One second, so the error panel is checked before the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pair_error).getVisibility());
        assertEquals(app.getString(R.string.pw_error), text(dialog, R.id.error_info));
        settle();
        assertTrue(shadowOf(dialog).getResultIntent().getBooleanExtra("isWrong", false));
        // A refused PIN leaves the stored row as it was.
        assertEquals("C0:00:00:00:11:01 VT_PRO-1101 1234 1 VT_PRO-1101", pairedRow(lock.address));
        back(screen, dialog);

        // Back on the rename screen, which still cannot pair, a new PWErrorDialog is started.
        dialog = dialog(screen, PWErrorDialog.class);
        dialog.findViewById(R.id.pw_close).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        // A missing extra would give the default true, so false shows the close button set it.
        assertFalse(shadowOf(dialog).getResultIntent().getBooleanExtra("isWrong", true));
    }

    // ---- reconnect ----

    @Test
    public void afterTheLinkDropsTheLockIsReconnectedAndPairedAgain() throws Exception {
        LockStandIn lock = lockInRange("GARMEVIK-1201", "C0:00:00:00:12:01", "1234");
        startApp(lock);
        lock.pin = "5555";
        ActivityController<NameDeviceActivity> screen = openRename();
        PWErrorDialog pinDialog = dialog(screen, PWErrorDialog.class);
        // The link drops while the PIN dialog is open; it closes with the disconnect_tips toast
        // and starts DisconnectDialog itself.
        lock.dropLink();
        settle();
        assertFalse(lock.paired);
        assertEquals(app.getString(R.string.disconnect_tips), toast());
        assertTrue(pinDialog.isFinishing());

        // Started with startActivity, not for result, so it is read with getNextStartedActivity.
        DisconnectDialog reconnect = open(DisconnectDialog.class, shadowOf(pinDialog).getNextStartedActivity()).get();
        // its Timer runs in real time: the first reconnect comes about 2 s in
        for (long end = System.currentTimeMillis() + 8000; !reconnect.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(reconnect.isFinishing());
        // The reconnect screen finishes with result code 1 once the lock is paired again.
        assertEquals(1, shadowOf(reconnect).getResultCode());
        assertEquals(app.getString(R.string.bt_reconnect_succeed), toast());
        assertTrue(lock.paired);
    }

    @Test
    public void aDropWhileRegisteringOpensTheReconnectScreenWhoseEndReopensTheDeviceList() {
        LockStandIn lock = lockInRange("VT_MXi-1202", "C0:00:00:00:12:02", "1234");
        startApp(lock);
        RegisterDialog dialog = dialog(main, RegisterDialog.class);
        lock.dropLink();
        settle();
        // The register dialog stays open and starts DisconnectDialog for result instead.
        assertFalse("it waits for the reconnect screen's result", dialog.isFinishing());

        IntentForResult request = shadowOf(dialog).getNextStartedActivityForResult();
        DisconnectDialog reconnect = open(DisconnectDialog.class, request.intent).get();
        // exit_btn gives up reconnecting.
        reconnect.findViewById(R.id.exit_btn).performClick();
        assertTrue(reconnect.isFinishing());
        // Delivering the reconnect screen's result makes the register dialog finish and start the
        // device list with isDisConnectBack set.
        shadowOf(dialog).receiveResult(request.intent, shadowOf(reconnect).getResultCode(), shadowOf(reconnect).getResultIntent());
        assertTrue(dialog.isFinishing());
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isDisConnectBack", false));
    }

    // ---- rename ----

    @Test
    public void theLockTakesTheNewNameWhichIsSavedAndShownAgain() {
        LockStandIn lock = lockInRange("VT_PRO-1301", "C0:00:00:00:13:01", "1234");
        startApp(lock);
        ActivityController<NameDeviceActivity> screen = openRename();
        rename(screen.get(), "Office");
        assertEquals("Office", lock.deviceName);
        // Only the name column changes; bt_name keeps the Bluetooth name.
        assertEquals("C0:00:00:00:13:01 Office 1234 1 VT_PRO-1301", pairedRow(lock.address));
        // On success the screen shows success_rename and finishes.
        assertEquals(app.getString(R.string.success_rename), toast());
        assertTrue(screen.get().isFinishing());

        // openRename stopped the main screen, so it is started and resumed before the name row is
        // opened again.
        main.start().resume();
        settle();
        assertEquals("Office", text(openRename().get(), R.id.edt_name2));
    }

    @Test
    public void aNameOverTheLimitIsRefused() {
        LockStandIn lock = lockInRange("VT_PRO-1401", "C0:00:00:00:14:01", "1234");
        startApp(lock);
        ActivityController<NameDeviceActivity> screen = openRename();
        // A 16-character name is refused, while the 6-character "Office" is accepted elsewhere.
        rename(screen.get(), "Office-Safe-0001");
        assertEquals(app.getString(R.string.name_long), toast());
        assertFalse(screen.get().isFinishing());
        // The lock was never asked to rename, so its name stays empty and the stored row is
        // unchanged.
        assertEquals("", lock.deviceName);
        assertEquals("C0:00:00:00:14:01 VT_PRO-1401 1234 1 VT_PRO-1401", pairedRow(lock.address));
    }
}
