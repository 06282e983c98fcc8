/*
 * Full-screen player screen built on PlayerServiceActivity. It reads the video URI and a
 * serialized play-history entry from the launching intent and wires the controller buttons. For
 * http URLs it fetches the course's lesson list page by page in the background, for the episode
 * dialog and for previous/next. Playback starts in onResume when the player is already initialized
 * and the screen is not locked; otherwise onServicePrepared opens the history entry. A failed open
 * is retried once and then finishes with RESULT_FAILED and a toast, while back finishes with
 * RESULT_OK. Both results report the file path and, when the player is initialized, whether it was
 * playing.
 */
package com.yixia.vopen.ui.player;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.helper.ProgressAsyncTask;
import com.yixia.vopen.utils.DeviceUtils;
import com.yixia.vopen.utils.HttpUtils;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全屏播放视频类
 * 主要包含控制器UI和播放，切换事件的处理，其余控制逻辑封装在service中
 *
 */
public class VideoActivity extends PlayerServiceActivity implements View.OnClickListener {
	
	private TextView mTitleView;
	/**
	 * Allows exactly one automatic retry in onOpenFailed.
	 */
	private boolean mFirstTry = true;

	private ImageView mNextButton;
	private ImageView mPauseButton;
	private ImageView mPreviousButton;
	
	private TextView mCurrentTime, mEndTime;
	
	/**课程视频列表*/
	private ArrayList<POCourseLesson> mCourseLessons;
	public static final int RESULT_FAILED 		= -7;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		parseIntent(getIntent());
		
		loadViews();
	}

	private void loadViews() {
		setContentView(R.layout.activity_video);
		
		mDateTime = (TextView) findViewById(R.id.date_time);
		
		mPreviousButton = (ImageView) findViewById(R.id.mediacontroller_previous);
		mPreviousButton.setOnClickListener(this);
		
		mNextButton = (ImageView) findViewById(R.id.mediacontroller_next);
		mNextButton.setOnClickListener(this);

		mPauseButton = (ImageView) findViewById(R.id.mediacontroller_play_pause);
		mPauseButton.setOnClickListener(this);
		
		mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
		mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);
		
		findViewById(R.id.video_vlist).setOnClickListener(this);
		findViewById(R.id.mediacontroller_back).setOnClickListener(this);
		
		mTitleView = (TextView) findViewById(R.id.mediacontroller_file_name);
		updateTitle();
		
		showSystemUi(false);
		
		if (DeviceUtils.hasHoneycomb()) {		
			mRoot.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Whenever the navigation bar becomes visible again, hiding the system UI is
					// rescheduled after DEFAULT_TIME_OUT.
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI, DEFAULT_TIME_OUT);
					}
				}
			});
		}
		
		// Only entries with an http URL get a lesson list; for anything else the list button is
		// hidden and no request is made.
		if(mPlayerHistory == null || mPlayerHistory.url == null || !mPlayerHistory.url.startsWith("http://")){
			findViewById(R.id.video_vlist).setVisibility(View.GONE);
			return;
		}
		
		ProgressAsyncTask<Void, Void, Void> listTask = new ProgressAsyncTask<Void, Void, Void>(this, getString(R.string.video_vlist_loading)){

			@Override
			protected Void doInBackground(Void... params) {
				int page = 1;
				int countPage = 50;
				int count = 0;
				mCourseLessons = new ArrayList<POCourseLesson>();
				
				try {
					do{
						// Page number and page size are appended through BaseApi.getPager, with a
						// 10000 timeout.
						String result = HttpUtils.GetWebContent("http://platform.example/opencourse/get_lessons?course_id=" + mPlayerHistory.courseid + BaseApi.getPager(page, countPage), "utf-8", 10000);
						JSONObject rootObj;
						rootObj = new JSONObject(result);
						if(rootObj != null){
							rootObj = rootObj.optJSONObject("result");
							if(rootObj != null){
								rootObj = rootObj.optJSONObject("data");
								if(rootObj != null){
									// count is taken from each response, so the latest page
									// decides the total the loop aims for.
									count = rootObj.optInt("total");
									JSONArray listArray = rootObj.optJSONArray("courses");
									if(listArray != null){
										int listLength = listArray.length();
										for(int i = 0; i< listLength; i++){
											mCourseLessons.add(new POCourseLesson(listArray.optJSONObject(i)));
										}
									}
								}
							}
						}
						page++;
					}while(mCourseLessons.size() < count && mCourseLessons.size() == (page - 1) * countPage); // 有一页不满即已取完
				} catch (IOException e) {
					Logger.e(e);
				} catch (JSONException e) {
					Logger.e(e);
				}
				
				return null;
			}
			
		};
		listTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.i("[" + getClass().getSimpleName() + "]onResume...");
		if (isInitialized()) {
			KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			// Playback is not started while the keyguard restricts input.
			if (!km.inKeyguardRestrictedInputMode()) {
				startPlay();
			}
		}
	}
	
	private void updateTitle(){
		if(mTitleView != null && mPlayerHistory != null){
			// A null title is shown as "null", because String.valueOf converts it to that text.
			mTitleView.setText(new StringBuilder(String.valueOf(mPlayerHistory.title)).append(" ")
					.append(getString(R.string.course_vlist_section, mPlayerHistory.courseIndex)).toString());
		}
	}
	
	@Override
	public void reOpen(POCourseLesson courseLesson) {
		super.reOpen(courseLesson);
		
		updateTitle();
	}

	@Override
	protected void onServicePrepared() {
		Logger.i("[VideoActivity]onServicePrepared..." + isInitialized() + ":" + isPlaying());
		// When the player is already initialized, only the surface is reattached. A player needing
		// resume is treated as freshly opened; otherwise just the time labels and button are
		// refreshed.
		if(isInitialized() && mPlayerHistory != null){
			if (mSurfaceView != null) {
				mPlayer.setDisplay(mSurfaceView.getHolder());
			}
			if (mPlayer.needResume()) {
				onOpenSuccess();
				hide();
			} else {
				setProgress();
				updatePausePlay();
			}
		}else{
			openFile(mPlayerHistory);
			hide();
		}
	}
	
	@Override
	protected long setProgress() {
		long position = super.setProgress();
		if(isInitialized()){
			long duration = mPlayer.getDuration();
			// The time labels are left untouched until the duration is known to be positive.
			if(duration > 0){
				mCurrentTime.setText(StringUtils.generateTime(position));
				mEndTime.setText(StringUtils.generateTime(duration));
			}
		}
		return position;
	}

	@Override
	protected void updatePausePlay() {
		super.updatePausePlay();
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.mediacontroller_pause_selector);
		} else {
			mPauseButton.setImageResource(R.drawable.mediacontroller_play_selector);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mediacontroller_play_pause:
			if(isInitialized()){
				// The check runs before doPauseResume toggles the state, so pausing a playing
				// video keeps the controller visible longer.
				if (mPlayer.isPlaying()){
					show(DEFAULT_LONG_TIME_SHOW);
				}else {
					show();
				}
				doPauseResume();
			}else if(mPlayerHistory != null){
				openFile(mPlayerHistory);
				hide();
			}
			break;
		case R.id.mediacontroller_back:
			onBackPressed();
			break;
		case R.id.mediacontroller_previous:
			previous();
			break;
		case R.id.mediacontroller_next:
			next();
			break;
		case R.id.video_vlist:
			new EpisodeDialog(this, mPlayerHistory, mCourseLessons).show();
			break;
		}
	}

	/**播放前一个视频*/
	protected void previous() {
		if(mCourseLessons != null && mPlayerHistory != null && mPlayerHistory.courseIndex > 1){
			// courseIndex is 1-based; the previous lesson sits two below it in the list
			int index = mPlayerHistory.courseIndex - 2;
			reOpen(mCourseLessons.get(index));
		}else{
			ToastUtils.showToast(R.string.video_vlist_first);
		}
	}

	/**播放下一个视频*/
	protected void next() {
		if(mCourseLessons != null && mPlayerHistory != null && mPlayerHistory.courseIndex < mCourseLessons.size()){
			// Because courseIndex is 1-based, using it as a list index gives the next lesson:
			// courseIndex 3 picks index 3, lesson 4. The size check keeps the index in range.
			int index = mPlayerHistory.courseIndex;
			reOpen(mCourseLessons.get(index));
		}else{
			ToastUtils.showToast(R.string.video_vlist_last);
		}
	}

	@Override
	protected void onOpenFailed() {
		super.onOpenFailed();
		Logger.i("[VideoActivity]onOpenFailed...");
		if (mFirstTry == true) {
			if(mPlayerHistory != null){
				mFirstTry = false;
				openFile(mPlayerHistory);
			}else{
				resultFinish(RESULT_FAILED);
			}
		} else {
			resultFinish(RESULT_FAILED);
		}
	}
	
	private void parseIntent(Intent intent) {
		mUri = intent.getData();
		try {
			// A failed cast or read is swallowed, which leaves the history null so that the check
			// below fails the screen.
			mPlayerHistory = (POPlayerHistory) intent.getSerializableExtra("player");
		} catch (Exception e) {

		}
		if (mUri == null || mPlayerHistory == null) {
			resultFinish(RESULT_FAILED);
		}
	}
	
	public void resultFinish(int resultCode) {
		applyResult(resultCode);
		finish();
	}
	
	private void applyResult(int resultCode) {
		Intent intent = new Intent();
		if (mUri != null) {
			intent.putExtra("filePath", mUri.toString());
		}
		if (isInitialized()) {
			// needPlayer is sent only when the player is initialized, so receivers must treat it
			// as absent otherwise.
			intent.putExtra("needPlayer", isPlaying());
		}
		switch (resultCode) {
		case RESULT_FAILED:
			ToastUtils.showToast(R.string.video_cannot_play);
			break;
		}
		setResult(resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		resultFinish(RESULT_OK);
	}

}
