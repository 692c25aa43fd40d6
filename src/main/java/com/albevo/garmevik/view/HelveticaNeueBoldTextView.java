/*
 * Text view that swaps in a bold font loaded from the app's assets whenever a typeface is set,
 * keeping the caller's style but ignoring the typeface passed in.
 */
package com.albevo.garmevik.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaNeueBoldTextView extends TextView {

    public HelveticaNeueBoldTextView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    private Typeface createAssetTypeface(Context context, String assetPath) {
        AssetManager assets = context.getAssets();
        return Typeface.createFromAsset(assets, assetPath);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // A new Typeface is built from the asset file on every call, including the ones the
        // superclass makes during inflation.
        super.setTypeface(createAssetTypeface(getContext(), "fonts/HelveticaNeue-Bold.ttf"), style);
    }
}
