/*
 * Static helpers: system bar sizes looked up by name among the framework's dimension resources,
 * and a ProgressDialog factory with several aliases that all build the same dialog. Dialogs are
 * returned unshown, so the caller shows and dismisses them.
 */
package util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

/**
 * Bar heights for padding under the translucent system bars, and the one loading dialog (a
 * spinner with a message) that every screen shows while it waits for the lock. create,
 * createProgressDialog and createMessageDialog are other names for createLoadingDialog.
 */
public class DialogFactory {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * The framework dimension of the given name in pixels, or 0 when the system has none.
     */
    private static int getSystemDimension(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 for a name the framework lacks, which the next line turns into 0
        // px.
        int id = res.getIdentifier(name, "dimen", "android");
        // E.g. a status_bar_height of 24 dp at a density of 3 gives 72, and a system with no
        // navigation_bar_height gives 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static Dialog createLoadingDialog(Context context, int messageId) {
        ProgressDialog dialog = new ProgressDialog(context);
        // The message is resolved from the resource id at once, so a bad id throws here rather
        // than when the dialog is shown.
        dialog.setMessage(context.getString(messageId));
        return dialog;
    }

    /**
     * The loading dialog without a message.
     */
    public static Dialog createProgressDialog(Context context) {
        // A ProgressDialog with no message set.
        return new ProgressDialog(context);
    }

    public static Dialog createProgressDialog(Context context, int messageId) {
        return createLoadingDialog(context, messageId);
    }

    public static Dialog createMessageDialog(Context context, int messageId) {
        return createLoadingDialog(context, messageId);
    }

    public static Dialog create(Context context, int messageId) {
        return createLoadingDialog(context, messageId);
    }
}
