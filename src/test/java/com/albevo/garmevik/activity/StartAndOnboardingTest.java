/*
 * Robolectric tests that start FirstActivity from the package's launch intent and check where it
 * routes next. What they check depends on the prefs set beforehand: "isFirst", a saved paired
 * lock, and "isLock" with "lock_psd". launch() and answer() must run in that order, because the
 * route is taken only once the permission result arrives. The welcome pager test runs
 * WelcomeActivity on its own. The pattern test draws on the unlock pad, counting wrong tries and
 * checking the right one for both a saved and a removed "address".
 */
package com.albevo.garmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.dialog.PatternErrorDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stub.lock.LockStandIn;

/** The launcher's routes and permission retry, the welcome pages, and the pattern asked at start. */
public class StartAndOnboardingTest extends AppTestSupport {

    /** Starts the launcher as the system does and lets its 2 s delay pass. */
    private FirstActivity launch() {
        // The package manager's launch intent gives FirstActivity the same action and category it
        // gets from the home screen, rather than a bare component intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FirstActivity first = open(FirstActivity.class, launch).get();
        // Advancing the main looper clock by 2 s runs the posts delayed up to then, so the
        // permission request that answer() asserts on has been made by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return first;
    }

    /** Answers the launcher's last permission request as the user does, with one result for all. */
    private ShadowActivity.PermissionsRequest answer(FirstActivity first, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertNotNull("asks for the permissions", request);
        // One result per requested permission, so the arrays passed to onRequestPermissionsResult
        // have equal length.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Permissions are granted in the shadow application only on a grant, so later permission
        // checks agree with the result passed in; on a denial they stay ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The system permission dialog is not shown under Robolectric, so the callback is invoked
        // directly with the recorded request code.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The request is returned so a caller can tell a fresh request from an earlier one by
        // identity.
        return request;
    }

    @Test
    public void grantedStartRoutesToDeviceListOrMain() {
        LockStandIn lock = lockInRange("GARMEVIK-A1B2", "A4:C1:38:00:A1:B2", "1234");
        // With "isFirst" false and no paired lock saved, the granted start must go to
        // DeviceListActivity with "isBoot" true.
        prefs.edit().putBoolean("isFirst", false).commit();
        FirstActivity first = launch();
        answer(first, PackageManager.PERMISSION_GRANTED);
        assertTrue(first.isFinishing());
        ActivityController<DeviceListActivity> list = opened(first, DeviceListActivity.class);
        assertTrue(list.getIntent().getBooleanExtra("isBoot", false));
        list.pause().stop().destroy();

        // Once a paired lock is saved, the same launch must route to MainActivity, carrying its
        // address and the PIN "1234".
        savePaired(lock);
        first = launch();
        answer(first, PackageManager.PERMISSION_GRANTED);
        ActivityController<MainActivity> main = opened(first, MainActivity.class);
        assertEquals(lock.address, main.getIntent().getStringExtra("address"));
        assertEquals("1234", main.getIntent().getStringExtra("password"));
        // Lets MainActivity's startup work run, so the isFinishing check sees the state after that
        // work and not just after creation.
        settle();
        assertFalse(main.get().isFinishing());
        main.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionShowsRetryAndRetryAsksAgain() {
        prefs.edit().putBoolean("isFirst", false).commit();
        FirstActivity first = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // The rationale flag is set true for every asked permission before the denial; in that
        // state the launcher is expected to show its retry dialog.
        for (String permission : asked.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(first, PackageManager.PERMISSION_DENIED);
        // Robolectric records the permission request itself as a started activity with this
        // action, so it being the next start shows that no route was taken.
        assertEquals("only the permission request, no route while denied",
                "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(first).getNextStartedActivity().getAction());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());

        // Pressing the positive button and idling lets the launcher ask again, and answer() then
        // returns a new request object.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame("retry asks again", asked, answer(first, PackageManager.PERMISSION_GRANTED));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void welcomePagesMoveOnAndOpenCreateLock() {
        // The same checks run once per first-page button, each time on a fresh WelcomeActivity.
        for (int button : new int[]{R.id.btn_next1, R.id.btn_later1}) {
            ActivityController<WelcomeActivity> welcome =
                    open(WelcomeActivity.class, new Intent(app, WelcomeActivity.class));
            WelcomeActivity screen = welcome.get();
            ViewPager pager = screen.findViewById(R.id.viewpager);
            LinearLayout dots = screen.findViewById(R.id.vb);
            // Two dots for two pages; only the second dot's drawable is checked, before and after
            // the move.
            assertEquals(2, dots.getChildCount());
            assertEquals(R.drawable.icon_dot_default, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

            screen.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, pager.getCurrentItem());
            assertEquals(R.drawable.icon_dot_pressed, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
            // Moving to page 1 must not start anything; only btn_next2 on the last page leaves,
            // opening CreateLockActivity and finishing the welcome screen.
            assertNull(shadowOf(screen).getNextStartedActivity());

            screen.findViewById(R.id.btn_next2).performClick();
            assertEquals(CreateLockActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            welcome.pause().stop().destroy();
        }
    }

    @Test
    public void patternAtStartOpensMainOrDeviceListAndThreeWrongOpenTheErrorDialog() {
        LockStandIn lock = lockInRange("GARMEVIK-A1B2", "A4:C1:38:00:A1:B2", "1234");
        savePaired(lock);
        // The drawn sequence 0,1,2,5,8 matches the stored "lock_psd" string; 0,1,2 does not.
        prefs.edit().putBoolean("isLock", true).putString("lock_psd", "01258").commit();
        FirstActivity first = launch();
        answer(first, PackageManager.PERMISSION_GRANTED);
        ActivityController<WelcomeLockActivity> unlock = opened(first, WelcomeLockActivity.class);
        View pad = unlock.get().findViewById(R.id.mLocusPassWordView);

        // Three wrong draws keep the screen open; the asserts below expect two toasts and then
        // PatternErrorDialog started on the third try.
        for (int attempt = 1; attempt <= 3; attempt++) {
            drawPattern(pad, 0, 1, 2);
            assertFalse(unlock.get().isFinishing());
        }
        assertEquals(app.getString(R.string.pattern_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(PatternErrorDialog.class.getName(),
                shadowOf(unlock.get()).getNextStartedActivity().getComponent().getClassName());

        drawPattern(pad, 0, 1, 2, 5, 8);
        assertTrue(unlock.get().isFinishing());
        ActivityController<MainActivity> main = opened(unlock.get(), MainActivity.class);
        assertEquals(lock.address, main.getIntent().getStringExtra("address"));
        settle();
        main.pause().stop().destroy();
        unlock.pause().stop().destroy();

        // With "address" removed, the same right pattern leads to DeviceListActivity instead of
        // MainActivity.
        prefs.edit().remove("address").commit();
        first = launch();
        answer(first, PackageManager.PERMISSION_GRANTED);
        unlock = opened(first, WelcomeLockActivity.class);
        drawPattern(unlock.get().findViewById(R.id.mLocusPassWordView), 0, 1, 2, 5, 8);
        opened(unlock.get(), DeviceListActivity.class).pause().stop().destroy();
    }
}
