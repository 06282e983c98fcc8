package com.yixia.vopen.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在目标 view 上的 TextView。目标 view 被包进一个 FrameLayout，角标和它叠在一起。
 */
public class BadgeView extends TextView {

	/** 右侧、竖直居中 */
	public static final int POSITION_RIGHT_CENTER = 6;

	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);

		// 用 FrameLayout 换下目标 view，目标和角标都放进去
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		setBadgePosition(0);
	}

	/** 6 = 右侧竖直居中，其它 = 右上角 */
	public void setBadgePosition(int position) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.gravity = position == POSITION_RIGHT_CENTER ? Gravity.RIGHT | Gravity.CENTER_VERTICAL
				: Gravity.RIGHT | Gravity.TOP;
		lp.rightMargin = (int) (10 * getResources().getDisplayMetrics().density);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
