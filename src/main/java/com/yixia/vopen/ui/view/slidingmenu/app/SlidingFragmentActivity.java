/*
 * Activity base that owns a SlidingActivityHelper. onCreate creates the helper,
 * setContentView(int) lays the layout out as usual and then hands it to the helper, and every
 * setBehindContentView overload ends in the helper's menu setter. The menu control calls forward
 * to the helper, so a subclass must call super.onCreate before setContentView or the helper is
 * still null.
 */
package com.yixia.vopen.ui.view.slidingmenu.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;

/**
 * 带滑动菜单的 Activity：setContentView 的布局在上层，setBehindContentView 的布局是菜单。
 */
public abstract class SlidingFragmentActivity extends BaseActivity implements SlidingActivityBase {

	protected SlidingActivityHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate; every other method here dereferences it.
		mHelper = new SlidingActivityHelper(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// super.setContentView must first place the layout in android.R.id.content for
		// attachContent to find and move it. Only this overload reaches the helper.
		mHelper.attachContent();
	}

	@Override
	public void setBehindContentView(int id) {
		// Inflated with no parent, so the layout root's own layout_ params are dropped and the
		// MATCH_PARENT pair of the next overload applies instead.
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		mHelper.setBehindContentView(view, layoutParams);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mHelper.getSlidingMenu();
	}

	@Override
	public void toggle() {
		mHelper.toggle();
	}

	@Override
	public void showContent() {
		mHelper.showContent();
	}

	@Override
	public void showMenu() {
		mHelper.showMenu();
	}

	/** 只有一个菜单 */
	@Override
	public void showSecondaryMenu() {
		// Goes to the same menu that showMenu opens.
		mHelper.showMenu();
	}

	/** 菜单总是挂在内容区（android.R.id.content）下，不盖住标题栏 */
	@Override
	public void setSlidingActionBarEnabled(boolean enable) {
	}
}
