package com.yixia.vopen.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Test helper: touch events at the current (Robolectric) clock, one gesture at a time. */
public final class Touch {
    /**
     * Set by each DOWN and reused by the MOVEs and UP after it, so gestures must not interleave;
     * one without a DOWN carries the last gesture's time.
     */
    private static long downTime;

    public static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        return MotionEvent.obtain(downTime, now, action, x, y, 0);
    }

    /** DOWN at the first x, MOVEs through the next ones, UP at the last; all at height y. */
    public static void swipe(View view, float y, float... xs) {
        // xs needs at least one entry, else this throws; a single x gives a DOWN then an UP at one
        // spot, a tap.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, xs[0], y));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, xs[i], y));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, xs[xs.length - 1], y));
    }

    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
