/*
 * Starts the launcher activity named in the manifest and follows its first run: after two seconds
 * it asks for permissions with its next button hidden. Once they are answered it shows the tips
 * image and the button, and clicking the button starts the welcome screen. A second test builds
 * TestActivity with no intent and checks that its control layout is inflated.
 */
package com.albevo.garmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.albevo.garmevik.activity.FirstActivity;
import com.albevo.garmevik.activity.TestActivity;
import com.albevo.garmevik.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The app starts from the manifest: its launcher's first-launch screen, and the developer preview. */
public class FirstLaunchTest extends AppTestSupport {

    @Test
    public void launcherShowsSplashTipsAndItsButtonOpensWelcome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher is any activity other than FirstActivity.
        assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        View button = first.findViewById(R.id.btn_welcome_next);

        // The permission request is delayed; two seconds of looper time are enough for it to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertNotNull("asks for the permissions after 2 s", request);
        // The next button stays invisible while the request is still unanswered.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        int[] granted = new int[request.requestedPermissions.length];
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        ImageView tips = first.findViewById(R.id.img_bg);
        // getCreatedFromResId identifies the shown drawable by the resource it was loaded from.
        assertEquals(R.mipmap.splash_tips, shadowOf(tips.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testActivityShowsTheControlLayout() {
        // Built without an intent, so the layout must inflate without any extras.
        Activity preview = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(preview.findViewById(R.id.btn_open_safe));
        assertNotNull(preview.findViewById(R.id.lay_preferences));
    }
}
