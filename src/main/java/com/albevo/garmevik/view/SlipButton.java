/*
 * A two-state switch view that draws an "on" or "off" background bitmap with a thumb bitmap over
 * it, picked by the public checked flag. onMeasure scales the three bitmaps once to the exact view
 * size and builds the two thumb rectangles that onDraw reads, so a measure pass must come before
 * any draw. Touch handling follows the finger and, on release or cancel, sets isOn by which half
 * of the view the finger ended in, calling the listener only when isOn changes. onClick and
 * setCheck also work on that shared state, but only setCheck changes checked, the flag that
 * drawing follows.
 */
package com.albevo.garmevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.albevo.garmevik.R;

public class SlipButton extends View implements View.OnTouchListener,View.OnClickListener {

    private Paint paint = new Paint();
    private Bitmap onBg;
    private Bitmap offBg;
    private Bitmap slipBtn;
    /**
     * Drawn state read by onDraw; touch handling changes isOn, not this.
     */
    public boolean checked;
    private float downX;
    private float thumbX;
    private boolean isOn = false;
    /**
     * Holds isOn as it was just before ACTION_UP re-evaluated it, for onClick to compare.
     */
    private boolean checkedAtDown = false;
    private boolean pressed = false;
    private Rect onRect;
    private Rect offRect;
    private boolean hasListener = false;
    private OnChangeListener listener;
    private int viewWidth;
    private int viewHeight;
    private int thumbWidth;

    private boolean sizeChanged;

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Guards against scaling again on later measure passes, which would scale the already scaled
     * bitmaps a second time.
     */
    private boolean scaled = false;
    private void initView(){

        scaled = false;

        onBg = BitmapFactory.decodeResource(getResources(), R.drawable.sound_on_bg);
        offBg = BitmapFactory.decodeResource(getResources(), R.drawable.sound_off_bg);
        slipBtn = BitmapFactory.decodeResource(getResources(), R.drawable.sound_btn);

        setOnClickListener(this);
        setOnTouchListener(this);
    }

    public void setOnChangeListener(OnChangeListener listener){
        this.hasListener = true;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Equal only when the release left isOn unchanged; for example, with isOn false, a tap on
        // the left half keeps it false, so the listener gets true.
        if(checkedAtDown == isOn){
            pressed = false;
            if(hasListener){
                listener.onChanged(this,!isOn);
            }
        }
    }

    public interface OnChangeListener{
        void onChanged(SlipButton sb, boolean isOn);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // In the layout editor nothing is drawn, and onMeasure reports a fixed 100 by 25.
        if (isInEditMode()) {
            return;
        }

        super.onDraw(canvas);

        Rect thumbRect;
        if(checked){
            canvas.drawBitmap(onBg,0,0,paint);
            thumbRect = onRect;
        }else{
            canvas.drawBitmap(offBg,0,0,paint);
            thumbRect = offRect;
        }

        // The thumb's top is always 0; only its left edge moves between the two rects.
        canvas.drawBitmap(slipBtn,thumbRect.left,0,paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        Log.d("SlipButton", "onMeasure: heightMode=" + heightMode);

        if (isInEditMode()) {
            setMeasuredDimension(100, 25);
            return;
        }

        // Any other mode goes to the else branch, which calls back here with exact specs, so only
        // this branch sets the size.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {

            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (viewWidth != onBg.getWidth()) {
                sizeChanged = true;
            }

            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (viewHeight != onBg.getHeight()) {
                sizeChanged = true;
            }

            // Scale the bitmaps once so that the background fills the exact view size
            if (sizeChanged && !scaled) {
                // For example, a 100x40 background in a 200x60 view gives ratios 2.0 and 1.5, and
                // the same matrix scales the thumb too.
                float widthRatio = (float) viewWidth / onBg.getWidth();
                float heightRatio = (float) viewHeight / onBg.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(widthRatio, heightRatio);
                onBg = Bitmap.createBitmap(onBg, 0, 0, onBg.getWidth(), onBg.getHeight(), matrix, true);

                offBg = Bitmap.createBitmap(offBg, 0, 0, offBg.getWidth(), offBg.getHeight(), matrix, true);

                slipBtn = Bitmap.createBitmap(slipBtn, 0, 0, slipBtn.getWidth(), slipBtn.getHeight(), matrix, true);
                thumbWidth = slipBtn.getWidth();
                scaled = true;
            }

            setMeasuredDimension(viewWidth, viewHeight);
            // onDraw reads these rects; every measure comes through this branch.
            if (onRect == null) {
                // The left edge is background width minus thumb width, which right-aligns the
                // thumb when on. Both rects are built only once, so later size changes keep the
                // first values.
                onRect = new Rect(onBg.getWidth() - slipBtn.getWidth(), 0, slipBtn.getWidth(), slipBtn.getHeight());
            }
            if (offRect == null) {
                offRect = new Rect(0, 0, offBg.getWidth(), slipBtn.getHeight());
            }
        } else {
            // Wrap content or a bound: the backgrounds' own size, within the bound, taken as exact.
            onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(onBg.getWidth(), widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(resolveSize(onBg.getHeight(), heightMeasureSpec), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Keeps a parent container from taking over the drag once it starts.
        getParent().requestDisallowInterceptTouchEvent(true);

        boolean wasOn;

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A down event past the measured width or height is refused, and then nothing is
                // invalidated.
                if (event.getX() <= viewWidth && event.getY() <= viewHeight) {
                    pressed = true;
                    downX = event.getX();
                    thumbX = downX;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                thumbX = event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                wasOn = isOn;
                // viewWidth/2 is integer division; in a 200-wide view, a thumbX of 120 passes 100,
                // so the switch goes on.
                if(thumbX >= viewWidth/2){
                    thumbX = viewWidth - thumbWidth/2;
                    isOn = true;
                }else{
                    thumbX = thumbX - thumbWidth/2;
                    isOn = false;
                }

                if(hasListener){
                    if (wasOn != isOn) {
                        listener.onChanged(this, isOn);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(getParent() != null){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                pressed = false;
                // Records the pre-release state before the release position can change isOn.
                wasOn = checkedAtDown = isOn;
                // Unlike cancel, this tests the release x rather than the last tracked thumbX.
                if(event.getX()>= (viewWidth/2)){
                    thumbX = viewWidth - thumbWidth/2;
                    isOn = true;
                }else{
                    thumbX = thumbX - thumbWidth/2;
                    isOn = false;
                }
                if(hasListener){
                    if (wasOn != isOn) {
                        listener.onChanged(this, isOn);
                    }
                }
                break;
        }

        invalidate();
        // Returning false lets the View's own touch handling run as well, which is what later
        // delivers onClick.
        return false;
    }

    /**
     * Sets both the drawn flag and isOn, so later touch comparisons start from the state being
     * shown.
     */
    public void setCheck(boolean on) {
        this.checked = on;
        this.isOn = on;
        this.thumbX = on ? viewWidth : 0;
        invalidate();
    }
}
