/*
 * Builds one SlidingMenu per Activity and moves the Activity's inflated layout into it, so the
 * layout and a separately supplied menu view live in one sliding container. attachContent must run
 * after the layout is already inside android.R.id.content; the remaining methods forward to the
 * menu.
 */
package com.yixia.vopen.ui.view.slidingmenu.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;

/**
 * 替 Activity 建好 SlidingMenu：Activity 的内容放在上层，菜单放在下层。
 */
public class SlidingActivityHelper {

	private final Activity mActivity;
	/**
	 * Created in the constructor and kept for the helper's lifetime; every public method goes
	 * through it.
	 */
	private final SlidingMenu mSlidingMenu;

	public SlidingActivityHelper(Activity activity) {
		mActivity = activity;
		mSlidingMenu = new SlidingMenu(activity);
	}

	/** 把 setContentView 放进 android.R.id.content 的布局移到滑动菜单的上层 */
	public void attachContent() {
		// Only the first child is taken, which is the single root that setContentView placed
		// there.
		ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		root.removeView(content);
		mSlidingMenu.setContent(content);
		// A View may have only one parent and addView throws IllegalStateException otherwise, so
		// the menu is detached from any earlier parent before it is added.
		if (mSlidingMenu.getParent() != null) {
			((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
		}
		root.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		// The params are set on the view itself before it is handed to setMenu.
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** 在内容和菜单里找 view（菜单的 view 在 onCreate 里就要用） */
	public View findViewById(int id) {
		return mSlidingMenu.findViewById(id);
	}

	public boolean isMenuShowing() {
		return mSlidingMenu.isMenuShowing();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
