/*
 * Drives the app's custom views under Robolectric the way a finger would. Each test inflates a
 * layout or builds a view from attributes, lays it out on a plain Activity, sends events through
 * touch and gesture, and checks listener calls, getters or the text log that the shadow Canvas
 * keeps of a drawing. touch stores the gesture's down time in the static downAt, so a gesture must
 * begin with ACTION_DOWN. The main-looper idles after each event let posted work run before
 * anything is asserted.
 */
package com.albevo.garmevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.UnlockSlider;
import com.albevo.garmevik.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's own controls, placed in the app's layouts (or built from their layout attrs) and touched as a user would. */
public class ControlsTest extends AppTestSupport {

    /** A screen showing the given layout, laid out in the default window. */
    private Activity screen(int layout) {
        // setup() takes the Activity through create, start and resume and makes it visible, so a
        // window exists before the layout is set.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflating with a null root drops the layout root's own LayoutParams, and
        // setContentView(View) then gives the view match-parent in both directions.
        activity.setContentView(LayoutInflater.from(activity).inflate(layout, null));
        // Idling runs the pending layout pass, so getWidth and getHeight are non-zero when a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Down time of the gesture in progress, shared by all its events, since a MotionEvent's
     * downTime must stay the same from ACTION_DOWN to ACTION_UP.
     */
    private static long downAt;

    /** One finger event at (x, y) in the view, given to its parent as the window would hand it down. */
    private static void touch(View view, int action, float x, float y) {
        // The coordinates are shifted by the view's left and top because the event goes to the
        // parent, which hands it on to the child in the child's own coordinates.
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN sets a new downAt, and moves and ups reuse the last one.
        downAt = action == MotionEvent.ACTION_DOWN ? t : downAt;
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(downAt, t, action, view.getLeft() + x, view.getTop() + y, 0));
        // Advancing the clock by 20 ms after each event runs main-looper work that falls due in
        // that time and gives the next event a later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A gesture through points (x, y) of the view: down at the first, moves, up at the last. */
    private static void gesture(View view, float... xy) {
        // The points come in x, y pairs: pair 0 is the down, the pair at length - 2 is the up, and
        // every pair between is a move. Two pairs make a tap with no move, and a single pair gives
        // a down with no up.
        for (int i = 0; i < xy.length; i += 2) {
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // A final idle runs whatever the last event queued for the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The canvas has no bitmap behind it; the test reads the shadow's description, a text log of
     * the draw calls, and searches it for drawable names and positions.
     */
    private static String drawn(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void slipButtonFlipsOnTapAndDragAndSetCheckSetsIt() {
        Activity activity = screen(R.layout.activity_change_pw);
        SlipButton button = activity.findViewById(R.id.btn_code_switch);
        List<Boolean> heard = new ArrayList<>();
        button.setOnChangeListener((sb, isOn) -> heard.add(isOn));
        assertTrue(drawn(button).contains("sound_off_bg"));

        float w = button.getWidth(), h = button.getHeight();
        // Down and up at one point in the left quarter make a tap, which sends true to the
        // listener.
        gesture(button, w / 4, h / 2, w / 4, h / 2);
        assertEquals(List.of(true), heard);
        assertTrue("the drawing waits for the caller", drawn(button).contains("sound_off_bg"));
        button.setCheck(true);
        assertTrue(drawn(button).contains("sound_on_bg"));

        // The drag starts three quarters across, passes the middle and is released an eighth of
        // the way across, so it ends on the left side and the listener hears false.
        gesture(button, w * 3 / 4, h / 2, w / 2, h / 2, w / 8, h / 2);
        assertEquals(List.of(true, false), heard);
        button.setCheck(false);
        assertTrue(drawn(button).contains("sound_off_bg"));

        // one in wrap content, with no listener yet: it takes its background's size, draws, and a tap changes nothing
        SlipButton bare = new SlipButton(activity, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bare, new ViewGroup.LayoutParams(-2, -2));
        // The idle lays out the added view. With wrap-content on both sides, its size must match
        // the sound_off_bg bitmap as decodeResource gives it.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sound_off_bg);
        assertEquals(background.getWidth(), bare.getWidth());
        assertEquals(background.getHeight(), bare.getHeight());
        assertTrue(drawn(bare).contains("sound_off_bg"));
        gesture(bare, bare.getWidth() / 4f, bare.getHeight() / 2f, bare.getWidth() / 4f, bare.getHeight() / 2f);
        // checked is read directly as a field, and the tap leaves it false.
        assertFalse(bare.checked);
    }

    @Test
    public void unlockSliderMovesOnlyForADragThatStartsOnTheThumb() {
        Activity activity = screen(R.layout.fragment_garmevik);
        SeekBar slider = activity.findViewById(R.id.btn_open_safe);
        assertTrue(slider instanceof UnlockSlider);
        float y = slider.getHeight() / 2f;

        // The press starts at 80% of the width, away from the thumb at progress 0, and moves to
        // 90%.
        gesture(slider, slider.getWidth() * 0.8f, y, slider.getWidth() * 0.9f, y, slider.getWidth() * 0.9f, y);
        assertEquals("a press on the track does nothing", 0, slider.getProgress());

        Rect thumb = slider.getThumb().getBounds();
        // The thumb's bounds are relative to the padded track and shifted by the thumb offset, so
        // left padding minus the offset plus the bounds' centre gives the thumb's centre in view
        // coordinates.
        float onThumb = slider.getPaddingLeft() - slider.getThumbOffset() + thumb.exactCenterX();
        // From the thumb the finger moves 60 px, then to the middle of the view, and is released
        // there. The open range from 40 to 60 allows for the padding, which keeps the middle of
        // the view from mapping exactly to half the range.
        gesture(slider, onThumb, y, onThumb + 60, y, slider.getWidth() / 2f, y, slider.getWidth() / 2f, y);
        assertTrue("progress " + slider.getProgress(), slider.getProgress() > 40 && slider.getProgress() < 60);
    }

    @Test
    public void slideUnlockViewDrawsItsDrawablesAndItsBlockFollowsADrag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideUnlockView view = new SlideUnlockView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideUnableBackground, "@drawable/sound_off_bg")
                .addAttribute(R.attr.slideUnableBlock, "@mipmap/ic_launcher")
                .addAttribute(R.attr.slideUnlockBackground, "@drawable/sound_on_bg")
                .addAttribute(R.attr.slideUnlockBlock, "@drawable/sound_btn")
                .addAttribute(R.attr.slideUnlockEnabled, "true").build());
        activity.setContentView(view, new ViewGroup.LayoutParams(-2, -2));
        shadowOf(Looper.getMainLooper()).idle();
        // The unlockable drawing ends with the unlock background at (15,0) and then the block
        // bitmap. endsWith lets any earlier draw calls differ.
        String unlockable = "drawable/sound_on_bg at (15,0)\nBitmap for resource:com.albevo.garmevik:drawable/sound_btn";
        assertTrue(drawn(view).endsWith(unlockable));
        view.setLockState(-1);
        // After setLockState(-1) the view draws the unable pair of drawables instead.
        assertTrue(drawn(view).endsWith("drawable/sound_off_bg at (15,0)\nBitmap for resource:com.albevo.garmevik:mipmap/ic_launcher"));
        gesture(view, 20, 20, 50, 20, 50, 20);
        assertEquals("a disabled view keeps its block", -1, view.getCurrentState());

        view.setLockState(1);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        // A move of 12 px from the down at x 20 draws the block at (12,0), and getCurrentState
        // reads 3 while the finger is still down.
        touch(view, MotionEvent.ACTION_MOVE, 32, 20);
        assertEquals(3, view.getCurrentState());
        assertTrue(drawn(view).endsWith("drawable/sound_btn at (12,0)"));
        // The up is sent by touch alone, and settle then runs whatever the release started before
        // the state and drawing are read.
        touch(view, MotionEvent.ACTION_UP, 32, 20);
        settle();
        assertEquals("released, it slides back", 1, view.getCurrentState());
        assertTrue(drawn(view).endsWith(unlockable));
    }

    @Test
    public void helveticaNeueViewsUseTheirAssetFonts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView[] views = {
                new HelveticaNeueBoldTextView(activity, null),
                new HelveticaNeueLightTextView(activity, null),
                new HelveticaNeueLightEditText(activity, null)};
        String[] fonts = {"fonts/HelveticaNeue-Bold.ttf", "fonts/HelveticaNeue-Light.ttf", "fonts/HelveticaNeue-Light.ttf"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(fonts[i], shadowOf(views[i].getTypeface()).getFontDescription().getFamilyName());
            // The asset font is still in place after a monospace face is set, so these views keep
            // their own typeface whatever a caller passes.
            views[i].setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            assertEquals(fonts[i], shadowOf(views[i].getTypeface()).getFontDescription().getFamilyName());
        }
    }

    @Test
    public void noScrollViewPagerPagesOnlyThroughSetCurrentItem() {
        // WelcomeActivity is started with an explicit intent so that its own layout, with the
        // pager in it, is built and laid out.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
        NoScrollViewPager pager = welcome.findViewById(R.id.viewpager);
        float w = pager.getWidth(), y = pager.getHeight() / 2f;

        // A right-to-left swipe from 90% to 10% of the width would page forward, but the pager
        // starts with no-scroll on and stays on page 0.
        gesture(pager, w * 0.9f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        assertEquals(0, pager.getCurrentItem());
        pager.setNoScroll(false);
        gesture(pager, w * 0.9f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        assertEquals("the same swipe pages a scrolling pager", 1, pager.getCurrentItem());

        pager.setNoScroll(true);
        // The left-to-right swipe that would go back to page 0 is ignored once no-scroll is on
        // again, while setCurrentItem still changes the page.
        gesture(pager, w * 0.1f, y, w * 0.4f, y, w * 0.7f, y, w * 0.9f, y);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
    }
}
