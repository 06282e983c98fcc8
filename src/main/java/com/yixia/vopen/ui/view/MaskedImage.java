package com.yixia.vopen.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 用遮罩裁剪图片的 ImageView：子类在 createMask() 里画出形状，图片只留下遮罩不透明的部分。
 */
public abstract class MaskedImage extends ImageView {

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mMask;

	{
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public MaskedImage(Context context) {
		super(context);
	}

	public MaskedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 和 view 一样大的遮罩；内存不够时返回 null，图片照常画 */
	public abstract Bitmap createMask();

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w > 0 && h > 0 && (mMask == null || mMask.getWidth() != w || mMask.getHeight() != h)) {
			mMask = createMask();
		}
		if (mMask == null || getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		int saveCount = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		canvas.drawBitmap(mMask, 0, 0, mMaskPaint);
		canvas.restoreToCount(saveCount);
	}
}
