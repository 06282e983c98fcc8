/*
 * Turns raw touch events from the player surface into player gestures and reports them to a
 * TouchListener. onTouchEvent passes each event through three detectors in a fixed order: taps and
 * long press, then pinch scaling (only while more than one pointer is down), then scrolling and
 * double tap. It stops as soon as one of them reports the event handled. Vertical drags near the
 * left or right edge become slide callbacks scaled to screen height, and horizontal drags in the
 * top quarter become seek callbacks. mTouchMode records that a seek happened, so that the finger
 * lift can close the seek before the general gesture end.
 */
package com.yixia.vopen.ui.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;

import com.yixia.vopen.log.Logger;
import com.yixia.vopen.utils.DeviceUtils;

public class PlayerTouchHelper {
	
	private static final int TOUCH_MODE_SEEK_MICRO = 1;
	private static final int TOUCH_MODE_NONE = 0;
	private int mTouchMode = TOUCH_MODE_NONE;
	
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mDoubleTapGestureDetector;
	private GestureDetector mTapGestureDetector;
	
	private TouchListener mListener;
	private Context mContext;
	
	public PlayerTouchHelper(TouchListener listener, Context context){
		mListener = listener;
		mContext = context;
		mDoubleTapGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
		mTapGestureDetector = new GestureDetector(context, new TapGestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleDetectorListener());
	}
	
	/**
	 * Returns true only when a detector consumed the event; otherwise it handles the finger lift
	 * itself and returns false.
	 */
	public boolean onTouchEvent(MotionEvent event){
		if(mListener == null)
			return false;
		
		if(mTapGestureDetector.onTouchEvent(event)){
			return true;
		}

		// A scale-detector exception is logged and the event still goes on to the double-tap
		// detector.
		try {
			if (event.getPointerCount() > 1
					&& mScaleDetector != null
					&& mScaleDetector.onTouchEvent(event)) {
				return true;
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		
		if(mDoubleTapGestureDetector.onTouchEvent(event)){
			return true;
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		// onGestureEnd fires on every lift that reaches here, even if no scroll began;
		// onGestureSeekEnd is sent first, and only if a seek occurred.
		case MotionEvent.ACTION_UP:
			if(mTouchMode == TOUCH_MODE_SEEK_MICRO){
				mListener.onGestureSeekEnd();
			}
			mTouchMode = TOUCH_MODE_NONE;
			mListener.onGestureEnd();
			break;
		}
		return false;
	}

	
	private class DoubleTapGestureListener extends SimpleOnGestureListener{
		/**
		 * Set by each down so that only the first scroll after a touch starts a gesture.
		 */
		private boolean mDown = false;
		
		@Override
		public boolean onDown(MotionEvent e) {
			mDown = true;
			return super.onDown(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if(mListener == null || e1 == null || e2 == null)
				return super.onScroll(e1, e2, distanceX, distanceY);
			
			if(mDown){
				mListener.onGestureBegin();
				mDown = false;
			}

			// Offsets are measured from the original down point, so each callback gets the total
			// drag so far, not the step since the last event.
			float downX = e1.getX();
			float downY = e1.getY();
			
			int windowWidth = DeviceUtils.getScreenWidth(mContext);
			int windowHeight = DeviceUtils.getScreenHeight(mContext);

			// A drag counts as vertical when twice its vertical travel exceeds its horizontal
			// travel, e.g. dy 100 against dx 150 gives 200 > 150. On a 1080-wide screen, the right
			// zone starts past 756 and the left zone ends below 216; drags between the two zones
			// are ignored.
			if (Math.abs(e2.getY(0) - downY) * 2 > Math.abs(e2.getX(0) - downX)) {
				if (downX > windowWidth * 3.5 / 5.0) {
					mListener.onRightSlide((downY - e2.getY(0)) / windowHeight);
				} else if (downX < windowWidth / 5.0) {
					mListener.onLeftSlide((downY - e2.getY(0)) / windowHeight);
				}
			}else if(downY < windowHeight / 4.0){
				// onGestureSeekBegin is repeated on every qualifying scroll event. The seek value
				// is the horizontal drag over the screen width, e.g. 270 px on 1080 gives 0.25.
				mTouchMode = TOUCH_MODE_SEEK_MICRO;
				mListener.onGestureSeekBegin();
				mListener.onGestureSeek((e2.getX(0) - downX) / windowWidth);
			}
			
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mListener != null) {
				mListener.onDoubleTap();
			}
			return super.onDoubleTap(e);
		}
	}

	public static final int SCALE_STATE_BEGIN = 0;
	public static final int SCALE_STATE_SCALEING = 1;
	public static final int SCALE_STATE_END = 2;
	private class ScaleDetectorListener implements
			OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mListener != null) {
				mListener.onScale(detector.getScaleFactor(), SCALE_STATE_SCALEING);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (mListener != null) {
				// Begin and end carry a factor of 0 because only SCALE_STATE_SCALEING delivers a
				// real factor.
				mListener.onScale(0, SCALE_STATE_END);
			}
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mListener != null) {
				mListener.onScale(0, SCALE_STATE_BEGIN);
			}
			return true;
		}
	}

	private class TapGestureListener extends SimpleOnGestureListener{
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(mListener != null){
				mListener.onSingleTap();
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if(mListener != null){
				mListener.onLongPress();
			}
		}

	}
	/**
	 * Callbacks receive fractions of the screen size rather than pixels, and they run on the
	 * thread that delivers the touch events.
	 */
	public interface TouchListener{
		public void onGestureBegin();
		public void onGestureEnd();
		
		public void onGestureSeekBegin();
		public void onGestureSeek(float distance);
		/**向左滑屏，参数为滑动偏移量占屏高比例值，正值为向上滑动，负值为向下滑动*/
		public void onLeftSlide(float percent);
		/**向右滑屏，参数为滑动偏移量占屏高比例值，正值为向上滑动，负值为向下滑动*/
		public void onRightSlide(float percent);
		public void onGestureSeekEnd();
		
		public void onDoubleTap();
		public void onSingleTap();
		public void onScale(float scaleFactor, int scaleState);
		public void onLongPress();
	}
}
