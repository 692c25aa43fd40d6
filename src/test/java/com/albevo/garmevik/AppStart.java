/*
 * Runs the app from its launcher activity the way the manifest starts it, then acts for the user
 * for up to ten rounds. Each round lets three seconds of main-looper time pass, then either
 * answers a new permission request by granting every permission in it, or builds the activity the
 * current screen started and makes that the current one. When a round finds neither, the last
 * screen is settled, its visible texts are printed depth-first and its window is drawn into a PNG
 * file.
 */
package com.albevo.garmevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import stub.lock.LockStandIn;

/**
 * The README's start command, not a test: starts the manifest's application and launcher activity,
 * puts one stand-in lock in range, grants the permissions the app asks for as a user would, follows
 * the screens the app opens by itself, prints the screen it reaches and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        LockStandIn lock = lockInRange("GARMEVIK-A1B2", "A4:C1:38:00:A1:B2", "1234");
        System.out.println("Lock in range: name " + lock.getName() + ", address " + lock.address + ", PIN " + lock.pin);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and visible before the loop waits
        // on it.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ShadowActivity.PermissionsRequest granted = null;
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request object, so comparing by
            // identity with the one already granted keeps a request from being answered twice and
            // lets the loop go on to started screens.
            if (request != null && request != granted) {
                granted = request;
                System.out.println("Granting " + Arrays.toString(request.requestedPermissions));
                // The grant goes to the shadow application before the result is delivered, so
                // checks the activity makes in its callback already see the permissions as held.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An intent without a component, such as an implicit settings action, is not followed;
            // the loop ends there.
            if (next == null || next.getComponent() == null) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        settle();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A view not yet laid out reports 0 by 0, and createBitmap refuses zero sizes, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons and edit fields are printed too; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
