package com.albevo.garmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.dialog.DeleteLogDialog;
import com.albevo.garmevik.dialog.DeleteUserDialog;
import com.albevo.garmevik.dialog.InputPWDialog;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.UnpairDialog;
import com.garmevik.sdk.core.Garmevik;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.ble.receiver.GattEventReceiver;
import app.db.PairedDeviceDbHelper;
import app.model.DeviceInfo;
import net.sqlcipher.database.SQLiteDatabase;
import stub.lock.LockStandIn;

/**
 * Fingerprint users, the access log and unpairing, opened as the app opens them: from
 * ControlFragment's rows on MainActivity, with a paired stand-in lock in range.
 */
public class UsersAndLogTest extends AppTestSupport {
    /**
     * The lock every test pairs; storeUser and storedUsers filter userid_db rows by this mac.
     */
    private static final String MAC = "A4:C1:38:00:7A:01";

    /**
     * Set by mainUp; tests change its fingers, log, pin, clock offset and unreachable flag while
     * screens are open.
     */
    private LockStandIn lock;
    private ActivityController<MainActivity> main;
    /** Every screen opened, with the request code that opened it; all are closed after the test. */
    private final Map<ActivityController<?>, Integer> screens = new LinkedHashMap<>();

    @After
    public void closeScreens() {
        // LinkedHashMap keeps opening order, so reversing it closes the topmost screen first and
        // the one below it last.
        List<ActivityController<?>> open = new ArrayList<>(screens.keySet());
        Collections.reverse(open);
        for (ActivityController<?> screen : open) {
            screen.close();
        }
    }

    /** A paired VT_PRO lock in range with the given users, and MainActivity up with its session open. */
    private void mainUp(int... users) {
        lock = lockInRange("VT_PRO-7A01", MAC, "123456");
        // Each argument becomes one enrolled finger; mainUp(0, 2) gives user ids 0 and 2, which
        // the user list shows as "(ID:1)" and "(ID:3)", one above the stored id.
        for (int user : users) {
            lock.addFinger(user, 1);
        }
        savePaired(lock);
        Intent start = new Intent(app, MainActivity.class).putExtra("password", lock.pin)
                .putExtra("address", lock.address).putExtra("type", lock.type()).putExtra("isAuto", true);
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // Request code -1 tells back() not to deliver an activity result for this screen.
        screens.put(main, -1);
        settle();
        assertTrue("session open", lock.paired);
    }

    /** Taps one of ControlFragment's rows and opens the screen it starts, over MainActivity. */
    private <T extends Activity> ActivityController<T> fromRow(int row, Class<T> type) {
        click(main, row);
        // Rows open full screens, so over() is called with dialog false and MainActivity is
        // stopped as well as paused.
        ActivityController<T> screen = over(main, type, false);
        settle();
        return screen;
    }

    /** Opens what the given activity started last; a dialog only pauses the one below it. */
    private <T extends Activity> ActivityController<T> over(ActivityController<?> under, Class<T> type, boolean dialog) {
        // This takes the next intent started for a result, so each start is used once; the class
        // name check catches a row that opened the wrong screen.
        ShadowActivity.IntentForResult next = shadowOf(under.get()).getNextStartedActivityForResult();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // The order follows Android: the lower screen pauses, the new one is created and resumed,
        // and the lower one stops only if the new one covers it; a dialog leaves it just paused.
        under.pause();
        ActivityController<T> top = Robolectric.buildActivity(type, next.intent).setup();
        if (!dialog) {
            under.stop();
        }
        // The request code is kept so back() can hand the result to the lower screen's
        // onActivityResult.
        screens.put(top, next.requestCode);
        return top;
    }

    /** The finished top activity goes; the one below gets its result and comes back, as Android does it. */
    private void back(ActivityController<?> under, ActivityController<?> top, boolean dialog) {
        // Each screen must finish itself; back() only completes the lifecycle and never finishes
        // anything.
        assertTrue(top.get().getClass().getSimpleName() + " finished", top.get().isFinishing());
        top.pause();
        int request = screens.get(top);
        // Screens started without a result carry -1 here and get no onActivityResult call.
        if (request >= 0) {
            shadowOf(under.get()).callOnActivityResult(request, shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        // A lower screen that finished on the result is not brought back; a stopped one is
        // restarted before resuming, a paused one only resumed.
        if (!under.get().isFinishing()) {
            if (!dialog) {
                under.restart();
            }
            under.resume();
        }
        // The top screen is stopped and destroyed only after the lower one is resumed, as Android
        // orders it.
        top.stop().destroy();
        settle();
    }

    /**
     * Builds each adapter row fresh with getView(i, null, list) and reads one TextView; a hidden
     * view yields "-", so shown and hidden fields can be told apart in one list.
     */
    private static List<String> rows(ActivityController<?> screen, int list, int text) {
        ListView view = screen.get().findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            TextView t = view.getAdapter().getView(i, null, view).findViewById(text);
            texts.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-");
        }
        return texts;
    }

    private SQLiteDatabase db() {
        // Each call opens a new writable handle with the key from Garmevik.getLocalKey(); every
        // caller closes it.
        return new PairedDeviceDbHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
    }

    /**
     * Writes a name straight into userid_db before MainActivity starts, to test how stored names
     * meet the lock's own users.
     */
    private void storeUser(String userid, String name) {
        ContentValues values = new ContentValues();
        values.put("mac", MAC);
        values.put("userid", userid);
        values.put("name", name);
        SQLiteDatabase db = db();
        db.insert("userid_db", null, values);
        db.close();
    }

    /** userid_db for the lock: user id to name. */
    private Map<String, String> storedUsers() {
        // A later row with the same userid overwrites the earlier one in the map.
        Map<String, String> users = new TreeMap<>();
        SQLiteDatabase db = db();
        Cursor c = db.query("userid_db", null, "mac=?", new String[]{MAC}, null, null, null);
        while (c.moveToNext()) {
            users.put(c.getString(c.getColumnIndex("userid")), c.getString(c.getColumnIndex("name")));
        }
        c.close();
        db.close();
        return users;
    }

    /** Taps a button the user can see and use. */
    private static void click(ActivityController<?> screen, int id) {
        View view = screen.get().findViewById(id);
        // A hidden or disabled view fails the test instead of being clicked, and performClick
        // returns true only when a click listener is set.
        assertTrue(view.isShown() && view.isEnabled());
        assertTrue(view.performClick());
    }

    // ---- users ----

    @Test
    public void usersComeFromTheLockWithTheirStoredNames() {
        // Stored user "5" is not on the lock and must be dropped; lock user "0" has no stored name
        // and gets an empty name, so its row shows only "(ID:1)".
        storeUser("2", "Anna");
        storeUser("5", "Gone");
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);

        assertEquals(List.of("(ID:1)", "Anna (ID:3)"), rows(users, R.id.lvUsers, R.id.user_name));
        assertEquals(Map.of("0", "", "2", "Anna"), storedUsers());
        assertTrue(users.get().findViewById(R.id.btn_delete_all).isEnabled());
        assertEquals(View.GONE, users.get().findViewById(R.id.no_finger_text).getVisibility());
    }

    @Test
    public void noUsersShowsTheEmptyState() {
        // An empty lock must also clear the stale stored row, show the empty text and disable
        // delete-all.
        storeUser("1", "Gone");
        mainUp();
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);

        assertEquals(View.VISIBLE, users.get().findViewById(R.id.no_finger_text).getVisibility());
        assertEquals(View.GONE, users.get().findViewById(R.id.lvUsers).getVisibility());
        assertFalse(users.get().findViewById(R.id.btn_delete_all).isEnabled());
        assertEquals(Map.of(), storedUsers());
    }

    @Test
    public void comingBackTheListShowsTheUsersTheLockHasNow() {
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        ActivityController<FingerEditActivity> edit = edit(users, 1);
        // meanwhile one user was deleted and another enrolled on the safe: as many users, other ids
        lock.fingers.remove(1);
        lock.addFinger(3, 1);
        click(edit, R.id.edit_title_back);
        back(users, edit, false);

        assertEquals(List.of("(ID:1)", "(ID:4)"), rows(users, R.id.lvUsers, R.id.user_name));
    }

    // ---- edit a user ----

    /** Taps a user's row and opens FingerEditActivity for it. */
    private ActivityController<FingerEditActivity> edit(ActivityController<UserListActivity> users, int row) {
        ListView list = users.get().findViewById(R.id.lvUsers);
        // The click goes to item_lay inside a view the adapter builds, and asserts that a listener
        // is attached there.
        assertTrue(list.getAdapter().getView(row, null, list).findViewById(R.id.item_lay).performClick());
        ActivityController<FingerEditActivity> edit = over(users, FingerEditActivity.class, false);
        settle();
        return edit;
    }

    @Test
    public void renamingSavesTheNameAndTheListShowsIt() {
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        ActivityController<FingerEditActivity> edit = edit(users, 1);
        TextView name = edit.get().findViewById(R.id.edit_name);

        // "Sixteen letters!" has 16 characters and is refused, keeping the screen open; "Back
        // door" has 9 and is saved.
        name.setText("Sixteen letters!");
        click(edit, R.id.edit_ok_btn);
        assertFalse("a name over 15 characters is refused", edit.get().isFinishing());

        name.setText("Back door");
        click(edit, R.id.edit_ok_btn);
        back(users, edit, false);

        assertEquals(Map.of("0", "", "2", "Back door"), storedUsers());
        assertEquals(List.of("(ID:1)", "Back door (ID:3)"), rows(users, R.id.lvUsers, R.id.user_name));
    }

    // ---- delete users ----

    /** Taps the delete button of the open DeleteUserDialog and lets it finish. */
    private void confirmDelete(ActivityController<DeleteUserDialog> dialog) {
        // Settled twice before the caller's back(), which asserts that the dialog has finished.
        click(dialog, R.id.btn_delete);
        settle();
        settle();
    }

    @Test
    public void deletingOneUserRemovesItOnTheLockAndInTheList() {
        storeUser("2", "Anna");
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        ActivityController<FingerEditActivity> edit = edit(users, 1);
        // The dialog opened from FingerEditActivity deletes only that user, leaving one finger on
        // the lock and only user "0" in userid_db.
        click(edit, R.id.btn_delete_user);
        ActivityController<DeleteUserDialog> dialog = over(edit, DeleteUserDialog.class, true);
        confirmDelete(dialog);
        back(edit, dialog, true);
        back(users, edit, false);

        assertEquals(1, lock.fingers.size());
        assertEquals(0x70, lock.fingers.get(0)[0]);
        assertEquals(Map.of("0", ""), storedUsers());
        assertEquals(List.of("(ID:1)"), rows(users, R.id.lvUsers, R.id.user_name));
    }

    @Test
    public void deletingAllUsersEmptiesTheLockAndTheList() {
        storeUser("2", "Anna");
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        // Delete-all on the list clears every finger and every stored name for this mac, and the
        // screen turns to its empty state.
        click(users, R.id.btn_delete_all);
        ActivityController<DeleteUserDialog> dialog = over(users, DeleteUserDialog.class, true);
        confirmDelete(dialog);
        back(users, dialog, true);

        assertTrue(lock.fingers.isEmpty());
        assertEquals(Map.of(), storedUsers());
        assertEquals(View.VISIBLE, users.get().findViewById(R.id.no_finger_text).getVisibility());
        assertEquals(View.GONE, users.get().findViewById(R.id.lvUsers).getVisibility());
    }

    @Test
    public void aWrongPinOnDeleteLeadsToPWErrorDialog() {
        storeUser("2", "Anna");
        mainUp(0, 2);
        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        // Changing the lock's PIN after pairing makes the delete fail its PIN check: the dialog
        // returns 301, the list starts PWErrorDialog with request 202 and the lock's address, and
        // nothing is removed.
        lock.pin = "654321";
        click(users, R.id.btn_delete_all);
        ActivityController<DeleteUserDialog> dialog = over(users, DeleteUserDialog.class, true);
        confirmDelete(dialog);
        assertEquals(301, shadowOf(dialog.get()).getResultCode());
        back(users, dialog, true);

        ShadowActivity.IntentForResult next = shadowOf(users.get()).getNextStartedActivityForResult();
        assertEquals(PWErrorDialog.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(202, next.requestCode);
        assertEquals(MAC, next.intent.getStringExtra("address"));
        assertEquals(2, lock.fingers.size());
        assertEquals(Map.of("0", "", "2", "Anna"), storedUsers());
    }

    // ---- access log ----

    /** The lock's log as the test wants it: these records, made at 09:05:02 on 7 March 2024. */
    private void logOnLock(int... events) {
        // The log is replaced, not added to, so each call sets the exact records a test expects.
        lock.log.clear();
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 7, 9, 5, 2);
        at.set(Calendar.MILLISECOND, 0);
        lock.clockOffsetMillis = at.getTimeInMillis() - System.currentTimeMillis();
        for (int event : events) {
            // Only event 2 gets argument 2, user id 2, shown as "ID3" with its stored name; every
            // other event gets 0.
            lock.record(event, event == 2 ? 2 : 0);
        }
    }

    @Test
    public void theLogListsTheLocksRecords() {
        storeUser("2", "Anna");
        mainUp(0, 2);
        logOnLock(3, 2);
        // A raw record with no date: its row hides log_content1 and shows the masked placeholder
        // in log_none.
        lock.log.add(new byte[]{0x01, 0x01, 0, 0, 0x01, 0, 0, 0}); // undated: PIN open
        lock.record(40, 0); // an event the log has no words for: its row holds only the date
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);

        // Rows follow the log's order: events 3 and 2, the undated record, then event 40, whose
        // log_content2 is empty.
        String date = "03/07/2024   09:05:02";
        assertEquals(List.of(date, date, "-", date), rows(log, R.id.lvLogs, R.id.log_content1));
        assertEquals(List.of("-", "-", "****.**.**   **:**:**", "-"), rows(log, R.id.lvLogs, R.id.log_none));
        assertEquals(List.of("Opened with the app", "Opened with fingerprint ID3, Anna", "Opened with PIN", ""),
                rows(log, R.id.lvLogs, R.id.log_content2));
        assertEquals(View.GONE, log.get().findViewById(R.id.no_log_text).getVisibility());

        // the undated row's view, recycled for the row holding only its date, shows that date
        ListView list = log.get().findViewById(R.id.lvLogs);
        // Row 2's view is passed as the recycled view for row 3, checking that the adapter resets
        // both visibilities when it reuses an undated row.
        View row = list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.log_content1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.log_none).getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheLogAgainAndAnEmptyLogShowsEmpty() throws Exception {
        mainUp();
        logOnLock();
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);
        assertEquals(View.VISIBLE, log.get().findViewById(R.id.no_log_text).getVisibility());
        assertEquals(View.GONE, log.get().findViewById(R.id.lvLogs).getVisibility());

        // The log changes on the lock after the screen has loaded, so only the refresh can bring
        // in the one new row.
        logOnLock(13);
        pullDown(log.get().findViewById(R.id.list_drawer_layout));
        settle();
        assertEquals(List.of("Sound off"), rows(log, R.id.lvLogs, R.id.log_content2));
        assertEquals(View.VISIBLE, log.get().findViewById(R.id.lvLogs).getVisibility());
        assertEquals(View.GONE, log.get().findViewById(R.id.no_log_text).getVisibility());
    }

    /**
     * A finger drags the list down and lets go: the layout starts refreshing and, at the end of
     * its spinner animation (which Robolectric does not run), calls the listener it was given.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // One down at y 10, ten moves of 40 px each 20 ms apart, then up at y 410 after 220 ms: a
        // 400 px drag that must leave the layout refreshing.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 40 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue(layout.isRefreshing());
        // The listener is read through the private field and called directly, since Robolectric
        // does not run the animation that would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // ---- clear the log ----

    @Test
    public void clearingTheLogEmptiesItOnTheLockAndOnScreen() {
        mainUp();
        logOnLock(3, 13);
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);
        click(log, R.id.btn_delete_log);
        ActivityController<DeleteLogDialog> dialog = over(log, DeleteLogDialog.class, true);
        click(dialog, R.id.btn_delete);
        settle();
        settle();
        back(log, dialog, true);

        assertTrue(lock.log.isEmpty());
        assertEquals(0, ((ListView) log.get().findViewById(R.id.lvLogs)).getAdapter().getCount());
        assertEquals(View.VISIBLE, log.get().findViewById(R.id.no_log_text).getVisibility());
    }

    @Test
    public void backingOutOfClearingLeavesTheLog() {
        mainUp();
        logOnLock(3, 13);
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);
        List<String> before = rows(log, R.id.lvLogs, R.id.log_content2);

        click(log, R.id.btn_delete_log);
        ActivityController<DeleteLogDialog> dialog = over(log, DeleteLogDialog.class, true);
        // Both ways out, the close button and a full back-key press of down then up, must leave
        // the log on the lock and on screen unchanged.
        click(dialog, R.id.close);
        back(log, dialog, true);
        assertEquals(before, rows(log, R.id.lvLogs, R.id.log_content2));

        click(log, R.id.btn_delete_log);
        dialog = over(log, DeleteLogDialog.class, true);
        dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        back(log, dialog, true);
        assertEquals(before, rows(log, R.id.lvLogs, R.id.log_content2));
        assertEquals(2, lock.log.size());
    }

    @Test
    public void aDeleteTheLockNeverAnswersFailsAfter15SecondsAndKeepsTheLog() {
        mainUp();
        logOnLock(3, 13);
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);
        List<String> before = rows(log, R.id.lvLogs, R.id.log_content2);
        click(log, R.id.btn_delete_log);
        ActivityController<DeleteLogDialog> dialog = over(log, DeleteLogDialog.class, true);
        // With the lock not answering, the progress view still shows at 14 s and the error view at
        // 15 s; after 3 s more the result code is still 0, and back() asserts that the dialog has
        // by then finished itself.
        lock.unreachable = true;
        click(dialog, R.id.btn_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.delete_error).getVisibility());
        assertFalse(dialog.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(dialog.get()).getResultCode());
        back(log, dialog, true);
        assertEquals(before, rows(log, R.id.lvLogs, R.id.log_content2));
        assertEquals(2, lock.log.size());
    }

    /** The user leaves the app from this screen and comes back to it. */
    private void awayAndBack(ActivityController<?> screen) {
        // Each half of the lifecycle is followed by settle, so work posted on stop and on restart
        // runs before the receiver count is read.
        screen.pause().stop();
        settle();
        screen.restart().resume();
        settle();
    }

    /**
     * One registered GattEventReceiver after a return means the screen did not register again on
     * coming back.
     */
    private long gattReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof GattEventReceiver).count();
    }

    /** Coming back, the log, name and edit screens register once, not once more per return. */
    @Test
    public void comingBackTheLogNameAndEditScreensRegisterOnce() {
        mainUp(0, 2);
        ActivityController<LogListActivity> log = fromRow(R.id.lay_log, LogListActivity.class);
        awayAndBack(log);
        assertEquals(1, gattReceivers());
        click(log, R.id.log_title_back);
        back(main, log, false);

        click(main, R.id.tab_more);
        settle();
        click(main, R.id.lay_name);
        // The name screen is started without a result, so it is read with getNextStartedActivity
        // and recorded with -1.
        main.pause();
        ActivityController<NameDeviceActivity> name = Robolectric.buildActivity(NameDeviceActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        screens.put(name, -1);
        settle();
        awayAndBack(name);
        assertEquals(1, gattReceivers());
        click(name, R.id.name_title_back);
        back(main, name, false);
        // Switching back to the control tab makes the lay_finger row visible again for fromRow.
        click(main, R.id.tab_garmevik);
        settle();

        ActivityController<UserListActivity> users = fromRow(R.id.lay_finger, UserListActivity.class);
        ActivityController<FingerEditActivity> edit = edit(users, 1);
        awayAndBack(edit);
        assertEquals(1, gattReceivers());
    }

    // ---- unpair ----

    /** Opens UnpairDialog with these devices, as its code expects them, and taps unpair. */
    private void unpair(LockStandIn... locks) {
        // Only name and address are set on each DeviceInfo; the list goes in the "devices" extra,
        // in the form UnpairDialog reads.
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        for (LockStandIn l : locks) {
            DeviceInfo info = new DeviceInfo();
            info.setName(l.getName());
            info.setAddress(l.address);
            devices.add(info);
        }
        ActivityController<UnpairDialog> dialog = Robolectric.buildActivity(UnpairDialog.class,
                new Intent(app, UnpairDialog.class).putExtra("devices", devices)).setup();
        screens.put(dialog, -1);
        click(dialog, R.id.btn_unpair);
        settle();
        assertTrue(dialog.get().isFinishing());
    }

    private List<String> pairedMacs() {
        List<String> macs = new ArrayList<>();
        SQLiteDatabase db = db();
        Cursor c = db.query("paired_device_db", null, null, null, null, null, null);
        while (c.moveToNext()) {
            macs.add(c.getString(c.getColumnIndex("mac")));
        }
        c.close();
        db.close();
        return macs;
    }

    /** Starts the app again as the launcher does and returns the screen FirstActivity goes on to. */
    private String nextStart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<FirstActivity> start = Robolectric.buildActivity(FirstActivity.class, launch).setup();
        screens.put(start, -1);
        FirstActivity first = start.get();
        // Settling after setup lets the launcher make its permission request before it is read.
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent next = shadowOf(first).getNextStartedActivity();
        // The routed screen is built and recorded too, so closeScreens tears it down after the
        // test.
        screens.put(Robolectric.buildActivity(activityClass(next), next).setup(), -1);
        settle();
        return next.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component's class name is resolved to a class for buildActivity; a name with no
            // class fails the test as an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean deviceReloaded() {
        // Matches the app's log message exactly, so a changed message makes this false.
        return ShadowLog.getLogs().stream().anyMatch(entry -> "删除了设备".equals(entry.msg));
    }

    @Test
    public void aLongPressOnTheNameUnpairsTheLockChosenThroughSafesAndTheNextStartGoesToTheDeviceList() {
        mainUp();
        // A second lock in range is chosen from DeviceListActivity by its name's row index and
        // paired with its PIN through InputPWDialog.
        LockStandIn chosen = lockInRange("VT_PRO-22B1", "A4:C1:38:00:22:B1", "42137");
        ActivityController<DeviceListActivity> list = fromRow(R.id.title_list, DeviceListActivity.class);
        List<String> found = rows(list, R.id.list_devices, R.id.txt_device_name);
        shadowOf((ListView) list.get().findViewById(R.id.list_devices)).performItemClick(found.indexOf(chosen.getName()));
        settle();
        ActivityController<InputPWDialog> pin = over(list, InputPWDialog.class, true);
        ((TextView) pin.get().findViewById(R.id.edt_pw)).setText(chosen.pin);
        click(pin, R.id.dialog_pw_btn);
        settle();
        assertEquals(View.VISIBLE, pin.get().findViewById(R.id.pair_ok).getVisibility());
        settle();
        back(list, pin, true);
        back(main, list, false);
        // After coming back, the chosen lock's address must be the current one in prefs, while its
        // PIN must not appear among the pref values.
        assertEquals("request 203 made it current", chosen.address, prefs.getString("address", null));
        assertFalse("its PIN is kept only in the encrypted database", prefs.getAll().containsValue(chosen.pin));
        assertEquals(chosen.getName(), ((TextView) main.get().findViewById(R.id.txt_name)).getText().toString());

        assertTrue(main.get().findViewById(R.id.txt_name).performLongClick());
        ActivityController<UnpairDialog> dialog = over(main, UnpairDialog.class, true);
        // Closing the dialog without unpairing keeps both paired macs and the current address, and
        // the reload log message stays absent.
        click(dialog, R.id.close);
        back(main, dialog, true);
        assertEquals(List.of(MAC, chosen.address), pairedMacs());
        assertEquals(chosen.address, prefs.getString("address", null));
        assertFalse(deviceReloaded());

        main.get().findViewById(R.id.txt_name).performLongClick();
        dialog = over(main, UnpairDialog.class, true);
        click(dialog, R.id.btn_unpair);
        // Two seconds of looper time let the unpair dialog's delayed work run before it is
        // expected to have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back(main, dialog, true);
        assertTrue("request 103's branch ran", deviceReloaded());
        assertEquals(List.of(MAC), pairedMacs());
        // Unpairing the current lock blanks "address" and "password" and sets "type" to -1, so the
        // next start goes to DeviceListActivity.
        assertEquals("", prefs.getString("address", null));
        assertEquals("", prefs.getString("password", null));
        assertEquals(-1, prefs.getInt("type", 0));
        assertEquals(DeviceListActivity.class.getName(), nextStart());
    }

    @Test
    public void unpairingAnotherLockKeepsTheCurrentOne() {
        // The current lock is saved last and stays current; unpairing the other one removes only
        // its row, and the next start still reaches MainActivity.
        LockStandIn other = lockInRange("VT_PRO-7A02", "A4:C1:38:00:7A:02", "222222");
        savePaired(other);
        LockStandIn current = lockInRange("VT_PRO-7A01", MAC, "123456");
        savePaired(current);

        unpair(other);
        assertEquals(List.of(MAC), pairedMacs());
        assertEquals(MAC, prefs.getString("address", null));
        assertEquals(MainActivity.class.getName(), nextStart());
    }
}
