/*
 * Each base activity forwards onRestart, onResume, onPause and onStop to its own instance. The
 * static fields resumed and returnPending tie all instances together across screens.
 */
package g0;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.albevo.garmevik.activity.LockActivity;

/**
 * The pattern lock logic that BaseActivity and BaseFragmentActivity share.
 *
 * The app has left the foreground when one of its activities stops while none of them is
 * resumed: on a move between the app's own screens the next one resumes before the last one
 * stops (and coming back, the last one resumes before the next one stops). A dialog-like
 * activity on top only pauses the one below it. A stop while finishing or while being
 * recreated for a configuration change is no leaving.
 *
 * Coming back is the first resume of a restarted activity after the app left the foreground:
 * if that activity's canLock is set (as it stands after onActivityResult) and a pattern is
 * stored (prefs sp_garmevik_api isLock and lock_psd), LockActivity is started, once per return.
 * While LockActivity is up it is the resumed activity, so the one under it stopping is no
 * leaving and finishing LockActivity starts no second one.
 */
final class LockGuard {

    /** The app's activity that is resumed now, or null. */
    private static Activity resumed;

    /** Set when the app leaves the foreground, cleared by the first return after it. */
    private static boolean returnPending;

    private final Activity activity;

    /**
     * Starts true, so a screen asks for the pattern on return unless setCanLock(false) was called.
     */
    private boolean canLock = true;

    /**
     * Set by onRestart and used up by the next onResume, so only a resume after a stop counts as a
     * possible return.
     */
    private boolean restarted;

    LockGuard(Activity activity) {
        this.activity = activity;
    }

    void setCanLock(boolean canLock) {
        this.canLock = canLock;
    }

    void onRestart() {
        restarted = true;
    }

    /**
     * @return true when this resume shows the lock screen
     */
    boolean onResume() {
        // Recorded first, even when LockActivity is then started, so no stop of any screen while
        // this one is resumed counts as leaving.
        resumed = activity;
        // E.g. the user goes home from screen A: A stops with no screen resumed, so returnPending
        // is set. Reopening restarts and resumes A, both flags hold, and the pattern check runs. A
        // first launch has restarted false, and a move inside the app leaves returnPending false.
        boolean comingBack = restarted && returnPending;
        restarted = false;
        if (!comingBack) {
            return false;
        }
        // Cleared before the checks, so a return that shows no lock, because canLock is off or no
        // pattern is stored, still uses up the pending return.
        returnPending = false;
        SharedPreferences sp = activity.getSharedPreferences("sp_garmevik_api", Activity.MODE_PRIVATE);
        // All three must hold: the screen allows it, the lock flag is on and a non-empty pattern
        // is stored.
        if (canLock && sp.getBoolean("isLock", false) && !sp.getString("lock_psd", "").isEmpty()) {
            activity.startActivity(new Intent(activity, LockActivity.class));
            return true;
        }
        return false;
    }

    void onPause() {
        // Only the screen recorded as resumed clears the record; a pause of another screen leaves
        // it alone.
        if (resumed == activity) {
            resumed = null;
        }
    }

    /**
     * @return true when this stop is the app leaving the foreground
     */
    boolean onStop() {
        // E.g. going back from A to B: B resumes before A stops, so resumed is B and nothing
        // happens. A is finishing then too, which alone also rules the stop out.
        if (resumed == null && !activity.isFinishing() && !activity.isChangingConfigurations()) {
            returnPending = true;
            return true;
        }
        return false;
    }
}
