/*
 * A seek bar that starts a drag only when the press lands on its thumb, so tapping elsewhere on
 * the track does not move the progress. setThumb keeps the drawable so that onTouchEvent can
 * hit-test its bounds on ACTION_DOWN, and the rest of the gesture goes to the normal seek bar
 * handling.
 */
package com.albevo.garmevik.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class UnlockSlider extends AppCompatSeekBar {
    private Drawable thumbDrawable;

    public UnlockSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumbDrawable = thumb;
    }

    @Override
    public boolean performClick() {
        // Reports no click handling for every call, including the one at the start of
        // onTouchEvent.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       performClick();
        // 判断点击位置是否在进度条的thumb上
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The thumb's bounds are in the padded track, which is drawn shifted back by the thumb
            // offset; the press is in view coordinates.
            float x = event.getX() - getPaddingLeft() + getThumbOffset();
            float y = event.getY() - getPaddingTop();
            if (x >= thumbDrawable.getBounds().left &&
                    x <= thumbDrawable.getBounds().right &&
                    y <= thumbDrawable.getBounds().bottom &&
                    y >= thumbDrawable.getBounds().top) {
                // 点击在了进度条的thumb上
                super.onTouchEvent(event);
                return true;
            }
            // Not consuming ACTION_DOWN means the view gets no further events from this gesture.
            return false;
        }
        return super.onTouchEvent(event);
    }
}
