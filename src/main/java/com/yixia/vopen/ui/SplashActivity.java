package com.yixia.vopen.ui;

import android.os.Bundle;
import android.os.Handler;

import com.sina.eduvideo.R;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.base.BaseActivity;

/**
 * 启动画面：第一次运行进入新手引导，之后直接进入首页
 */
public class SplashActivity extends BaseActivity {

	private static final int SPLASH_DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PreferenceUtils.getBoolean(PreferenceKeys.GUIDELINE, false)) {
					startActivity(HomeActivity.class);
				} else {
					PreferenceUtils.putBoolean(PreferenceKeys.GUIDELINE, true);
					startActivity(GuidelineActivity.class);
				}
				finish();
			}
		}, SPLASH_DELAY);
	}
}
