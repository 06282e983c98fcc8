package com.yixia.vopen.ui.player;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * 播放界面的手势：单击、双击、长按、左右两侧上下滑动、两指缩放。
 * 手势由 PlayerTouchHelper 识别，这里只转给 TouchListener（不用拖动进度的回调）。
 */
public class CommonGestures {

	private final PlayerTouchHelper mTouchHelper;
	private TouchListener mListener;
	private boolean mEnabled;

	public CommonGestures(Activity ctx) {
		mTouchHelper = new PlayerTouchHelper(new Forwarder(), ctx);
	}

	public void setTouchListener(TouchListener listener, boolean enable) {
		mListener = listener;
		mEnabled = enable;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mListener != null && mEnabled && mTouchHelper.onTouchEvent(event);
	}

	private class Forwarder implements PlayerTouchHelper.TouchListener {
		@Override
		public void onGestureBegin() {
			mListener.onGestureBegin();
		}

		@Override
		public void onGestureEnd() {
			mListener.onGestureEnd();
		}

		@Override
		public void onGestureSeekBegin() {
		}

		@Override
		public void onGestureSeek(float distance) {
		}

		@Override
		public void onGestureSeekEnd() {
		}

		@Override
		public void onLeftSlide(float percent) {
			mListener.onLeftSlide(percent);
		}

		@Override
		public void onRightSlide(float percent) {
			mListener.onRightSlide(percent);
		}

		@Override
		public void onDoubleTap() {
			mListener.onDoubleTap();
		}

		@Override
		public void onSingleTap() {
			mListener.onSingleTap();
		}

		@Override
		public void onScale(float scaleFactor, int scaleState) {
			mListener.onScale(scaleFactor, scaleState);
		}

		@Override
		public void onLongPress() {
			mListener.onLongPress();
		}
	}

	public interface TouchListener {
		public void onGestureBegin();

		public void onGestureEnd();

		/** 左侧上下滑动，参数为滑动距离占屏高的比例，正值为向上滑动 */
		public void onLeftSlide(float percent);

		/** 右侧上下滑动，参数为滑动距离占屏高的比例，正值为向上滑动 */
		public void onRightSlide(float percent);

		public void onSingleTap();

		public void onDoubleTap();

		public void onScale(float scaleFactor, int state);

		public void onLongPress();
	}
}
