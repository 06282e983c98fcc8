package com.yixia.vopen.ui.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 播放画面。它的大小由视频尺寸和画面模式决定，放在布局给它的区域（宽×高）里。
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	/** 原始大小（放不下时缩小） */
	private static final int VIDEO_LAYOUT_ORIGIN = 0;
	/** 拉伸铺满 */
	private static final int VIDEO_LAYOUT_STRETCH = 2;
	/** 保持比例铺满，多出的部分裁掉 */
	private static final int VIDEO_LAYOUT_ZOOM = 3;
	// 其它（1 全屏、默认的 4）：保持比例放进区域里

	public interface SurfaceCallback {
		void onSurfaceCreated(SurfaceHolder holder);

		void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

		void onSurfaceDestroyed(SurfaceHolder holder);
	}

	private SurfaceCallback mSurfaceCallback;
	private int mVideoLayout = 4;
	private int mVideoWidth, mVideoHeight;
	private float mAspectRatio;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	public void initialize(Activity activity, SurfaceCallback callback) {
		mSurfaceCallback = callback;
		getHolder().addCallback(this);
		// 2.x 上 MediaPlayer 要求 push buffers
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * @param layout 画面模式
	 * @param userRatio 用户选的宽高比，0 为用视频的
	 * @param videoWidth 视频宽，未知时为 0
	 * @param videoHeight 视频高，未知时为 0
	 * @param videoAspectRatio 视频宽高比，未知时可能是 NaN
	 */
	public void setVideoLayout(int layout, float userRatio, int videoWidth, int videoHeight, float videoAspectRatio) {
		mVideoLayout = layout;
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mAspectRatio = userRatio > 0 ? userRatio : videoAspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int boxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int boxHeight = MeasureSpec.getSize(heightMeasureSpec);
		float ratio = mAspectRatio;
		if (mVideoWidth <= 0 || mVideoHeight <= 0 || !(ratio > 0) || Float.isInfinite(ratio)
				|| boxWidth == 0 || boxHeight == 0 || mVideoLayout == VIDEO_LAYOUT_STRETCH) {
			// 视频尺寸还不知道：占满区域
			setMeasuredDimension(boxWidth, boxHeight);
			return;
		}
		boolean wider = ratio > (float) boxWidth / boxHeight;
		int width, height;
		if (mVideoLayout == VIDEO_LAYOUT_ORIGIN && mVideoHeight <= boxHeight && mVideoHeight * ratio <= boxWidth) {
			height = mVideoHeight;
			width = (int) (height * ratio);
		} else if (wider != (mVideoLayout == VIDEO_LAYOUT_ZOOM)) {
			// 放进区域时比区域扁、或裁剪时比区域高：宽度对齐
			width = boxWidth;
			height = (int) (boxWidth / ratio);
		} else {
			height = boxHeight;
			width = (int) (boxHeight * ratio);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mSurfaceCallback != null) {
			mSurfaceCallback.onSurfaceCreated(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mSurfaceCallback != null) {
			mSurfaceCallback.onSurfaceChanged(holder, format, width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mSurfaceCallback != null) {
			mSurfaceCallback.onSurfaceDestroyed(holder);
		}
	}
}
