/*
 * Process-wide singleton list of activities, filled by the base activities' onCreate and emptied
 * by their onDestroy or by finishAll.
 */
package g0;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, so that one call can close them all.
 */
public class ActivityStack {

    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static ActivityStack instance;

    /**
     * Holds each activity until removeActivity runs. Finishing an activity does not remove it
     * here; its onDestroy does.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Adds the activity once; a second add of the same activity is ignored.
     */
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every activity added. Works on a copy, since an activity may leave the list while
     * this runs.
     */
    public void finishAll() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        // Cleared at once, since finish ends the activities only later. removeActivity from their
        // onDestroy then finds nothing to remove.
        activities.clear();
    }
}
