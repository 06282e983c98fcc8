/*
 * Shows three guide images in a ViewPager with a circle indicator and moves on to HomeActivity
 * from the last one. An activity-level GestureDetector sees every touch first. While mCurrentItem
 * is 2, the third image, a tap or a long enough leftward fling calls homeActivity, which starts
 * HomeActivity and finishes this activity.
 */
package com.yixia.vopen.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.eduvideo.R;
import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.ui.view.CirclePageIndicator;
import com.yixia.vopen.utils.DeviceUtils;

/**
 * 新手引导
 */
public class GuidelineActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Page order; getCount and the index 2 checks in GuideViewTouch both follow this array.
	 */
	private static final int[] GUIDELINES = new int[] { R.drawable.guide1,
			R.drawable.guide2, R.drawable.guide3 };
	private ViewPager mViewPager;
	private CirclePageIndicator mCircleIndicator;
	private int mCurrentItem = 0;

	private GestureDetector mGestureDetector;
	private int mFlaggingWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		mGestureDetector = new GestureDetector(this, new GuideViewTouch());
		mFlaggingWidth = DeviceUtils.getScreenWidth(this) / 5;

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mCircleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mViewPager.setAdapter(new ImagePagerAdapter());
		// Registered on the indicator, not the pager; onPageSelected relies on it to keep
		// mCurrentItem current.
		mCircleIndicator.setOnPageChangeListener(this);
		mCircleIndicator.setViewPager(mViewPager);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An event the detector reports as handled is turned into a cancel before normal dispatch,
		// so the pager and page views drop that gesture instead of acting on it too.
		if (mGestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}

		return super.dispatchTouchEvent(ev);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return GUIDELINES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imgView = new ImageView(GuidelineActivity.this);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);

			imgView.setImageResource(GUIDELINES[position]);
			// The view itself is the page key: destroyItem removes it and isViewFromObject matches
			// it by identity.
			container.addView(imgView, 0);
			imgView.setTag(position);
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Empty, so Back does nothing and the guide is left only through homeActivity.
	 */
	@Override
	public void onBackPressed() {

	}

	private void homeActivity() {
		startActivity(HomeActivity.class);
		finish();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mCurrentItem = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class GuideViewTouch extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (mCurrentItem == 2) {
				float xDistance = Math.abs(e1.getX() - e2.getX());
				float yDistance = Math.abs(e1.getY() - e2.getY());
				// Horizontal travel must exceed vertical travel and reach mFlaggingWidth, a fifth
				// of the screen width; only a leftward move, where start x is greater than end x,
				// then leaves. On a 1080 px screen the threshold is 216, so a fling from x 800 to
				// 500 (300) goes home, while one from 500 to 800 returns false.
				if (xDistance > yDistance && (e1.getX() - e2.getX() <= -mFlaggingWidth
						|| e1.getX() - e2.getX() >= mFlaggingWidth)) {
					if (e1.getX() - e2.getX() >= mFlaggingWidth) {
						homeActivity();
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mCurrentItem == 2) {
				homeActivity();
				return true;
			}

			return super.onSingleTapConfirmed(e);
		}
	}
}
