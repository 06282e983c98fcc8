/*
 * Hosts the main screen: a left sliding menu whose entries swap fragments into R.id.content.
 * onCreate configures the menu, posts a device registration and wires every menu entry to onClick.
 * It then picks the first fragment from the launching intent's "from" extra, requests a course
 * count for the TED badge and asks the Umeng update agent for a new version. Menu views are
 * reached through the inherited mHelper, and each shown fragment is tagged "fragment" so
 * onBackPressed can offer it Back first.
 */
package com.yixia.vopen.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.sina.eduvideo.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.base.volley.FragmentVolley;
import com.yixia.vopen.ui.category.FragmentDiscipline;
import com.yixia.vopen.ui.category.FragmentOrganization;
import com.yixia.vopen.ui.category.FragmentSchool;
import com.yixia.vopen.ui.category.FragmentTed;
import com.yixia.vopen.ui.me.FragmentDownload;
import com.yixia.vopen.ui.me.FragmentFavorite;
import com.yixia.vopen.ui.me.FragmentHistory;
import com.yixia.vopen.ui.other.FragmentHome;
import com.yixia.vopen.ui.other.FragmentHot;
import com.yixia.vopen.ui.other.FragmentSetting;
import com.yixia.vopen.ui.other.FragmentTop;
import com.yixia.vopen.ui.view.BadgeView;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;
import com.yixia.vopen.ui.view.slidingmenu.app.SlidingFragmentActivity;
import com.yixia.vopen.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity extends SlidingFragmentActivity implements
		View.OnClickListener {

	private SlidingMenu menu;
	private BadgeView mTedBadge;
	private BadgeView mDownloadBadge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置分类的内容布局
		setContentView(R.layout.activity_home);
		// 设置菜单的内容布局
		setBehindContentView(R.layout.menu_sliding_home);

		// Kept for onClick, which restores the full-screen touch mode after every fragment switch.
		menu = getSlidingMenu();

		// 使用左边菜单
		menu.setMode(SlidingMenu.LEFT);
		// SlidingMenu.TOUCHMODE_FULLSCREEN 全屏触摸
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 设置滑动菜单的偏移量
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.35f);

		registerDevice();
		// 读取菜单内容
		loadMenus();

		checkVersion();
	}

	private void checkVersion() {
		// 仅在wifi网络下检查更新
		UmengUpdateAgent.setUpdateOnlyWifi(true);
		// Automatic popup is off, so the listener below decides what to show, through
		// showUpdateDialog.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(final int updateStatus,
					final UpdateResponse updateInfo) {
				// Status 0 with a non-null response is the only case that shows the dialog; other
				// statuses are ignored.
				if (updateStatus == 0) {
					if (updateInfo != null) {
						showUpdateDialog(updateInfo.path, updateInfo.updateLog,
								updateInfo);
					}
				}
			}
		});
		// 启动自动更新
		UmengUpdateAgent.update(HomeActivity.this);
	}

	private void showUpdateDialog(final String url, final String content,
			final UpdateResponse updateInfo) {
		final android.app.AlertDialog.Builder updateAlertDialog = new android.app.AlertDialog.Builder(
				HomeActivity.this);
		updateAlertDialog.setIcon(R.drawable.app_icon);
		updateAlertDialog.setTitle(R.string.app_name);
		updateAlertDialog.setMessage(getString(R.string.update_hint, content));
		// The negative button carries the confirm text and starts the download; the positive
		// button, with the decline text, only closes the dialog.
		updateAlertDialog.setNegativeButton(R.string.update_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UmengUpdateAgent.startDownload(
								getApplicationContext(), updateInfo);
					}
				});
		updateAlertDialog.setPositiveButton(R.string.dialog_no, null);
		// Showing a dialog for an activity that is finishing would fail, so a late update response
		// is dropped in that case.
		if (!isFinishing()) {
			updateAlertDialog.show();
		}
	}

	private void registerDevice() {
		String url = "http://push-api.example/api/sports_push/user_switcher";
		RequestQueue queue = VOpenApplication.getRequestQueue();
		// Form fields come from getParams below when Volley sends the POST; the reply is only
		// logged.
		StringRequest strRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.i("[HomeActivity]registerDevice:" + response);
					}
				}, null) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("appid", "YOUR_APP_ID");
				params.put("token",
						SystemUtils.getDeviceId(getApplicationContext()));
				params.put("gdid",
						SystemUtils.getAndroidId(getApplicationContext()));
				params.put("type", "1");
				params.put("version", "2.0.1.4");
				return params;
			}
		};
		queue.add(strRequest);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String from = intent.getStringExtra("from");
		// Handles a relaunch of this running activity from the download service: the simulated
		// click runs onClick, which opens the downloads fragment.
		if (mHelper != null && "DownloaderService".equals(from)) {
			mHelper.findViewById(R.id.menu_my_download).performClick();
		}
	}

	private void loadMenus() {
		if (mHelper != null) {
			// All eleven menu entries share onClick, which dispatches on the view id.
			mHelper.findViewById(R.id.menu_home).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_school).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_ted).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_organization).setOnClickListener(
					this);
			mHelper.findViewById(R.id.menu_category_index).setOnClickListener(
					this);
			mHelper.findViewById(R.id.menu_my_favorite).setOnClickListener(
					this);
			mHelper.findViewById(R.id.menu_my_download).setOnClickListener(
					this);
			mHelper.findViewById(R.id.menu_my_history).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_play_top).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_hot).setOnClickListener(this);
			mHelper.findViewById(R.id.menu_setting).setOnClickListener(this);

			String from = getIntent().getStringExtra("from");
			// The initial fragment is chosen by a simulated click, so the first display goes
			// through the same onClick path as a user tap.
			if ("DownloaderService".equals(from)) {
				mHelper.findViewById(R.id.menu_my_download).performClick();
			} else {
				mHelper.findViewById(R.id.menu_home).performClick();
			}
			updateBadge();
		}
	}

	/**
	 * Requests the course list and compares its total with the count stored under MENU_NEWS_TED.
	 * When the total is higher, a badge on the TED entry shows the difference and the new total is
	 * stored, so the same courses are not counted again. Example: stored 40 and total 43 give a
	 * badge reading 3 and store 43. A missing result, data or total leaves the badge off, since
	 * optInt yields 0.
	 */
	private void updateBadge() {
		String tedUrl = "http://courses.example/opencourse/get_courses?school_id=57"
				+ BaseApi.getPager(1, 1) + "&order_by=datetime_updated%20DESC";
		RequestQueue queue = VOpenApplication.getRequestQueue();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				tedUrl, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						if (json != null) {
							JSONObject result = json.optJSONObject("result");
							if (result != null) {
								JSONObject data = result.optJSONObject("data");
								if (data != null) {
									int total_course = data.optInt("total");
									int ted = PreferenceUtils
											.getInt(PreferenceKeys.MENU_NEWS_TED, 0);
									if (total_course > ted) {
										mTedBadge = new BadgeView(
												HomeActivity.this, mHelper
														.findViewById(R.id.menu_ted));
										mTedBadge.setGravity(Gravity.CENTER);
										mTedBadge
												.setBadgePosition(BadgeView.POSITION_RIGHT_CENTER);
										mTedBadge
												.setBackgroundResource(R.drawable.menu_badge_bg);
										mTedBadge.setText(new StringBuilder()
												.append(total_course - ted)
												.toString());
										mTedBadge.setFocusable(false);
										mTedBadge.setFocusableInTouchMode(false);
										mTedBadge.show();
										PreferenceUtils.putInt(PreferenceKeys.MENU_NEWS_TED,
												total_course);
									}
								}
							}
						}
					}
				}, null);
		queue.add(request);
	}

	@Override
	public void onClick(View view) {
		// Each case replaces the content with a new fragment under the tag "fragment", which
		// onBackPressed looks up. An unknown id returns before commit, leaving the transaction
		// unused.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (view.getId()) {
		case R.id.menu_home:
			ft.replace(R.id.content, new FragmentHome(), "fragment");
			break;
		case R.id.menu_my_download:
			ft.replace(R.id.content, new FragmentDownload(), "fragment");
			if (mDownloadBadge != null) {
				mDownloadBadge.hide();
				((RadioGroup) mHelper.findViewById(R.id.menu_group))
						.check(R.id.menu_my_download);
			}
			break;
		case R.id.menu_my_favorite:
			ft.replace(R.id.content, new FragmentFavorite(), "fragment");
			break;
		case R.id.menu_my_history:
			ft.replace(R.id.content, new FragmentHistory(), "fragment");
			break;
		case R.id.menu_ted:
			ft.replace(R.id.content, new FragmentTed(), "fragment");
			// Opening the TED list clears its badge and marks that entry checked in the menu
			// group.
			if (mTedBadge != null) {
				mTedBadge.hide();
				((RadioGroup) mHelper.findViewById(R.id.menu_group))
						.check(R.id.menu_ted);
			}
			break;
		case R.id.menu_play_top:
			ft.replace(R.id.content, new FragmentTop(), "fragment");
			break;
		case R.id.menu_hot:
			ft.replace(R.id.content, new FragmentHot(), "fragment");
			break;
		case R.id.menu_school:
			ft.replace(R.id.content, new FragmentSchool(), "fragment");
			break;
		case R.id.menu_category_index:
			ft.replace(R.id.content, new FragmentDiscipline(), "fragment");
			break;
		case R.id.menu_organization:
			ft.replace(R.id.content, new FragmentOrganization(), "fragment");
			break;
		case R.id.menu_setting:
			ft.replace(R.id.content, new FragmentSetting(), "fragment");
			break;
		default:
			return;
		}
		ft.commit();
		// After the switch, full-screen swipe is restored and the menu closes to reveal the new
		// content.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		if (mHelper != null) {
			mHelper.showContent();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"fragment");
		// The current fragment gets Back first: if it is a FragmentBase or FragmentVolley whose
		// onBackPressed returns true, nothing else happens.
		if (fragment == null
				|| ((!(fragment instanceof FragmentBase) || !((FragmentBase) fragment)
						.onBackPressed()) && (!(fragment instanceof FragmentVolley) || !((FragmentVolley) fragment)
						.onBackPressed()))) {
			// Otherwise Back opens the menu, and only a Back press while the menu is already open
			// reaches the default handling.
			if (mHelper != null && !mHelper.isMenuShowing()) {
				mHelper.showMenu();
			} else {
				super.onBackPressed();
			}
		}
	}
}
