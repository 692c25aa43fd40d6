/*
 * Exposes a held drawable so callers can read or replace it.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

public interface DrawableWrapper {
    
    Drawable getWrappedDrawable();

    void setWrappedDrawable(Drawable drawable);
}
