/*
 * Popup window holding one padded text view with the version, sized to its content.
 */
package app.popup;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the lock's firmware version as major.minor. A touch outside or Back closes it.
 */
public class VersionPopup extends PopupWindow {

    public VersionPopup(Context context, int minorVersion, int majorVersion) {
        super(context);
        TextView versionText = new TextView(context);
        // Major comes first although the constructor takes the minor version first; e.g. arguments
        // (3, 1) show "1.3".
        versionText.setText(majorVersion + "." + minorVersion);
        // Converts 16 dp to pixels: at a density of 2 the padding is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        versionText.setPadding(padding, padding, padding, padding);
        setContentView(versionText);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable is what lets Back reach the popup and close it.
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
