/*
 * Wraps one drawable and tints it with a PorterDuffColorFilter that updateTint recomputes from the
 * shared TintState whenever the tint, the mode, the wrapped drawable or the drawable state
 * changes. TintState keeps the tint list, the mode and the wrapped drawable's constant state, so a
 * copy built from getConstantState gets a fresh wrapped drawable with the same tint. Drawing,
 * bounds and alpha pass straight to the wrapped drawable. Without one, nothing is drawn, the
 * opacity is transparent and both sizes are -1.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable tinted with the state's tint list and mode, through a color filter
 * that follows the drawable state. The wrapped drawable is built from the state's wrapped state.
 */
class LegacyTintDrawable extends Drawable implements DrawableWrapper {

    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    final TintState state;
    private Drawable drawable;

    LegacyTintDrawable(TintState state, Resources res) {
        this.state = state;
        if (state.wrappedState != null) {
            // newDrawable builds a separate wrapped drawable for this copy. setWrappedDrawable
            // then sizes it, records its constant state and applies the tint.
            setWrappedDrawable(state.wrappedState.newDrawable(res));
        }
    }

    @Override
    public Drawable getWrappedDrawable() {
        return drawable;
    }

    @Override
    public void setWrappedDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setBounds(getBounds());
            // Recording the constant state is what lets getConstantState hand out state and lets
            // copies rebuild this drawable.
            state.wrappedState = drawable.getConstantState();
            // Tints the new drawable for the current state at once, so it never draws untinted
            // until the next state change.
            updateTint(getState());
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter goes straight to the wrapped drawable, so it lasts only until updateTint runs
        // again: a set tint then replaces it and a missing one clears it.
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public boolean isStateful() {
        // A state-dependent tint list makes this drawable stateful even when the wrapped one is
        // not, so state changes keep reaching onStateChange.
        return (state.tintList != null && state.tintList.isStateful())
                || (drawable != null && drawable.isStateful());
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = drawable != null && drawable.setState(stateSet);
        // updateTint stands first in the || so it runs on every state change, even when the
        // wrapped drawable already reported a change.
        return updateTint(stateSet) || changed;
    }

    @Override
    public void setTintList(ColorStateList tint) {
        state.tintList = tint;
        updateTint(getState());
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.tintMode = tintMode;
        updateTint(getState());
    }

    @Override
    public ConstantState getConstantState() {
        return state.hasWrappedState() ? state : null;
    }

    /**
     * Sets the color filter for the tint list's color in this state, or clears it when there is
     * no tint. Returns true when a tint filter was set, so the new state is redrawn.
     */
    boolean updateTint(int[] stateSet) {
        if (drawable == null) {
            return false;
        }
        if (state.tintList == null || state.tintMode == null) {
            // Both a tint list and a mode are needed. Lacking either, any filter is removed,
            // including one set through setColorFilter.
            drawable.setColorFilter(null);
            return false;
        }
        // A state with no entry in the list gets the list's default color; e.g. a list with only a
        // pressed color tints an unpressed drawable with the default.
        int color = state.tintList.getColorForState(stateSet, state.tintList.getDefaultColor());
        drawable.setColorFilter(new PorterDuffColorFilter(color, state.tintMode));
        return true;
    }
}
