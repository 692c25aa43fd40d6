package com.albevo.garmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.view.SlipButton;
import com.garmevik.sdk.core.Garmevik;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.control.ControlFragment;
import app.control.MoreFragment;
import database.DatabaseHelper;
import g0.AppConfig;
import net.sqlcipher.database.SQLiteDatabase;
import stub.lock.LockStandIn;

/** The main screen (status, slide to open, settings panel, tabs, More page) against the lock stand-in. */
public class MainScreenTest extends AppTestSupport {

    /**
     * Command ids compared with each logged request's id by asked; each test counts how often one
     * of them was sent.
     */
    private static final int OPEN = 0x01, SYNC_TIME = 0x06, LOG_MODE = 0x10;

    /**
     * Set by start and read by every view-lookup helper and by goAndComeBack, so start must run
     * before any of them.
     */
    private ActivityController<MainActivity> main;

    private LockStandIn type1() {
        return lockInRange("VT_PRO-A1B2", "A4:C1:38:00:A1:B2", "123456");
    }

    /** A type-2 lock registered with this phone, as the register step of pairing leaves both. */
    private LockStandIn registeredType2() {
        LockStandIn lock = lockInRange("VT_MXi-C3D4", "A4:C1:38:00:C3:D4", "1234");
        lock.registered = true;
        lock.registerId = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        // Opened with Garmevik's local key as the SQLCipher passphrase, so the row goes into the
        // encrypted store the app reads.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase(Garmevik.getInstance().getLocalKey());
        ContentValues values = new ContentValues();
        values.put("mac", lock.address);
        values.put("register_id", lock.registerId);
        values.put("has_register", 1);
        db.insert("device_register_db", null, values);
        // Closed before the activity starts, so the test keeps no open handle on the same
        // database.
        db.close();
        return lock;
    }

    /** Opens MainActivity with the intent DeviceListActivity builds after pairing; returns at once. */
    private MainActivity start(LockStandIn lock) {
        // The paired record is saved before the activity is created from the intent.
        savePaired(lock);
        Intent intent = new Intent(app, MainActivity.class).putExtra("password", lock.pin)
                .putExtra("address", lock.address).putExtra("type", lock.type());
        main = open(MainActivity.class, intent);
        return main.get();
    }

    /** Opens MainActivity and lets it connect until the lock's first settings report is shown. */
    private MainActivity open(LockStandIn lock) {
        MainActivity screen = start(lock);
        // Waits for the first reply with code 41002, which these tests count as a settings report;
        // until then the connection exchange is still running.
        runUntil(() -> reports(lock) > 0);
        // Lets the UI updates posted by that reply run before the caller reads any view.
        settle();
        return screen;
    }

    /** Runs the main looper in small steps of fake time until done (at most 20 s). */
    private static void runUntil(BooleanSupplier done) {
        // 2000 steps of 10 ms is 20 s of fake time at most; the check comes before each step, so a
        // condition that is already true costs no time.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks once more after the loop, so a timeout fails here with "timed out" instead of
        // letting the test go on with stale state.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int asked(LockStandIn lock, int command) {
        int n = 0;
        for (LockStandIn.Request r : lock.requests) {
            if (r.kind == 0x01AC && r.id == command) {
                n++;
            }
        }
        return n;
    }

    private static int reports(LockStandIn lock) {
        // Tests take this count, change the lock, then wait for it to grow, so the report they
        // read comes after the change.
        return Collections.frequency(lock.replyCodes, 41002);
    }

    private <T extends View> T control(int id) {
        return fragment(ControlFragment.class).requireView().findViewById(id);
    }

    private <T extends View> T more(int id) {
        return fragment(MoreFragment.class).requireView().findViewById(id);
    }

    private <F extends Fragment> F fragment(Class<F> type) {
        // The first fragment of the class wins; if none is added, the test fails naming the class
        // instead of hitting a null pointer.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not added");
    }

    private String text(int id) {
        // Reads only from ControlFragment's view, so ids on the More page need more instead.
        return ((TextView) control(id)).getText().toString();
    }

    /** A click as a user can make it: only on a shown, enabled view. */
    private void click(View view) {
        // performClick would run the listeners of a hidden or disabled view too, so both states
        // are checked first.
        assertTrue("shown", view.isShown());
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        settle();
    }

    /** A finger put down and lifted in the middle of the view. */
    private void tap(View view) {
        // Down and up share the down time t; the up comes 80 ms later, well under the long-press
        // timeout, so the view sees a tap.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Drags a slider's thumb from its start to the given fraction of its track and lets go. */
    private void slide(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at paddingLeft, the left end of the track, where progress is 0.
        float y = bar.getHeight() / 2f, from = bar.getPaddingLeft();
        // Maps the fraction onto the track between the paddings; with width 500 and 20 px padding
        // on each side, 0.5 gives 20 + 0.5 × 460 = 250.
        float x = from + to * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A vertical swipe near the view's right edge, from one y to another. */
    private static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // 10 px in from the right edge.
        float x = view.getWidth() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
        // Runs only the tasks already due, without moving fake time on, so the panel's visibility
        // is read right after the gesture is handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean panelOpen() {
        // INVISIBLE and GONE both count as closed.
        return control(R.id.lay_preferences).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheLocksNameBatteryAlarmsAndChargingAndSetsItsClock() {
        LockStandIn lock = registeredType2();
        lock.deviceName = "Home safe";
        lock.battery = 47;
        lock.tamperAlarm = true;
        lock.motionAlarm = true;
        // start returns at once, so the waits below can step in between the app's first requests.
        start(lock);
        // the lock's clock drifts after the app's first sync, before it reports its settings
        runUntil(() -> asked(lock, LOG_MODE) == 1);
        lock.clockOffsetMillis = 2 * 3600_000L;
        runUntil(() -> asked(lock, SYNC_TIME) == 2);

        assertEquals("47%", text(R.id.battery_txt));
        // Checks which drawable backs the battery layout, by resource id, for a 47% battery.
        assertEquals(R.drawable.content_s_10, shadowOf(control(R.id.battery_lay).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, control(R.id.img_alarm).getVisibility());
        assertEquals(View.GONE, control(R.id.lay_tamper).getVisibility());
        // Both alarms are on and only one message is shown, so either string passes.
        assertTrue(text(R.id.txt_alarm), Arrays.asList(app.getString(R.string.tamper), app.getString(R.string.alarm_motion))
                .contains(text(R.id.txt_alarm)));
        assertEquals("Home safe", text(R.id.txt_name));
        // Looks through every shared-preference value for the PIN.
        assertFalse("the PIN is kept only in the encrypted database", prefs.getAll().containsValue(lock.pin));

        // the report that follows the new sync shows the lock charging
        lock.charging = true;
        // Takes the count after charging is switched on, so the wait below ends on a report sent
        // after the change.
        int reports = reports(lock);
        runUntil(() -> reports(lock) > reports);
        settle();
        // Despite the two-hour offset, the lock's clock is now within 15 s of the phone's, which
        // is what the second sync set.
        assertTrue(Math.abs(lock.clock().getTimeInMillis() - System.currentTimeMillis()) < 15_000);
        assertEquals(View.VISIBLE, control(R.id.img_charge).getVisibility());
        // The charging icon takes the place of the percentage text.
        assertEquals(View.GONE, control(R.id.battery_txt).getVisibility());
    }

    @Test
    public void aDroppedLinkShowsDisconnectedAndComingBackReconnects() {
        LockStandIn lock = type1();
        open(lock);
        assertEquals("80%", text(R.id.battery_txt));

        lock.dropLink();
        settle();
        // A static flag on BleService, cleared when the link drops.
        assertFalse(BleService.dataReceived);
        assertEquals(app.getString(R.string.disconnected), text(R.id.txt_alarm));
        // While disconnected the battery shows 0%, and the open slider and settings button are
        // disabled.
        assertEquals("0%", text(R.id.battery_txt));
        assertFalse(control(R.id.btn_open_safe).isEnabled());
        assertFalse(control(R.id.lay_manage).isEnabled());

        // the user leaves the app and comes back to the screen
        main.pause().stop();
        lock.battery = 64;
        int reports = reports(lock);
        main.restart().resume();
        runUntil(() -> reports(lock) > reports);
        settle();
        assertTrue(lock.paired);
        assertEquals("64%", text(R.id.battery_txt));
        assertTrue(control(R.id.btn_open_safe).isEnabled());
    }

    @Test
    public void aReconnectTheLockDoesNotAnswerShowsTheDisconnectTip() {
        LockStandIn lock = type1();
        open(lock);
        // the lock goes out of range: the phone's connection attempts get no answer
        shadowOf(lock.device).setGattConnectionInterceptor(gatt -> { });
        lock.dropLink();
        settle();
        // Coming back to the screen starts a reconnect, which shows the pairing dialog.
        main.pause().resume();
        Dialog pairing = ShadowDialog.getLatestDialog();
        assertTrue(pairing.isShowing());
        // 15 s of fake time with no answer ends the attempt: the dialog goes and the disconnect
        // tip is toasted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(pairing.isShowing());
        assertEquals(app.getString(R.string.disconnect_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidingToTheEndOpensTheLockAndAShortSlideSpringsBack() {
        LockStandIn lock = type1();
        open(lock);
        SeekBar slider = control(R.id.btn_open_safe);
        assertEquals("SLIDE TO OPEN", text(R.id.tv_unlock_text));

        // A half-way slide is released short of the end: no OPEN is sent and the thumb springs
        // back to 0.
        slide(slider, 0.5f);
        assertEquals(0, slider.getProgress());
        assertEquals(0, asked(lock, OPEN));

        // A full slide sends exactly one OPEN, the lock counts one opening, and the slider resets
        // to 0 afterwards.
        slide(slider, 1f);
        assertEquals(0, slider.getProgress());
        assertEquals(1, asked(lock, OPEN));
        assertEquals(1, lock.openCount);
    }

    @Test
    public void settingsPanelOpensByButtonOrSwipeUpAndClosesByArrowSwipeDownOrBack() {
        open(type1());
        View tabBar = main.get().findViewById(R.id.tab);

        click(control(R.id.lay_manage));
        assertTrue(panelOpen());
        assertEquals(View.GONE, control(R.id.lay_title).getVisibility());
        assertEquals(View.GONE, tabBar.getVisibility());
        // AppConfig.autoLock is false while the panel is open and true again once it closes.
        assertFalse(AppConfig.autoLock);
        click(control(R.id.preferences_title_back));
        assertFalse(panelOpen());
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        assertTrue(AppConfig.autoLock);

        // An upward swipe of 150 px opens nothing, but one of 300 px does, so the threshold lies
        // between them.
        swipe(control(R.id.lay_main), 400, 250);
        assertFalse("a short swipe opens nothing", panelOpen());
        swipe(control(R.id.lay_main), 400, 100);
        assertTrue(panelOpen());
        settle();
        // A 300 px downward swipe on the panel closes it.
        swipe(control(R.id.lay_preferences), 20, 320);
        assertFalse(panelOpen());

        click(control(R.id.lay_manage));
        // Back closes the panel and leaves the activity running.
        main.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panelOpen());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void switchesAndSlidersSendTheirCommandsAndShowWhatTheLockReports() {
        LockStandIn lock = type1();
        open(lock);
        click(control(R.id.lay_manage));
        SlipButton sound = control(R.id.sound_btn), motion = control(R.id.motion_btn), dual = control(R.id.dual_btn);
        SeekBar sensitivity = control(R.id.sb_sensitivity), brightness = control(R.id.sb_lum);
        // Before any tap, sound is on, motion is off, and the sensitivity slider stays disabled
        // while motion is off.
        assertTrue(sound.checked);
        assertFalse(motion.checked);
        assertFalse(sensitivity.isEnabled());

        tap(sound);
        assertFalse(lock.sound);
        assertFalse(sound.checked);

        tap(motion);
        // Turning motion on sends level 35 and enables the sensitivity slider; dragging it to the
        // end sends 33 and leaves progress 2.
        assertEquals(35, lock.motionLevel);
        assertTrue(motion.checked);
        assertTrue(sensitivity.isEnabled());
        slide(sensitivity, 1f);
        assertEquals(33, lock.motionLevel);
        assertEquals(2, sensitivity.getProgress());

        tap(dual);
        assertTrue(lock.dual);
        assertTrue(dual.checked);

        slide(brightness, 0.3f);
        assertTrue(brightness.getProgress() > 0);
        // The lock's luminance is the slider's progress subtracted from 100, so a progress of 30
        // would send 70.
        assertEquals(100 - brightness.getProgress(), lock.luminance);
    }

    @Test
    public void remoteModeSwitchesToProgressiveAndToOnDemandOnlyAfterItsConfirmation() {
        LockStandIn lock = type1();
        open(lock);
        click(control(R.id.lay_manage));
        SlipButton remote = control(R.id.remote_btn);
        View progressive = control(R.id.img_progressive), onDemand = control(R.id.img_ondemand);
        assertFalse(remote.checked);

        tap(remote);
        // Turning remote mode on sends 17 and selects the progressive option.
        assertEquals(17, lock.remoteMode);
        assertTrue(remote.checked);
        assertTrue(progressive.isSelected());

        // On-demand first shows a confirmation layer in place of the scrolling settings, and sends
        // nothing yet.
        click(onDemand);
        assertEquals(View.VISIBLE, control(R.id.lay_important).getVisibility());
        assertEquals(View.GONE, control(R.id.lay_scroll).getVisibility());
        // Back hides the confirmation, keeps the panel open and leaves the mode at 17.
        main.get().onBackPressed();
        settle();
        assertEquals("Back closes the confirmation first", View.GONE, control(R.id.lay_important).getVisibility());
        assertTrue(panelOpen());
        assertEquals(17, lock.remoteMode);

        click(onDemand);
        // Only after confirming is 16 sent and the selection moved to on-demand; a tap on
        // progressive then sends 17 again at once.
        click(control(R.id.txt_demand_Confirm));
        assertEquals(16, lock.remoteMode);
        assertTrue(onDemand.isSelected());
        assertFalse(progressive.isSelected());

        click(progressive);
        assertEquals(17, lock.remoteMode);
        assertTrue(progressive.isSelected());
    }

    @Test
    public void tabsSwitchPagesAndTheMorePageOpensItsScreensLinksAndVersion() {
        LockStandIn lock = registeredType2();
        lock.major = 3;
        lock.minor = 7;
        open(lock);
        // The pattern lock is switched on only after the screen is open, so goAndComeBack checks
        // that moving inside the app asks for no pattern.
        prefs.edit().putBoolean("isLock", true).putString("lock_psd", "01258").commit();
        MainActivity screen = main.get();

        click(screen.findViewById(R.id.tab_more));
        assertTrue(fragment(ControlFragment.class).isHidden());
        assertFalse(fragment(MoreFragment.class).isHidden());
        click(screen.findViewById(R.id.tab_garmevik));
        assertFalse(fragment(ControlFragment.class).isHidden());
        assertTrue(fragment(MoreFragment.class).isHidden());
        click(screen.findViewById(R.id.tab_more));
        // Back on the More page goes to the Garmevik page and does not finish the activity.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Back on More goes to the Garmevik page", fragment(ControlFragment.class).isHidden());
        assertFalse(screen.isFinishing());
        click(screen.findViewById(R.id.tab_more));

        int[] rows = {R.id.btn_go_website, R.id.lay_support, R.id.lay_policy};
        // Each row starts an ACTION_VIEW intent whose scheme begins with http.
        for (int row : rows) {
            click(more(row));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getData().getScheme().startsWith("http"));
        }

        click(more(R.id.lay_version));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup shows the lock's major and minor numbers, 3 and 7, as "3.7".
        assertEquals("3.7", ((TextView) popup.getContentView()).getText().toString());
        popup.dismiss();

        click(more(R.id.lay_name));
        goAndComeBack(NameDeviceActivity.class);
        click(more(R.id.lay_change_pw));
        goAndComeBack(ChangeCodeActivity.class);
    }

    /** Opens the screen MainActivity started, as the system would, then goes back: no pattern is asked. */
    private void goAndComeBack(Class<? extends Activity> type) {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<? extends Activity> other = open(type, intent);
        main.stop();
        settle();
        other.get().finish();
        other.pause();
        main.restart().resume();
        other.stop().destroy();
        settle();
        // Nothing was started on coming back, even though the pattern lock is on.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
