/*
 * Exercises the pattern lock across three screens: CreateLockActivity saves a pattern once it is
 * drawn twice alike, MainActivity starts LockActivity when the app comes back from outside, and
 * ChangeCodeActivity switches the lock off and on or replaces the pattern. The state lives in
 * shared preferences: isLock switches the lock and lock_psd holds the dot indices in drawing
 * order, so dots 0, 1, 2, 5, 8 are saved as "01258". Hand-offs between activities are driven by
 * hand through ActivityController in the order the system uses, and opened picks up the activity a
 * screen has started.
 */
package com.albevo.garmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.dialog.PatternErrorDialog;
import com.albevo.garmevik.view.SlipButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.lock.LockStandIn;

/** Creating the pattern, the lock on coming back to the app, and changing or switching it off. */
public class PatternLockTest extends AppTestSupport {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Draws on a pad that has just been shown, once the layout has given it a size. */
    private void drawShown(View pad, int... dots) {
        // 100 ms of fake time lets the pending layout pass run before any dot is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawPattern(pad, dots);
    }

    /** A tap on the switch, on its left (off) or right (on) side. */
    private static void tap(View view, boolean right) {
        float x = right ? view.getWidth() - 2 : 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 2, 0));
        // 200 ms lets the switch's handler and any posted work finish before the test reads the
        // switch or the preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void createLockAsksTwiceStartsOverOnADifferentSecondAndSavesAMatch() {
        // A lock in range, so the device list shown after the pattern is created finds it by
        // scanning.
        lockInRange("GARMEVIK-A1B2", "A4:C1:38:00:A1:B2", "1234");
        ActivityController<CreateLockActivity> create =
                open(CreateLockActivity.class, new Intent(app, CreateLockActivity.class));
        CreateLockActivity screen = create.get();
        View pad = screen.findViewById(R.id.mLocusPassWordView);

        drawPattern(pad, 0, 1, 2, 5, 8);
        assertEquals(app.getString(R.string.pattern_set_tip2), text(screen, R.id.txt_tips));
        // A second pattern that differs toasts an error and returns to the first prompt, and
        // nothing is saved.
        drawPattern(pad, 0, 3, 6, 7, 8);
        assertEquals(app.getString(R.string.pattern_2password_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.lock_tips), text(screen, R.id.txt_tips));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_create_tip1).getVisibility());
        assertFalse(prefs.contains("isLock"));

        // The next two equal drawings save "03678", switch the lock on and finish the screen.
        drawPattern(pad, 0, 3, 6, 7, 8);
        drawPattern(pad, 0, 3, 6, 7, 8);
        assertTrue(prefs.getBoolean("isLock", false));
        assertEquals("03678", prefs.getString("lock_psd", ""));
        assertTrue(screen.isFinishing());
        ActivityController<DeviceListActivity> list = opened(screen, DeviceListActivity.class);
        // The device list that follows is started with isBoot set.
        assertTrue(list.getIntent().getBooleanExtra("isBoot", false));
        settle();
        ListView devices = list.get().findViewById(R.id.list_devices);
        // Row 0 is built straight from the adapter, without waiting for the list to lay out.
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("the lock in range is found by itself", "GARMEVIK-A1B2",
                ((TextView) row.findViewById(R.id.txt_device_name)).getText().toString());
        list.pause().stop().destroy();
        create.pause().stop().destroy();
    }

    @Test
    public void comingBackAsksOnceInAppMovesDoNotAndThreeWrongCloseTheApp() {
        LockStandIn lock = lockInRange("GARMEVIK-A1B2", "A4:C1:38:00:A1:B2", "1234");
        savePaired(lock);
        // A pattern is saved but isLock is not yet set, so the first return to the app asks
        // nothing.
        prefs.edit().putString("lock_psd", "01258").commit();
        ActivityController<MainActivity> main =
                open(MainActivity.class, new Intent(app, MainActivity.class));
        settle();

        // Lock switched off: Home and back asks nothing.
        main.pause().stop();
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        prefs.edit().putBoolean("isLock", true).commit();

        // To the pattern settings through the More page and back: no pattern asked.
        main.get().findViewById(R.id.tab_more).performClick();
        main.get().findViewById(R.id.lay_change_pw).performClick();
        main.pause();
        ActivityController<ChangeCodeActivity> settings = opened(main.get(), ChangeCodeActivity.class);
        main.stop();
        settings.get().findViewById(R.id.pattern_title_back).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Out through the support link and back: the pattern is asked, once.
        main.get().findViewById(R.id.lay_support).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main.get()).getNextStartedActivity().getAction());
        main.pause().stop();
        main.restart().resume();
        main.pause();
        ActivityController<LockActivity> locked = opened(main.get(), LockActivity.class);
        main.stop();
        View pad = locked.get().findViewById(R.id.mLocusPassWordView);
        // A wrong pattern toasts an error and leaves the lock screen open; the right one finishes
        // it.
        drawPattern(pad, 0, 1, 2);
        assertEquals(app.getString(R.string.pattern_error), ShadowToast.getTextOfLatestToast());
        assertFalse(locked.get().isFinishing());
        drawPattern(pad, 0, 1, 2, 5, 8);
        assertTrue(locked.get().isFinishing());
        locked.pause();
        main.restart().resume();
        locked.stop().destroy();
        // Returning from the lock screen itself does not start another one.
        assertNull("no second lock screen", shadowOf(main.get()).getNextStartedActivity());

        // Home and back, then three wrong patterns: the error dialog closes the app.
        main.pause().stop();
        main.restart().resume();
        main.pause();
        locked = opened(main.get(), LockActivity.class);
        main.stop();
        pad = locked.get().findViewById(R.id.mLocusPassWordView);
        // The third wrong drawing makes the lock screen start PatternErrorDialog.
        for (int attempt = 1; attempt <= 3; attempt++) {
            drawPattern(pad, 8, 7, 6);
        }
        locked.pause();
        ActivityController<PatternErrorDialog> error = opened(locked.get(), PatternErrorDialog.class);
        // Its exit button finishes the dialog, the lock screen and MainActivity together.
        error.get().findViewById(R.id.error_exit_btn).performClick();
        assertTrue(error.get().isFinishing());
        assertTrue(locked.get().isFinishing());
        assertTrue(main.get().isFinishing());
        error.pause().stop().destroy();
        locked.stop().destroy();
        main.destroy();
    }

    @Test
    public void changeCodeSwitchesOffAndOnAndChangesAfterTheOldPattern() {
        prefs.edit().putBoolean("isLock", true).putString("lock_psd", "01258").commit();
        ActivityController<ChangeCodeActivity> change =
                open(ChangeCodeActivity.class, new Intent(app, ChangeCodeActivity.class));
        ChangeCodeActivity screen = change.get();
        SlipButton codeSwitch = screen.findViewById(R.id.btn_code_switch);
        View pad = screen.findViewById(R.id.mLocusPassWordView);
        assertTrue(codeSwitch.checked);

        // Off: the current pattern is asked first; a wrong one is refused.
        tap(codeSwitch, false);
        assertEquals(View.VISIBLE, pad.getVisibility());
        drawShown(pad, 6, 7, 8);
        assertEquals(app.getString(R.string.pattern_error), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("isLock", false));
        // isLock stays true until the current pattern is drawn right.
        drawPattern(pad, 0, 1, 2, 5, 8);
        assertFalse(prefs.getBoolean("isLock", true));
        assertFalse(codeSwitch.checked);

        // On again with the saved pattern.
        tap(codeSwitch, true);
        assertTrue(prefs.getBoolean("isLock", false));
        assertTrue(codeSwitch.checked);

        // Change: the old pattern (a wrong one refused), then the new one twice.
        screen.findViewById(R.id.btn_pattern_reset).performClick();
        drawShown(pad, 6, 7, 8);
        assertEquals(app.getString(R.string.pattern_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pattern_close_tips), text(screen, R.id.txt_pattern_tips));
        drawPattern(pad, 0, 1, 2, 5, 8);
        assertEquals(app.getString(R.string.pattern_psd1), text(screen, R.id.txt_pattern_tips));
        drawPattern(pad, 2, 4, 6, 7);
        assertEquals(app.getString(R.string.pattern_psd2), text(screen, R.id.txt_pattern_tips));
        // After the first new drawing the saved pattern is unchanged; only the matching second
        // drawing replaces it with "2467" and finishes the screen.
        assertEquals("01258", prefs.getString("lock_psd", ""));
        drawPattern(pad, 2, 4, 6, 7);
        assertEquals("2467", prefs.getString("lock_psd", ""));
        assertTrue(prefs.getBoolean("isLock", false));
        assertTrue(screen.isFinishing());
        change.pause().stop().destroy();
    }
}
