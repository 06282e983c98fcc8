/*
 * Shows one course: it reads the course id, lesson index and start position from the launching
 * intent, fetches the course JSON with Volley, then reveals the inline player and a four-page tab
 * pager built from the parsed course. Playback goes through the inherited player-service base, and
 * the play button, the full-screen VideoActivity launch and onResume all read the shared
 * mCourseLesson, mCourse and isInitialized() state. Favorites live in a local table keyed by
 * course id and are mirrored to a server by a POST. The radio tabs and the pager are kept in step
 * both ways: a tab click sets the page, and a page change checks the tab.
 */
package com.yixia.vopen.ui.course;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POFavorite;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.helper.ToastHelper;
import com.yixia.vopen.ui.player.PlayerService;
import com.yixia.vopen.ui.player.PlayerServiceActivity;
import com.yixia.vopen.ui.player.VideoActivity;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.SystemUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CourseActivity extends PlayerServiceActivity implements
		View.OnClickListener {
	protected ViewPager mViewPager;

	/**
	 * Defaults to 0 when the intent has no "courseid"; actionFavorite ignores ids of 0 or below,
	 * and the favorite and history lookups are keyed by it.
	 */
	protected int courseid;
	/**
	 * Defaults to -1 when the intent carries no "courseIndex".
	 */
	protected int courseIndex;
	protected POCourse mCourse;
	/**
	 * The play button and the full-screen action do nothing while this is null.
	 */
	protected POCourseLesson mCourseLesson;
	/**
	 * Taken from the "position" extra, defaulting to 0, and copied into the history record only
	 * when the play button opens the player for the first time.
	 */
	protected float mCoursePlayerPosition;

	private ImageView mPlayStatus;
	private TextView mCurrentTime;
	private Intent mServiceIntent;
	private RadioButton mTab1;
	private RadioButton mTab2;
	private RadioButton mTab3;
	private RadioButton mTab4;
	/**
	 * Set when the full-screen player returns a result, so the next onResume does not restart
	 * playback; onResume clears it again every time.
	 */
	private boolean fromVideoActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);

		courseid = getIntent().getIntExtra("courseid", 0);
		courseIndex = getIntent().getIntExtra("courseIndex", -1);
		mCoursePlayerPosition = getIntent().getFloatExtra("position", 0.0f);
		mTab1 = (RadioButton) findViewById(R.id.tab_introt);
		mTab2 = (RadioButton) findViewById(R.id.tab_vlist);
		mTab3 = (RadioButton) findViewById(R.id.tab_download);
		mTab4 = (RadioButton) findViewById(R.id.tab_share);
		mPlayStatus = (ImageView) findViewById(R.id.mediacontroller_play_pause);
		mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time);
		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);
		mTab4.setOnClickListener(this);

		// titleLeft and titleRight come from the base class, and their clicks go to onClick as
		// back and favorite.
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		mPlayStatus.setOnClickListener(this);
		findViewById(R.id.play_max).setOnClickListener(this);

		titleText.setText(getIntent().getStringExtra("title"));

		titleLeft.setImageResource(R.drawable.ic_tb_back);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mAnimSlideOutTop.setAnimationListener(mAnimSlideAnimationListener);
		// The favorite icon is read from the local table before the course request, so it shows
		// even if loading fails.
		updateFavoriteStatus();
		// This is asynchronous; the content views stay hidden until the response arrives.
		loadCourse();
	}

	@Override
	protected void bindPlayService() {
		// The service is started as well as bound, so it can keep running past the binding;
		// onDestroy stops it only when mEnd is set.
		mServiceIntent = new Intent(this, PlayerService.class);
		startService(mServiceIntent);
		super.bindPlayService();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Playback resumes only if the player is already open, the screen is not locked and the
		// activity is not just returning from full screen.
		if (isInitialized()) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (keyguardManager.inKeyguardRestrictedInputMode()
					|| fromVideoActivity) {
				// The empty statement leaves playback untouched in those cases.
				;
			} else {
				startPlay();
			}
		}
		fromVideoActivity = false;
	}

	@Override
	protected void onDestroy() {
		if (mEnd) {
			stopService(mServiceIntent);
		}
		super.onDestroy();
	}

	private void updateFavoriteStatus() {
		DbHelper<POFavorite> db = new DbHelper<POFavorite>();
		POFavorite po = db.query(POFavorite.class, "courseid", courseid);
		if (po != null) {
			titleRight.setImageResource(R.drawable.ic_tb_favorited);
		} else {
			titleRight.setImageResource(R.drawable.ic_tb_favorite);
		}
	}

	@Override
	protected void onServicePrepared() {
		Logger.i("[CourseActivity]onServicePrepared..." + isInitialized());
		// After the service connects, an open player gets its surface reattached; a player that
		// needs resuming is treated like a fresh open, otherwise only progress and the play button
		// are refreshed.
		if (isInitialized()) {
			if (mSurfaceView != null) {
				mPlayer.setDisplay(mSurfaceView.getHolder());
				mSurfaceView.invalidate();
			}
			if (mPlayer.needResume()) {
				onOpenSuccess();
				hide();
			} else {
				setProgress();
				updatePausePlay();
			}
		}
	}

	private void showUI() {
		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.player_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.tabs).setVisibility(View.VISIBLE);
		findViewById(R.id.pager).setVisibility(View.VISIBLE);
	}

	private void loadCourse() {
		String url = "http://platform.example/opencourse/get_course?id="
				+ courseid + "&app_key=YOUR_APP_KEY";
		RequestQueue queue = VOpenApplication.getRequestQueue();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						// The expected shape is {"result":{"data":{...}}}; if either object is
						// missing, nothing happens and the loading view stays up.
						JSONObject result = json.optJSONObject("result");
						if (result != null) {
							JSONObject data = result.optJSONObject("data");
							if (data != null) {
								mCourse = new POCourse(data);
								showUI();
								initPageAdapter(mCourse);
								// Clicking the first tab selects page 0 through onClick and checks
								// that tab.
								mTab1.performClick();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network or parse error closes the screen after the toast.
						ToastUtils.showLongToast(R.string.maybe_know_load_failed);
						Logger.e(error);
						finish();
					}
				});
		queue.add(request);
	}

	@Override
	public void onDoubleTap() {
		showFullVideo();
	}

	@Override
	protected long setProgress() {
		// The base class returns the current position; the label shows it next to the duration,
		// both formatted by generateTime.
		long position = super.setProgress();
		if (isInitialized()) {
			long duration = mPlayer.getDuration();
			mCurrentTime.setText(getString(R.string.video_progress_format,
					StringUtils.generateTime(position),
					StringUtils.generateTime(duration)));
		}
		return position;
	}

	public void autoPlay() {
		Logger.i("[CourseActivity]autoPlay..." + isInitialized());
		// Simulates a play-button press only when nothing is open yet; onClick still requires a
		// loaded course and a chosen lesson.
		if (!isInitialized() && mPlayStatus != null) {
			mPlayStatus.performClick();
		}
	}

	private void showFullVideo() {
		if (mCourseLesson != null) {
			// The lesson URL goes in as the intent data and the history record as an extra; the
			// result comes back to onActivityResult under request code 100.
			POPlayerHistory player = new POPlayerHistory(mCourseLesson, mCourse);
			Intent intent = new Intent(this, VideoActivity.class);
			intent.setData(Uri.parse(mCourseLesson.getUrl()));
			intent.putExtra("player", player);
			startActivityForResult(intent, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, marks the return from full screen and reloads
		// this course's history row before the base handler runs.
		fromVideoActivity = true;
		mPlayerHistory = new DbHelper<POPlayerHistory>().query(POPlayerHistory.class, "courseid", courseid);
		super.onActivityResult(requestCode, resultCode, data);

		// forward the result to the share page of the pager
		String tag = findFragmentTagByPosition(R.id.pager, 3);
		// The cast assumes page 3 holds a FragmentShare; the lookup is null if that page was never
		// created.
		FragmentShare fragment = (FragmentShare) getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Rebuilds the tag that FragmentPagerAdapter gives its fragments, "android:switcher:" + view
	 * id + ":" + item id, where the item id defaults to the position; position 3 gives
	 * "android:switcher:<pager id>:3".
	 */
	public static String findFragmentTagByPosition(int viewpager, int position) {
		return "android:switcher:" + viewpager + ":" + position;
	}

	/**
	 * Positions 1 to 3 get fixed fragments, and position 0 (or any other value) gets the intro
	 * built from the loaded course.
	 */
	private void initPageAdapter(final POCourse course) {
		FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				// Must match the four tabs handled in onClick and onPageSelected.
				return 4;
			}

			@Override
			public Fragment getItem(int position) {
				FragmentBase fbase = null;
				switch (position) {
				case 1:
					fbase = new FragmentVList();
					break;
				case 2:
					fbase = new FragmentCourseDownload();
					break;
				case 3:
					fbase = new FragmentShare();
					break;
				default:
					fbase = FragmentIntro.instantiate(course);
					break;
				}
				return fbase;
			}
		};
		mViewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected boolean isBackgound() {
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tab_introt:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tab_vlist:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.tab_download:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.tab_share:
			mViewPager.setCurrentItem(3);
			break;
		case R.id.mediacontroller_play_pause:
			// Ignored until the course has loaded and a lesson has been chosen.
			if (mCourseLesson != null && mCourse != null) {
				if (isInitialized()) {
					// The controller is shown for longer while playing, then playback is toggled.
					if (mPlayer.isPlaying()) {
						show(DEFAULT_LONG_TIME_SHOW);
					} else {
						show();
					}
					if (isPlaying()) {
						stopPlay();
					} else {
						startPlay();
					}
				} else {
					// With no player open yet, the lesson is opened at the start position from the
					// intent instead of being toggled.
					POPlayerHistory ph = new POPlayerHistory(mCourseLesson,
							mCourse);
					ph.position = mCoursePlayerPosition;
					openFile(ph);
					mShowing = true;
					hide();
				}
			}
			break;
		case R.id.titleLeft:
			onBackPressed();
			break;
		case R.id.titleRight:
			actionFavorite();
			break;
		case R.id.play_max:
			showFullVideo();
			break;
		}
	}
	
	/**
	 * Blocks a second favorite action while one is pending, including while the confirm dialog is
	 * open; it is cleared after an add, after "yes", and on any dismissal.
	 */
	private boolean mProcessing = false;

	private void actionFavorite() {
		if (mProcessing || courseid <= 0 || mCourse == null) {
			return;
		}
		mProcessing = true;
		final DbHelper<POFavorite> db = new DbHelper<POFavorite>();
		final POFavorite po = db.query(POFavorite.class, "courseid", courseid);

		// No row means the course is not a favorite yet; create returns a count above 0 on
		// success, and only then is the server told with flag 1.
		if (po == null) {
			POFavorite favorite = new POFavorite(mCourse, getResources());
			if (db.create(favorite) > 0) {
				postFavorite(1, mCourse.id + "", mCourse.name);
				titleRight.setImageResource(R.drawable.ic_tb_favorited);
				ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT,
						R.string.favorite_successed);
			} else {
				ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT,
						R.string.favorite_failded);
			}
			mProcessing = false;
		} else {
			// An existing favorite needs confirmation: "yes" removes the row and posts flag 0, and
			// "no" only closes the dialog.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.favorite_cancel)
					.setMessage(R.string.favorite_cancel_dialog)
					.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (db.remove(po) > 0) {
										postFavorite(0, mCourse.id + "",
												mCourse.name);
										titleRight
												.setImageResource(R.drawable.ic_tb_favorite);
										ToastHelper
												.showToast(
														getApplicationContext(),
														Toast.LENGTH_SHORT,
														R.string.favorite_cancel_successed);
									} else {
										ToastHelper
												.showToast(
														getApplicationContext(),
														Toast.LENGTH_SHORT,
														R.string.favorite_cancel_failded);
									}
									mProcessing = false;
								}
							}).setNegativeButton(R.string.dialog_no, null)
					.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							mProcessing = false;
						}
					});
		}
	}
	
	/**
	 * Sends a form POST with the device id as token, flag 1 to add or 0 to remove, the course id,
	 * the encoded name and format=json; the reply is only logged.
	 */
	private void postFavorite(final int flag, final String course_id, final String course_name) {
		String url = "http://client.example/api/open_course/attent";
		RequestQueue queue = VOpenApplication.getRequestQueue();
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Logger.i("[HomeActivity]postFavorite:" + result);
					}
				}, null) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", SystemUtils.getDeviceId(getApplicationContext()));
                params.put("flag", flag + "");
                params.put("course_id", course_id);
                params.put("course_name", StringUtils.encode(course_name));
                params.put("format", "json");
				return params;
			}
		};
		queue.add(request);
	}

	/**
	 * Checks the matching radio tab when the page changes by swiping, so the tabs follow the
	 * pager.
	 */
	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				mTab1.setChecked(true);
				break;
			case 1:
				mTab2.setChecked(true);
				break;
			case 2:
				mTab3.setChecked(true);
				break;
			case 3:
				mTab4.setChecked(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void updatePausePlay() {
		super.updatePausePlay();
		// Swaps the course play button between its pause and play images to match the player
		// state.
		if (isInitialized()) {
			if (mPlayer.isPlaying()) {
				mPlayStatus
						.setImageResource(R.drawable.course_status_pause_selector);
			} else {
				mPlayStatus
						.setImageResource(R.drawable.course_status_play_selector);
			}
		}
	}

	@Override
	protected void onOpenFailed() {
		super.onOpenFailed();
		// The toast is skipped while the activity is already finishing.
		if (!isFinishing()) {
			ToastUtils.showToast(R.string.video_cannot_play);
		}
	}
}
