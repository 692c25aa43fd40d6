/*
 * Custom view for a 3x3 pattern pad. Touch events add dots to picked through pick, and onDraw
 * paints lines between the picked dots plus a line to the finger. A release hands the pattern to
 * the listener. The expected pattern is only stored and compared by verifyPassword; a drawn
 * pattern is never checked against it here.
 */
package com.albevo.garmevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern pad of 3x3 dots. A pattern is drawn with one touch (down, move, up) over the dots and
 * is reported once, on release, as the indexes of the dots in the order they were picked, e.g.
 * "0123".
 *
 * Dots are numbered row by row: index = row * 3 + col, row and col 0..2. They are laid out over
 * the whole view, one per cell of a 3x3 grid: the dot of (row, col) has its center at
 * x = (col + 0.5) * width / 3, y = (row + 0.5) * height / 3. A touch picks a dot when it lies
 * within a third of the smaller cell side of that center.
 */
public class LocusPassWordView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The pattern expected; "" when none is. */
    private String password = "";
    /** Indexes of the dots picked by the pattern being drawn or last drawn. */
    private final List<Integer> picked = new ArrayList<Integer>();
    /**
     * True from a down until the release or cancel; move and up events are ignored while it is
     * false.
     */
    private boolean drawing = false;
    /**
     * Last touch point, used by onDraw for the line from the last dot to the finger.
     */
    private float touchX;
    private float touchY;
    private OnCompleteListener listener;

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStrokeWidth(3);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(6);
    }

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the pattern expected; null or "" expects none.
     */
    public void setPassword(String password) {
        // Null is stored as "", so password is never null and the checks below need no null test.
        this.password = password == null ? "" : password;
    }

    /**
     * Whether the pattern equals the one expected.
     */
    public boolean verifyPassword(String password) {
        // A null argument gives false; with no pattern expected, only "" matches.
        return this.password.equals(password);
    }

    /**
     * Whether no pattern is expected.
     */
    public boolean isPasswordEmpty() {
        return password.isEmpty();
    }

    /**
     * Clears the drawn dots and lines; the pattern expected stays.
     */
    public void clearPassword() {
        picked.clear();
        drawing = false;
        invalidate();
    }

    private float centerX(int index) {
        // The column is index % 3; e.g. index 5 on a 300 px wide view is column 2, so x = 2.5 *
        // 300 / 3 = 250.
        return (index % 3 + 0.5f) * getWidth() / 3;
    }

    private float centerY(int index) {
        // The row is index / 3 in integer division; index 5 is row 1, so at 300 px height y = 1.5
        // * 300 / 3 = 150.
        return (index / 3 + 0.5f) * getHeight() / 3;
    }

    private void pick(float x, float y) {
        // A third of the smaller cell side, min / 3 / 3; on 300 x 300 it is 33.3 px. Centers there
        // are 100 px apart, so one touch point never picks two dots.
        float radius = Math.min(getWidth(), getHeight()) / 9f;
        for (int i = 0; i < 9; i++) {
            // Each dot joins only once. A dot the finger crosses between two samples, with no
            // sample inside its radius, is not picked.
            if (!picked.contains(i) && Math.hypot(x - centerX(i), y - centerY(i)) <= radius) {
                picked.add(i);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a new pattern, dropping the dots of the last one.
                picked.clear();
                drawing = true;
                pick(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    pick(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    pick(touchX, touchY);
                    drawing = false;
                    // A touch that picked no dot reports nothing. With no listener nothing is
                    // reported either, but the dots stay drawn.
                    if (!picked.isEmpty() && listener != null) {
                        StringBuilder pattern = new StringBuilder();
                        for (int index : picked) {
                            // Indexes are 0..8, one digit each, so the pattern has one character
                            // per dot.
                            pattern.append(index);
                        }
                        listener.onComplete(pattern.toString());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends drawing without a report; the picked dots stay on screen until the
                // next down or clearPassword.
                drawing = false;
                break;
            default:
                break;
        }
        invalidate();
        // Consuming every event, the down included, is what makes the view receive the move and up
        // events after it.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 9f;
        // Joins each picked dot to the one picked after it, in pick order.
        for (int i = 1; i < picked.size(); i++) {
            int from = picked.get(i - 1);
            int to = picked.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        // While drawing, a line also follows the finger from the last picked dot.
        if (drawing && !picked.isEmpty()) {
            int last = picked.get(picked.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = picked.contains(i);
            dotPaint.setColor(on ? Color.WHITE : Color.GRAY);
            dotPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            // Picked dots are white and filled at half the radius; the others are grey outlines at
            // the full radius. They are drawn after the lines, so the dots sit on top.
            canvas.drawCircle(centerX(i), centerY(i), on ? radius / 2 : radius, dotPaint);
        }
    }
}
