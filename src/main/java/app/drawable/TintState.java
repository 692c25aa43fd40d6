/*
 * Holds the tint list, tint mode, configuration mask and wrapped drawable state shared by tinting
 * drawable wrappers, and builds new wrappers from them. newDrawable picks the Lollipop class on
 * API 21 and above and the legacy class otherwise, and hands this same state to either one.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class TintState extends Drawable.ConstantState {
    
    int changingConfigurations;
    Drawable.ConstantState wrappedState;
    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = LegacyTintDrawable.DEFAULT_TINT_MODE;

    /**
     * Copies references rather than contents, so the copy shares wrappedState and tintList with
     * orig. A null orig keeps a null tint list and the default mode.
     */
    TintState(TintState orig) {
        if (orig != null) {
            this.changingConfigurations = orig.changingConfigurations;
            this.wrappedState = orig.wrappedState;
            this.tintList = orig.tintList;
            this.tintMode = orig.tintMode;
        }
    }

    boolean hasWrappedState() {
        return this.wrappedState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // ORs this state's own bits with the wrapped state's bits, using 0 when nothing is
        // wrapped.
        return this.changingConfigurations | (this.wrappedState != null ? this.wrappedState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        return this.newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TintDrawableLollipop(this, res);
        }
        return new LegacyTintDrawable(this, res);
    }
}
