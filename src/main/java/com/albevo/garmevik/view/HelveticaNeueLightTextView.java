/*
 * AppCompat text view that replaces any requested typeface with a light font read from the app's
 * assets.
 */
package com.albevo.garmevik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HelveticaNeueLightTextView extends AppCompatTextView {

    public HelveticaNeueLightTextView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor the call returns early, so no typeface is applied there.
        if (isInEditMode()) {
            return;
        }
        // The style argument is dropped because the one-argument overload is used.
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Light.ttf"));
    }
}
