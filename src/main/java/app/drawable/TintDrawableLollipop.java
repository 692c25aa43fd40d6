/*
 * Hands the tint list and the mode to the wrapped drawable's own tinting instead of using a color
 * filter; only the tint setters and updateTint differ from LegacyTintDrawable.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * From API 21 on, the wrapped drawable tints itself: the tint list and mode are handed to it, it
 * follows the drawable state on its own, and its constant state carries the tint to new copies.
 */
class TintDrawableLollipop extends LegacyTintDrawable {

    TintDrawableLollipop(TintState state, Resources res) {
        super(state, res);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        state.tintList = tint;
        Drawable drawable = getWrappedDrawable();
        if (drawable != null) {
            drawable.setTintList(tint);
        }
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.tintMode = tintMode;
        Drawable drawable = getWrappedDrawable();
        if (drawable != null) {
            drawable.setTintMode(tintMode);
        }
    }

    @Override
    boolean updateTint(int[] stateSet) {
        // Always false, so the base class never sets a filter, not in the constructor nor on a
        // state change. onStateChange then reports only the wrapped drawable's own change.
        return false;
    }
}
