/*
 * Unit-tests CommonGestures and VideoView on a bare Activity with no player behind them. A
 * TouchListener records each callback as a string in calls, so a test compares the exact order of
 * callbacks. Touches are fed straight to CommonGestures.onTouchEvent, and the main looper is idled
 * between them so that tap and long-press timing is real. VideoView is measured inside a fixed
 * 480x360 box after each setVideoLayout call.
 */
package com.yixia.vopen.ui.player;

import static com.yixia.vopen.ui.Touch.event;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.yixia.vopen.utils.DeviceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetsTest {
    private Activity activity;
    private CommonGestures gestures;
    /**
     * Cleared between cases within a test, so each assertion sees only the callbacks of its own
     * gesture.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gestures = new CommonGestures(activity);
        gestures.setTouchListener(new CommonGestures.TouchListener() {
            public void onGestureBegin() {
                calls.add("begin");
            }

            public void onGestureEnd() {
                calls.add("end");
            }

            public void onLeftSlide(float percent) {
                // Percentages are formatted to two decimals here and in the expected strings, so
                // float rounding cannot make them differ.
                calls.add(String.format("left %.2f", percent));
            }

            public void onRightSlide(float percent) {
                calls.add(String.format("right %.2f", percent));
            }

            public void onSingleTap() {
                calls.add("single");
            }

            public void onDoubleTap() {
                calls.add("double");
            }

            public void onScale(float scaleFactor, int state) {
                calls.add("scale " + state);
            }

            public void onLongPress() {
                calls.add("long");
            }
        }, true);
    }

    private void touch(int action, float x, float y) {
        gestures.onTouchEvent(event(action, x, y));
    }

    private void later(long ms) {
        // Advancing the paused main looper by the given time runs the timed messages that gesture
        // detection posts, such as the single-tap and long-press checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drag from (x, y) by dy in two steps, then lift. */
    private void drag(float x, float y, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        later(20);
        touch(MotionEvent.ACTION_MOVE, x, y + dy / 2);
        later(20);
        touch(MotionEvent.ACTION_MOVE, x, y + dy);
        touch(MotionEvent.ACTION_UP, x, y + dy);
        // The final second of idling lets any delayed callbacks fire before the assertion.
        later(1000);
    }

    @Test
    public void verticalDragsOnTheSidesSlideWithTheirShareOfTheScreenHeight() {
        int width = DeviceUtils.getScreenWidth(activity);
        // share is the drag distance of 100 pixels as a fraction of the screen height; with a
        // height of 800, share is 0.125 and the first step reports 0.06.
        float share = 100f / DeviceUtils.getScreenHeight(activity);
        drag(width / 10f, 300, -100);
        // An upward drag on the left gives positive percents, half after the first move and the
        // whole share after the second.
        assertEquals(String.format("[begin, left %.2f, left %.2f, end]", share / 2, share), calls.toString());

        calls.clear();
        drag(width * 0.9f, 200, 100);
        // A downward drag gives negative percents, here on the right side.
        assertEquals(String.format("[begin, right %.2f, right %.2f, end]", -share / 2, -share), calls.toString());

        calls.clear();
        drag(width / 2f, 200, 100);
        assertEquals("the middle of the screen has no slide", "[begin, end]", calls.toString());
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        later(50);
        touch(MotionEvent.ACTION_UP, 100, 100);
    }

    @Test
    public void tapsAndLongPress() {
        tap();
        later(1000);
        // "end" comes at the lift, and "single" only after the double-tap window has passed.
        assertEquals("[end, single]", calls.toString());

        calls.clear();
        tap();
        later(100);
        tap();
        later(1000);
        // Two taps 100 ms apart give a single "double", and no "single"; each lift still reports
        // "end".
        assertEquals("[end, double, end]", calls.toString());

        calls.clear();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        later(1000);
        // Holding for 1000 ms without lifting reports only "long"; no "end" follows, because no
        // lift was sent.
        assertEquals("[long]", calls.toString());
    }

    @Test
    public void videoLayoutFitsTheBoxAndToleratesAnUnknownSize() {
        VideoView view = new VideoView(activity, null);
        view.setVideoLayout(4, 0f, 640, 360, 640 / 360f);
        // A 640x360 video in a 480x360 box keeps its ratio: 480 / (640/360) gives a height of 270.
        assertSize(view, 480, 270);
        view.setVideoLayout(3, 0f, 640, 360, 640 / 360f);
        // Mode 3 measures at the video's own 640x360, even though that is larger than the box.
        assertSize(view, 640, 360);
        view.setVideoLayout(0, 0f, 320, 180, 320 / 180f);
        assertSize(view, 320, 180);
        view.setVideoLayout(2, 0f, 640, 360, 640 / 360f);
        assertSize(view, 480, 360);
        view.setVideoLayout(4, 0f, 0, 0, 0f / 0);
        // A 0x0 size with a NaN ratio (0f/0) measures as the full 480x360 box, with no exception.
        assertSize(view, 480, 360);
    }

    /** Measured inside a 480x360 box. */
    private static void assertSize(View view, int width, int height) {
        // Both specs are EXACTLY, so any size other than 480x360 comes from VideoView's own
        // measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
