/*
 * Checks that drawables made from a TintState draw the drawable their wrappedState describes, with
 * the tint list and mode set on them applied by the current state. It also checks that a copy made
 * through getConstantState keeps that tint.
 */
package app.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;

import org.junit.Test;

/** The drawables a TintState creates, drawn on a canvas whose drawing can be read back. */
public class TintStateTest extends AppTestSupport {

    /** The tint filter the drawable's wrapped colour was drawn with. */
    private static BlendModeColorFilter drawnTint(Drawable drawable) {
        // A new Canvas on each call, so getLastDrawnRect reads only this draw; the cast fails if
        // the paint carries another kind of colour filter.
        Canvas canvas = new Canvas();
        drawable.draw(canvas);
        return (BlendModeColorFilter) shadowOf(canvas).getLastDrawnRect().paint.getColorFilter();
    }

    @Test
    public void createdDrawablesDrawTheWrappedDrawableTintedByState() {
        TintState state = new TintState(null);
        state.wrappedState = new ColorDrawable(Color.BLUE).getConstantState();
        Drawable tinted = state.newDrawable(app.getResources());
        // newDrawable must return a DrawableWrapper whose wrapped drawable was built from
        // wrappedState, here a ColorDrawable.
        assertTrue(((DrawableWrapper) tinted).getWrappedDrawable() instanceof ColorDrawable);

        // Bounds belong to the drawable, not to its constant state, so the wrapper needs them
        // before it can draw its rect.
        tinted.setBounds(0, 0, 10, 10);
        tinted.setTintList(app.getColorStateList(R.color.abc_primary_text_material_dark));
        // The PorterDuff mode set here is read back below as the equal BlendMode on the drawn
        // paint's filter.
        tinted.setTintMode(PorterDuff.Mode.SRC_IN);
        tinted.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(0xffffffff, drawnTint(tinted).getColor());
        assertEquals(BlendMode.SRC_IN, drawnTint(tinted).getMode());
        // An empty state set picks the list's default colour instead of the enabled one.
        tinted.setState(new int[0]);
        assertEquals(0x4dffffff, drawnTint(tinted).getColor());

        Drawable copy = tinted.getConstantState().newDrawable();
        // The copy starts without bounds of its own, so they are set again; the tint comes over
        // through the constant state.
        copy.setBounds(0, 0, 10, 10);
        assertEquals("a copy keeps the tint", 0x4dffffff, drawnTint(copy).getColor());
    }
}
