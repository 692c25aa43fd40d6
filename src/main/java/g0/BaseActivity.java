/*
 * Activity base whose lifecycle callbacks feed one LockGuard each, and which hooks subclasses in
 * through onLockRequired and onLockPending. LockGuard decides on stop whether the app left the
 * foreground, and on resume whether to start LockActivity.
 */
package g0;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens and dialogs: joins ActivityStack, applies the app's default font and
 * asks for the pattern when the app comes back to the foreground (see LockGuard).
 */
public class BaseActivity extends Activity {

    /**
     * One guard per activity; what the guards share lives in LockGuard's static fields.
     */
    private final LockGuard lockGuard = new LockGuard(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so views inflated by this activity pass through its
        // interceptors, which is how the default font is applied.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for ActivityStack.finishAll; onDestroy removes it again.
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * Whether coming back to this screen from outside the app asks for the pattern. It is read on
     * that resume, after onActivityResult.
     */
    public void setCanLock(boolean canLock) {
        lockGuard.setCanLock(canLock);
    }

    /**
     * Called when the app leaves the foreground from this screen.
     */
    protected void onLockRequired() {
    }

    /**
     * Called on each resume that shows no lock screen, before the subclass's own onResume body.
     */
    protected void onLockPending() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks that the next resume follows a stop, which a return from outside the app needs.
        lockGuard.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True means LockActivity was started, so onLockPending is skipped for this resume.
        if (!lockGuard.onResume()) {
            onLockPending();
        }
    }

    @Override
    protected void onPause() {
        // The guard clears its record of the resumed activity before the framework's own pause
        // work runs.
        lockGuard.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop; it is true only when this stop is the app leaving the
        // foreground.
        if (lockGuard.onStop()) {
            onLockRequired();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
