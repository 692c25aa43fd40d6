/*
 * Draws a slider made of a background bitmap and a block bitmap that the user drags to the right,
 * with the public state field choosing what onDraw paints. The bitmaps come from four styleable
 * drawables in the constructor and are scaled in onMeasure when an exact size is given.
 * onTouchEvent moves the block by the finger's horizontal delta and flags the unlock past two
 * thirds of the track. The Handler then slides the block back to zero in steps and resets state to
 * 1.
 */
package com.albevo.garmevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.albevo.garmevik.R;

public class SlideUnlockView extends View {

    public interface OnUnLockListener{
    }

    //解锁背景
    private Bitmap unlockBackground;
    //解锁按钮
    private Bitmap unlockBlock;
    //不可解锁背景
    private Bitmap unableBackground;
    //不可解锁按钮
    private Bitmap unableBlock;
    //背景宽度
    private int backgroundWidth;
    //背景高度
    private int backgroundHeight;
    //按钮宽度
    private int blockWidth;
    //按钮高度
    private int blockHeight;
    //按钮顶部距View顶部的距离
    private float blockTop;
    /**
     * Left edge of the block in pixels; onDraw clamps it to 0..backgroundWidth-blockWidth and the
     * Handler walks it back to 0.
     */
    private float slideOffset;
    /**
     * Finger x from the previous event, so each move adds only the delta since then.
     */
    private float lastTouchX;
    //是否按在按钮上
    private boolean touchOnBlock;

    //是否重新调节尺寸
    private boolean needsRescale;
    //是否已触发解锁
    private boolean unlockTriggered;
    private Paint paint;

    /**
     * Spring-back loop: each message with what 0 moves the block left by a thirtieth of the
     * background width and reposts itself after 10 ms unless a finger is on the block. With width
     * 300 the step is 10, so from 240 it takes 24 steps to reach 0, and the next message sets
     * state 1 and clears unlockTriggered so a new drag can trigger again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                if (slideOffset > 0) {
                    slideOffset -= 1.0f * backgroundWidth / 30;
                    postInvalidate();
                    if (!touchOnBlock) {
                        handler.sendEmptyMessageDelayed(0, 10);
                    }
                } else {
                    slideOffset = 0;
                    postInvalidate();
                    unlockTriggered = false;
                    // Drops any messages still queued, which ends the loop.
                    handler.removeCallbacksAndMessages(null);
                    state = 1;
                    Log.i("SlideUnlockView","state---lock.....");
                }
            }
        }
    };
    public int state = 1;//state = 1表示上锁,-1不可滑动,2表示解锁,3表示滑动中


    public SlideUnlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SlideUnlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a =  getContext().obtainStyledAttributes(attrs, R.styleable.SlideUnlockView);

        //未解锁时的背景
        Drawable unlockableBackground = a.getDrawable(2);
        //未解锁时滑块图片
        Drawable unlockableBlock = a.getDrawable(3);

        //不可解锁时的背景
        Drawable unableBackground = a.getDrawable(0);
        //不可解锁时滑块图片
        Drawable unableBlock = a.getDrawable(1);

        a.getBoolean(4, false);
        a.recycle();

        // Besides storing the bitmaps, these setters set backgroundWidth/Height and
        // blockWidth/Height from them; onMeasure overrides those for exact sizes.
        setSlideUnlockBackground(unlockableBackground);
        setSlideUnableBackground(unableBackground);
        setSlideUnlockBlock(unlockableBlock);
        setSlideUnableBlock(unableBlock);

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 判断点击点是否在滑块上.
     */
    public boolean isPointInBlock(float touchX, float blockLeft, float touchY, float blockTop) {
        // Halves use integer division, so a width of 41 gives 20.
        return Math.abs(blockLeft + blockWidth / 2 - touchX) <= blockWidth / 2 &&
                Math.abs(blockTop + blockHeight / 2 - touchY) <= blockHeight / 2;
    }

    public int getCurrentState() {
        return  state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The unlockable background is drawn in every state except -1, 15 px from the left;
        // onMeasure adds those 15 px to the width.
        if(state!=-1){
            canvas.drawBitmap(unlockBackground,15,0,paint);
        }
        switch(state){
            case 1:
                // The locked block sits at x 0 regardless of slideOffset.
                canvas.drawBitmap(unlockBlock,0,blockTop,paint);
                break;
            case -1:
                //不可解锁时的绘制
                canvas.drawBitmap(unableBackground,15,0,paint);
                canvas.drawBitmap(unableBlock,0,blockTop,paint);
                break;
            case 2:
                //解锁回弹时的绘制
            case 3:
                //进入滑动解锁模式后的绘制
                //限制滑块在背景范围内
                if(slideOffset<0){
                    slideOffset = 0;
                }else if(slideOffset+blockWidth>=backgroundWidth){
                    slideOffset = backgroundWidth-blockWidth;
                }
                canvas.drawBitmap(unlockBlock,slideOffset,blockTop,paint);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //得到用户指定的模式
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //若用户未指定宽度，则使用设置的背景图原始宽度
        if(widthMode==MeasureSpec.EXACTLY){
            backgroundWidth = MeasureSpec.getSize(widthMeasureSpec);
            if(backgroundWidth!=unlockBackground.getWidth()){
                needsRescale = true;
            }
        }
        //若用户未指定高度，则使用设置的背景图原始高度
        if(heightMode==MeasureSpec.EXACTLY){
            backgroundHeight = MeasureSpec.getSize(heightMeasureSpec);
            if(backgroundHeight!=unlockBackground.getHeight()){
                needsRescale = true;
            }
        }
        // Both unlock bitmaps get the background's scale factors: a 200x50 background measured at
        // 300x75 scales by 1.5 each way, so a 40x40 block becomes 60x60. The unable bitmaps are
        // drawn at their own size.
        if(needsRescale){
            float scaleW = (float)backgroundWidth / unlockBackground.getWidth();
            float scaleH = (float)backgroundHeight / unlockBackground.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);

            // The scaled copies replace the originals, so later measures compare against and scale
            // from the scaled size.
            unlockBackground = Bitmap.createBitmap(
                    unlockBackground, 0, 0,
                    unlockBackground.getWidth(), unlockBackground.getHeight(),
                    matrix, true);
            unlockBlock = Bitmap.createBitmap(
                    unlockBlock, 0, 0,
                    unlockBlock.getWidth(), unlockBlock.getHeight(),
                    matrix, true);
            blockWidth = unlockBlock.getWidth();
            blockHeight = unlockBlock.getHeight();
        }
        // The extra 15 px covers the background's drawing offset in onDraw.
        setMeasuredDimension(backgroundWidth+15, backgroundHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In state -1 every event is consumed and nothing changes.
        if(state==-1){
            return true;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Asks ancestors not to intercept, so horizontal drags stay with this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float x = event.getX();
                float y = event.getY();
                lastTouchX = x;
                // Hit test uses slideOffset as the block's left and blockTop as its top; a press
                // outside the block leaves touchOnBlock false, and later moves are ignored.
                touchOnBlock = isPointInBlock(x, slideOffset, y, blockTop);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchOnBlock) {
                    break;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float moveX = event.getX();
                slideOffset += (moveX - lastTouchX);
                lastTouchX = moveX;
                state = 3;
                invalidate();

                //滑动操作生效
                if(slideOffset>(backgroundWidth-blockWidth)*2/3 && !unlockTriggered){
                    state = 2;
                    unlockTriggered = true;
                    handler.sendEmptyMessageDelayed(0, 10);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Only a release at the far end sets state 2; otherwise the state stays as it was.
                if(slideOffset<(backgroundWidth-blockWidth)){
                    //未成功解锁
                }else{
                    //滑动操作生效
                    state = 2;
                }
                // Clearing touchOnBlock before posting lets the Handler keep reposting, so every
                // release springs the block back to 0 and ends in state 1.
                touchOnBlock = false;
                invalidate();
                handler.sendEmptyMessageDelayed(0, 10);
                break;
            // Other actions, such as cancel, are consumed without changing any state.
            default: {
                return true;
            }
        }
        return true;
    }

    /**
     * 更新解锁状态.
     * @param lockState 锁状态
     */
    public void setLockState(int lockState){
        // Any value is accepted: onDraw draws the block at 0 for 1, the unable bitmaps for -1, the
        // sliding block for 2 and 3, and only the background otherwise.
        this.state = lockState;
        invalidate();
    }


    public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
    }

    /**
     * 设置解锁背景图片.
     * @param drawable 图片
     */
    public void setSlideUnlockBackground(Drawable drawable) {
        // A drawable that is not a BitmapDrawable throws ClassCastException here. A null drawable
        // only logs and keeps the earlier bitmap; if there is none, getWidth below throws
        // NullPointerException.
        if (drawable != null) {
            unlockBackground = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Log.e("SlideUnlockView", "invalid background resource");
        }
        // Resets the size fields to the bitmap size; onMeasure may override them.
        backgroundWidth = unlockBackground.getWidth();
        backgroundHeight = unlockBackground.getHeight();
    }

    /**
     *设置解锁滑块图片.
     * @param drawable 图片
     */
    public void setSlideUnlockBlock(Drawable drawable) {
        // Same null and cast rules as the background setter, and blockWidth/Height follow the kept
        // bitmap.
        if (drawable != null) {
            unlockBlock = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Log.e("SlideUnlockView", "invalid block resource");
        }
        blockWidth = unlockBlock.getWidth();
        blockHeight = unlockBlock.getHeight();
    }

    /**
     * 设置不可解锁背景图片.
     * @param drawable 图片
     */
    public void setSlideUnableBackground(Drawable drawable) {
        // A null drawable only logs, leaving the earlier unable bitmap in place.
        if (drawable != null) {
            unableBackground = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Log.e("SlideUnlockView", "invalid background resource");
        }
    }

    /**
     * 设置不可解锁滑块图片.
     * @param drawable 图片
     */
    public void setSlideUnableBlock(Drawable drawable) {
        // A null drawable only logs, leaving the earlier unable block in place.
        if (drawable != null) {
            unableBlock = ((BitmapDrawable) drawable).getBitmap();
        } else {
            Log.e("SlideUnlockView", "invalid block resource");
        }
    }
}
