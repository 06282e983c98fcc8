package com.yixia.vopen.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 只靠图标显示的按钮：图标上写着按钮的字，字是与图标同名的字符串（没有就不写）。
 */
public class LabeledImage extends ImageView {

	private final Paint mWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mWordResId; // 字对应的图标；播放进度每秒都会重设同一个图标

	public LabeledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWordPaint.setColor(Color.WHITE);
		mWordPaint.setTextAlign(Paint.Align.CENTER);
		mWordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		setWord(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setWord(resId);
	}

	private void setWord(int resId) {
		if (resId == mWordResId) {
			return;
		}
		mWordResId = resId;
		int word = resId == 0 ? 0 : getResources().getIdentifier(getResources().getResourceEntryName(resId), "string", getContext().getPackageName());
		setContentDescription(word == 0 ? null : getResources().getString(word));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getContentDescription() != null && getDrawable() != null) {
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - mWordPaint.ascent() - mWordPaint.descent()) / 2f, mWordPaint);
		}
	}
}
