/*
 * Base activity for a video screen that drives a bound PlayerService onto a VideoView surface and
 * manages an auto-hiding controller overlay. Opening a video needs two asynchronous events, the
 * service connection and the surface creation, so openFile, onServiceConnected and
 * onSurfaceCreated each check both flags, and the OPEN_FILE message on mPlayerHandler performs the
 * initialize at most once per open, guarded by mOpened. Player callbacks arrive through
 * mPlayerListener and are re-posted as CommonStatus messages, so the loading indicator and the
 * hooks run on the handler's thread. A second handler, VideoHandler, drives the overlay timers:
 * fade out, progress refresh, system UI hiding and clock ticks. Touch gestures adjust brightness
 * and volume, and the playback position is written to the history table on pause and on back
 * press.
 */
package com.yixia.vopen.ui.player;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.ui.base.common.CommonStatus;
import com.yixia.vopen.utils.DeviceUtils;
import com.yixia.vopen.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerServiceActivity extends BaseActivity implements
        SeekBar.OnSeekBarChangeListener, CommonGestures.TouchListener,
        VideoView.SurfaceCallback {

    /**
     * True once playback completes or the user presses back; it stops a late OPEN_SUCCESS from
     * starting playback and makes onDestroy release the player. openFile resets it to false.
     */
    protected boolean mEnd = false;
    /**
     * 是否已打开文件成功
     */
    protected AtomicBoolean mOpened = new AtomicBoolean(false);
    /**
     * Held while OPEN_FILE checks and sets mOpened, so the check, the set and the initialize call
     * happen as one step.
     */
    private Object mOpenLock = new Object();
    /**
     * What codes for mHandler (a VideoHandler); the CommonStatus codes go to mPlayerHandler
     * instead, so the two sets never reach the same switch.
     */
    private static final int MSG_FADE_OUT = 1;
    protected static final int MSG_SHOW_PROGRESS = 2;
    /**隐藏系统状态栏*/
    protected static final int MSG_HIDE_SYSTEM_UI = 3;
    protected static final int MSG_TIME_TICK = 4;
    /**隐藏继续前进减退信息*/
    private static final int MSG_HIDE_OPERATION_INFO = 5;
    /**隐藏继续改变音量信息*/
    private static final int MSG_HIDE_OPERATION_VOLLUM = 6;

    /**
     * Milliseconds the overlay stays up before MSG_FADE_OUT, and also the delay before the system
     * bars are hidden after a touch or after the overlay slides out.
     */
    protected static final int DEFAULT_TIME_OUT = 3000;
    protected static final int DEFAULT_LONG_TIME_SHOW = 120000;// 2分钟显示一次的时间
    protected static final int DEFAULT_VOLUME_SEEKBAR_VALUE = 100;
    /**
     * Used both as the seek bar scale (progress 0 to 1000, per mille of duration) and as a 1000 ms
     * delay; show(60*60*DEFAULT_SEEKBAR_VALUE) therefore holds the overlay for 3,600,000 ms, one
     * hour.
     */
    protected static final int DEFAULT_SEEKBAR_VALUE = 1000;
    protected static final int TIME_TICK_INTERVAL = 1000;

    /**
     * Set by openFile and read later when the OPEN_FILE message runs.
     */
    protected Uri mUri;
    protected POPlayerHistory mPlayerHistory;

    /**
     * Null until onServiceConnected and cleared again on disconnect; most calls on it are gated by
     * isInitialized.
     */
    protected PlayerService mPlayer;
    protected Handler mHandler;
    protected VideoView mSurfaceView;
    protected SeekBar mProgress;

    protected TextView mDateTime;
    protected View mControlsLayout;
    protected View mSystemInfoLayout;
    protected View mRoot;
    protected Animation mAnimSlideOutBottom;
    protected Animation mAnimSlideOutTop;
    protected Animation mAnimSlideInBottom;
    protected Animation mAnimSlideInTop;
    private CommonGestures mGestures;

    //动画结束后可能要做的事
    protected Animation.AnimationListener mAnimSlideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        // Attached only to mAnimSlideOutBottom, so when the bottom panel finishes sliding out in
        // hide(), both panels are set GONE here and the system bars are scheduled to hide.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mControlsLayout != null) {
                mControlsLayout.setVisibility(View.GONE);
            }
            if (mSystemInfoLayout != null) {
                mSystemInfoLayout.setVisibility(View.GONE);
            }
            // Removing before re-posting keeps a single pending MSG_HIDE_SYSTEM_UI, so repeated
            // hides restart the wait instead of stacking.
            mHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI,
                    DEFAULT_TIME_OUT);
        }
    };

    /**
     * True while the user holds the seek bar thumb; setProgress then returns 0 without moving the
     * bar, and the MSG_SHOW_PROGRESS loop does not reschedule itself.
     */
    protected boolean mDragging;
    /**
     * Whether the overlay counts as shown; set by show() and hide() and first read from the
     * panels' visibility in setContentView.
     */
    protected boolean mShowing;

    private View mVideoLoadingLayout;

    /**
     * True only when bindService returned true; it prevents a second bind and guards
     * unbindService.
     */
    protected boolean mBindService;
    /**
     * The service is connected
     */
    protected boolean mServiceConnected;
    /**
     * The surface is created
     */
    protected boolean mSurfaceCreated;

    /**
     * Whichever of the two events comes second calls onServicePrepared: here only if the surface
     * already exists, otherwise onSurfaceCreated does it.
     */
    protected ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPlayer = ((PlayerService.LocalBinder) service).getService();
            mServiceConnected = true;
            if (mSurfaceCreated) {
                onServicePrepared();
            }
        }

        // mServiceConnected stays true, but isInitialized still reports false because it also
        // requires mPlayer to be non-null.
        public void onServiceDisconnected(ComponentName className) {
            mPlayer = null;
        }
    };

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * activity, so the view updates below run there whatever thread called the listener.
     */
    protected Handler mPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CommonStatus.OPEN_FILE: {
                // 打开文件的消息
                synchronized (mOpenLock) {
                    // Only the first OPEN_FILE after mOpened was reset goes through; reOpen and
                    // onOpenFailed reset it to allow another open. The display is attached before
                    // initialize so the player has a surface to draw on.
                    if (!mOpened.get() && mPlayer != null) {
                        mOpened.set(true);
                        if (mSurfaceView != null)
                            mPlayer.setDisplay(mSurfaceView.getHolder());
                        if (mUri != null) {
                            mPlayer.initialize(mUri, mPlayerHistory, mPlayerListener);
                        }
                    }
                }
                break;
            }
            case CommonStatus.OPEN_START: {
                // 打开文件开始的消息
                if (mVideoLoadingLayout != null) {
                    mVideoLoadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case CommonStatus.OPEN_SUCCESS: {
                // 打开文件成功的消息
                if (!mEnd) {
                    if (mVideoLoadingLayout != null) {
                        mVideoLoadingLayout.setVisibility(View.GONE);
                    }
                    onOpenSuccess();
                }
                break;
            }
            case CommonStatus.OPEN_FAILED: {
                // 打开文件失败
                onOpenFailed();
                break;
            }
            case CommonStatus.BUFFER_START: {
                // 缓冲开始的消息
                if (mVideoLoadingLayout != null) {
                    mVideoLoadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            case CommonStatus.BUFFER_COMPLETE: {
                // 缓冲结束的消息
                if (mVideoLoadingLayout != null) {
                    mVideoLoadingLayout.setVisibility(View.GONE);
                }
                break;
            }
            case CommonStatus.PLAY_COMPLETE: {
                // mEnd was already set to true by onPlaybackComplete before this message was
                // posted.
                onPlayComplete();
            }
            }
        }
    };

    /**
     * Passed to PlayerService.initialize; each callback only logs or posts a CommonStatus message,
     * and the work happens in mPlayerHandler.
     */
    private PlayerService.PlayerListener mPlayerListener = new PlayerService.PlayerListener() {

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onPlaybackComplete() {
            // Set before posting, so the flag is already true when the PLAY_COMPLETE message is
            // handled.
            mEnd = true;
            mPlayerHandler.sendEmptyMessage(CommonStatus.PLAY_COMPLETE);
        }

        @Override
        public void onOpenStart() {
            mPlayerHandler.sendEmptyMessage(CommonStatus.OPEN_START);
        }

        @Override
        public void onOpenSuccess() {
            mPlayerHandler.sendEmptyMessage(CommonStatus.OPEN_SUCCESS);
        }

        @Override
        public void onOpenFailed(int what, int extra) {
            Logger.e("what:" + what + " extra:" + extra);
            mPlayerHandler.sendEmptyMessage(CommonStatus.OPEN_FAILED);
        }

        @Override
        public void onBufferStart() {
        	mPlayerHandler.sendEmptyMessage(CommonStatus.BUFFER_START);
        }

        @Override
        public void onBufferingUpdate(int percent) {
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(
                    CommonStatus.BUFFER_PROGRESS, percent, 0));
        }

        @Override
        public void onBufferComplete() {
        	mPlayerHandler.sendEmptyMessage(CommonStatus.BUFFER_COMPLETE);
        }

		@Override
		public void onCloseStart() {
		}

		@Override
		public void onCloseComplete() {
		}
    };

    /**
     * While the thumb is held, the overlay is kept for one hour and the progress refresh is
     * paused; on release the overlay returns to the 3 s timeout and the refresh resumes after 1000
     * ms.
     */
    private SeekBar.OnSeekBarChangeListener mVolumnSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            show(60*60 * DEFAULT_SEEKBAR_VALUE);
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            show(DEFAULT_TIME_OUT);
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_SEEKBAR_VALUE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**设定背光不会灭**/
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // VideoHandler holds only a weak reference, so pending delayed messages do not keep a
        // finished activity reachable.
        mHandler = new VideoHandler(this);
        mAnimSlideOutBottom = AnimationUtils.loadAnimation(this,R.anim.slide_out_bottom);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        mAnimSlideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        mAnimSlideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);

        // Only the bottom slide-out has the listener; the top slide-out relies on it to set both
        // panels GONE.
        mAnimSlideOutBottom.setAnimationListener(mAnimSlideAnimationListener);

        mGestures = new CommonGestures(this);
        mGestures.setTouchListener(this, true);
        
        // Each new activity instance starts with no open file, so the first OPEN_FILE will
        // initialize the player.
        mOpened.set(false);
    }

    @Override
    public void setContentView(int layoutResID) {

        // Views are looked up after the layout is inflated; the layout must provide video_root,
        // video_loading and preview, because mSurfaceView is used at once and updatePausePlay uses
        // the loading view without a null check.
        super.setContentView(layoutResID);

        mRoot = findViewById(R.id.video_root);
        mVideoLoadingLayout = findViewById(R.id.video_loading);
        mSurfaceView = (VideoView) findViewById(R.id.preview);
        mSurfaceView.initialize(this, this);
        // Forces a 4:3 box from the screen width, e.g. 1080 px wide gives 1080*3/4 = 810 px high.
        mSurfaceView.getLayoutParams().height = DeviceUtils.getScreenWidth(this)*3/4;
        mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        if (mProgress != null) {

            mProgress.setOnSeekBarChangeListener(this);
            // Kept disabled until onOpenSuccess, so the user cannot seek before the player is
            // open.
            mProgress.setEnabled(false);

        }
        mControlsLayout = findViewById(R.id.mediacontroller_controls);
        mSystemInfoLayout = findViewById(R.id.info_panel);

        // The controls panel decides mShowing when present; the info panel is used only when the
        // controls are absent.
        if(mControlsLayout!=null){
            mShowing = mControlsLayout.getVisibility() == View.VISIBLE;
        } else if(mSystemInfoLayout!=null){
            mShowing = mSystemInfoLayout.getVisibility() == View.VISIBLE;
        }

    }

    /**
     * Called from onStart and paired with unBindPlayService in onStop; BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    protected void bindPlayService() {
        if (!mBindService) {
            mBindService = bindService(new Intent(this, PlayerService.class),
                    mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onBackPressed() {
        // Set first so that onDestroy also releases; the position is saved before release because
        // savePosition needs isInitialized to be true.
        this.mEnd = true;
        if (isInitialized()) {
            savePosition();
            release();
        }
        super.onBackPressed();
    }

    protected boolean isInitialized() {
        // All five conditions must hold; this is the gate used before nearly every player call in
        // this class.
        return mBindService && mServiceConnected && mSurfaceCreated
                && mPlayer != null && mPlayer.isInitialized();
    }

    protected void unBindPlayService() {
        if (mBindService) {
            // Only the bind flag is cleared; mServiceConnected is left unchanged.
            mBindService = false;
            unbindService(mPlayerServiceConnection);
        }
    }

    /**
     * 开始播放
     */
    public void startPlay() {
        Logger.i("[" + getClass().getSimpleName() + "]startPlay...");
        // The player starts only when ready, but the progress message and updatePausePlay run
        // either way.
        if (isInitialized()){
        	mPlayer.start();
        }
        mPlayerHandler.sendEmptyMessage(CommonStatus.SHOW_PROGRESS);
        updatePausePlay();
    }

    public boolean isPlaying(){
    	return isInitialized() && mPlayer.isPlaying();
    }
    
    /**
     * 暂停播放
     */
    public void stopPlay() {
        Logger.i("[" + getClass().getSimpleName() + "]stopPlay...");
        // Stops the player only when it is ready; the progress message is removed and the
        // indicator updated in every case.
        if (isInitialized())
            mPlayer.stop();
        mPlayerHandler.removeMessages(CommonStatus.SHOW_PROGRESS);
        updatePausePlay();
    }

    /**
     * Returns false in this class; subclasses can override it.
     */
    protected boolean isBackgound() {
        return false;
    }

    /**
     * 释放资源
     */
    protected void release() {
        Logger.i("[" + getClass().getSimpleName() + "]release...");
        // stopPlay runs first so the progress message is removed and the indicator updated, then
        // the player and its context are released.
        if (isInitialized()) {
            stopPlay();
            mPlayer.release();
            mPlayer.releaseContext();
        }
    }

    /**
     * 重置后打开
     */
    public void reOpen(POCourseLesson lesson) {
        // Acts only when the lesson number differs from the current one; choosing the same lesson
        // does nothing. The position goes back to 0 and mOpened is reset so OPEN_FILE will
        // initialize again.
        if (mPlayerHistory != null && lesson != null
                && mPlayerHistory.courseIndex != lesson.number) {
            mPlayerHistory.courseIndex = lesson.number;
            mPlayerHistory.position = 0;
            mPlayerHistory.url = lesson.getUrl();
            mOpened.set(false);
            if (mVideoLoadingLayout != null)
                mVideoLoadingLayout.setVisibility(View.VISIBLE);
            openFile(mPlayerHistory);

        }

    }

    /**
     * 打开文件
     */
    public void openFile(POPlayerHistory history) {

        // A null history or an empty URL is ignored and leaves all state unchanged.
        if (history == null || StringUtils.isEmpty(history.url)) {
            return;
        }
        mEnd = false;
        if (mVideoLoadingLayout != null)
            mVideoLoadingLayout.setVisibility(View.VISIBLE);
        mUri = Uri.parse(history.url);
        mPlayerHistory = history;

        // If the service or the surface is not ready, the URI and history are only stored and no
        // OPEN_FILE is sent here.
        if (mServiceConnected && mSurfaceCreated) {
            mPlayerHandler.sendEmptyMessage(CommonStatus.OPEN_FILE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("[" + getClass().getSimpleName() + "]onPause..."
                + isInitialized());
        if (isInitialized()) {
            savePosition();
            // If playback was running, it is stopped and the service is tagged with
            // STATE_NEED_RESUME.
            if (mPlayer.isPlaying()) {
                stopPlay();
                mPlayer.setState(PlayerService.STATE_NEED_RESUME);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindPlayService();
    }

    @Override
    public void onStop() {
        super.onStop();
        unBindPlayService();
    }

    @Override
    protected void onDestroy() {
        Logger.i("[" + getClass().getSimpleName() + "]onDestroy...");
        // The player is released only when the user ended the session; otherwise it is left as it
        // is.
        if (this.mEnd) {
            release();
        }
        super.onDestroy();
    }

    /**
     * 保存历史
     */
    protected void savePosition() {
        if (isInitialized() && mPlayerHistory != null) {
            HashMap<String, Object> values = new HashMap<String, Object>(1);
            // Position is stored as a fraction of duration, e.g. 30,000 of 120,000 gives 0.25; the
            // division is done in double, then narrowed to float. Rows are matched by courseid.
            values.put("position",
                    (float) (mPlayer.getCurrentPosition() / (double) mPlayer
                            .getDuration()));
            values.put("duration", mPlayer.getDuration());
            values.put("updatetime", System.currentTimeMillis());
            new DbHelper<POPlayerHistory>().update(POPlayerHistory.class,
                    values, "courseid", mPlayerHistory.courseid);
        }
    }

    /**
     * 打开文件成功
     */
    protected void onOpenSuccess() {
    	Logger.i("[" + getClass().getSimpleName() + "]onOpenSuccess...");

        // The surface layout is set from the video's size before playback starts, and only then is
        // seeking enabled.
        setVideoLayout();
        startPlay();
        mProgress.setEnabled(true);
    }

    /**打开文件失败**/
    protected void onOpenFailed() {
    	// Resets the flag so a later OPEN_FILE can try again.
    	mOpened.set(false);
    	updatePausePlay();
    }
    
    /**
     * 播放完成
     */
    protected void onPlayComplete() {
        stopPlay();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        if (fromUser) {
            // Converts bar units to a fraction of the video, e.g. progress 250 becomes 0.25f;
            // changes made by code (fromUser false) never seek.
            mPlayer.seekTo(progress / 1000f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
		// Holds the overlay for one hour while dragging and stops the progress loop so the thumb
		// is not pulled back.
		mDragging = true;
		show(60*60 * DEFAULT_SEEKBAR_VALUE);
		mHandler.removeMessages(MSG_SHOW_PROGRESS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mDragging = false;
        show(DEFAULT_TIME_OUT);
        // The progress loop restarts 1000 ms after release.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, DEFAULT_SEEKBAR_VALUE);
    }

    /**
     * Returns the current position, or 0 when skipped. Multiplying before dividing keeps integer
     * precision: position 30,000 of 120,000 gives 1000*30000/120000 = 250. Buffer percent is
     * scaled by 10 to the same 0 to 1000 range, e.g. 40% becomes 400.
     */
    protected long setProgress() {

        if (mPlayer == null || mDragging || !isInitialized()) {
            return 0;
        }
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();

        if (mProgress != null) {
            if (duration > 0) {
                long pos = DEFAULT_SEEKBAR_VALUE * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }
        return position;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // Back and mute go straight to the default handling without showing the overlay.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return super.dispatchKeyEvent(event);
        case KeyEvent.KEYCODE_VOLUME_MUTE:
            return super.dispatchKeyEvent(event);
        }

        // Only events with no key repeat toggle playback, so holding the key does not flip it
        // repeatedly; the event is consumed.
        if (event.getRepeatCount() == 0
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            doPauseResume();
            show(DEFAULT_TIME_OUT);
            return true;
        }

        // Media stop is always consumed, but only stops a player that is playing.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (mPlayer != null && mPlayer.isPlaying()){
            	mPlayer.stop();
	            updatePausePlay();
            }
            return true;
        }
        if(keyCode==KeyEvent.KEYCODE_BACK){
        }else{
        	// Any other key brings the overlay up for the default timeout.
        	show(DEFAULT_TIME_OUT);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A non-zero timeout reschedules the fade-out, while 0 keeps the overlay until hide() runs.
     * Panels that are not already visible slide in. The system bars are always shown, and the
     * clock and progress loops restart with one pending message each.
     */
    public void show(int timeout) {
        if (timeout != 0) {
            mHandler.removeMessages(MSG_FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FADE_OUT), timeout);
        }
        if (!mShowing) {
        	mHandler.removeMessages(MSG_HIDE_SYSTEM_UI);//防止正在fadein的时候，再次按键产生vedio全屏
	        if (mControlsLayout != null && mControlsLayout.getVisibility() != View.VISIBLE){
	        	mControlsLayout.startAnimation(mAnimSlideInTop);
	            mControlsLayout.setVisibility(View.VISIBLE);
	        }
	        if (mSystemInfoLayout != null && mSystemInfoLayout.getVisibility() != View.VISIBLE){
	        	mSystemInfoLayout.startAnimation(mAnimSlideInBottom);
	        	mSystemInfoLayout.setVisibility(View.VISIBLE);
	        }
	        mShowing = true;
        }
        showSystemUi(true);
        updatePausePlay();
        mHandler.removeMessages(MSG_TIME_TICK);
        mHandler.sendEmptyMessage(MSG_TIME_TICK);
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    public void show() {
        show(DEFAULT_TIME_OUT);
    }

    /**
     * Stops the clock and progress loops and starts the slide-out animations; the panels become
     * GONE only when the bottom animation ends. An IllegalArgumentException from the animation
     * calls is swallowed.
     */
    public void hide() {
        if (mShowing) {
            try {
            	mHandler.removeMessages(MSG_TIME_TICK);
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                if(mControlsLayout!=null && mControlsLayout.getVisibility() == View.VISIBLE){
	                mControlsLayout.startAnimation(mAnimSlideOutTop);
	                }
                if(mSystemInfoLayout!=null && mSystemInfoLayout.getVisibility() == View.VISIBLE){
	                mSystemInfoLayout.startAnimation(mAnimSlideOutBottom);
                }
            } catch (IllegalArgumentException ex) {
            }
            mShowing = false;
        }
    }

    /**
     * Toggles with stop and start without checking isInitialized; it only needs mPlayer to be
     * non-null.
     */
    protected void doPauseResume() {
        if (mPlayer == null)
            return;
        if (mPlayer.isPlaying()){
        	mPlayer.stop();
        }
        else{
            mPlayer.start();
        }
        updatePausePlay();
    }

    protected void updatePausePlay() {
    	// The base version only hides the loading indicator; subclasses can override it to update
    	// their own controls.
    	mVideoLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch pushes the system UI hide DEFAULT_TIME_OUT later; gestures get the event
        // first.
        mHandler.removeMessages(MSG_HIDE_SYSTEM_UI);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI,
                DEFAULT_TIME_OUT);
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);

    }

    @TargetApi(11)
    protected void showSystemUi(boolean visible) {
        // setSystemUiVisibility exists from API 11, so older devices return early.
        if (!DeviceUtils.hasHoneycomb())
            return;
        if (mRoot != null) {
            // 0 clears the flags and shows the bars; otherwise the bars are dimmed and the
            // navigation bar is hidden.
            int flag = visible ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            mRoot.setSystemUiVisibility(flag);
        }
    }

    /**
     * Drives the overlay timers; every message is dropped once the activity has been collected.
     */
    protected static final class VideoHandler extends Handler {
        private WeakReference<PlayerServiceActivity> activity;

        public VideoHandler(PlayerServiceActivity activity) {
            this.activity = new WeakReference<PlayerServiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	PlayerServiceActivity activity = this.activity.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_FADE_OUT: {
                    activity.hide();
                    break;
                }
                case MSG_SHOW_PROGRESS: {
                    if (activity.mProgress != null) {
                        long pos = activity.setProgress();

                        // Reschedules only while the overlay is shown and not being dragged; the
                        // delay lines up with the next whole 1000 mark, e.g. pos 12,345 gives 1000
                        // - 345 = 655.
                        if (!activity.mDragging && activity.mShowing) {
                            msg = obtainMessage(MSG_SHOW_PROGRESS);
                            sendMessageDelayed(msg, DEFAULT_SEEKBAR_VALUE
                                    - (pos % DEFAULT_SEEKBAR_VALUE));
                            activity.updatePausePlay();
                        }
                    }
                    break;
                }
                case MSG_HIDE_SYSTEM_UI: {
                    // Skipped while the overlay is up, so the bars hide only once the controls are
                    // gone.
                    if (!activity.mShowing) {
                        activity.showSystemUi(false);
                    }
                    break;
                }
                case MSG_TIME_TICK: {
                    // The tick repeats only while mDateTime is non-null; otherwise the loop stops
                    // after one message.
                    if (activity.mDateTime != null) {
                        activity.mDateTime
                                .setText(StringUtils.currentTimeString());
                        sendEmptyMessageDelayed(MSG_TIME_TICK, TIME_TICK_INTERVAL);
                    }
                    break;
                }
                }
            }
        }
    }

    /** 手势开始时的亮度和音量 */
    private float mStartBrightness;
    private int mStartVolume;

    @Override
    public void onGestureBegin() {
        // A negative value means no window override is set, so 0.5 is used as the baseline for the
        // slide.
        mStartBrightness = getWindow().getAttributes().screenBrightness;
        if (mStartBrightness < 0)
            mStartBrightness = 0.5f;
        mStartVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** 左边上下滑动调亮度 */
    @Override
    public void onLeftSlide(float percent) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to 0.01 to 1, e.g. 0.5 + 0.3 gives 0.8; the result never goes below 0.01.
        lp.screenBrightness = Math.min(1f, Math.max(0.01f, mStartBrightness + percent));
        getWindow().setAttributes(lp);
    }

    /** 右边上下滑动调音量 */
    @Override
    public void onRightSlide(float percent) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The slide fraction is scaled by the stream maximum and clamped to 0 to max, e.g. max 15,
        // start 7, percent 0.4 gives 7 + 6 = 13; flag 0 shows no system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(max, Math.max(0, mStartVolume + (int) (percent * max))), 0);
    }

    @Override
    public void onSingleTap() {
        // A single tap toggles the overlay with the default timeout.
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void onDoubleTap() {
       
    }

    @Override
    public void onScale(float scaleFactor, int state) {
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onGestureEnd() {
    }

    /**
     * Hook called once both the service and the surface are ready; it is empty here.
     */
    protected void onServicePrepared() {

    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        Logger.i("[" + getClass().getSimpleName() + "]surfaceCreated..."
                + isInitialized());
        // The flag is set first; if the player is already initialized, the new surface is attached
        // to it and the layout is redone.
        mSurfaceCreated = true;
        if (isInitialized()) {
            if (mPlayer != null) {
                mPlayer.setDisplay(holder);
            }
            setVideoLayout();
        }
        if (mServiceConnected) {
            onServicePrepared();
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // A resized surface is passed to the player again only once it is ready.
        if (isInitialized()) {
            mPlayer.setDisplay(holder);
            setVideoLayout();
        }
    }

    /**
     * Starts at 4, above the 0 to 3 range toggleVideoMode steps through; stepping down from 4
     * gives 3, and stepping up with last true wraps to 0.
     */
    private int mVideoMode = 4;

    /**
     * Steps the mode within 0 to 3; at either end it wraps only when last is true, otherwise it
     * stays.
     */
    private void toggleVideoMode(boolean more, boolean last) {

        if (more) {
            if (mVideoMode < 3) {
                mVideoMode++;
            } else if (last) {
                mVideoMode = 0;
            }
        } else {
            if (mVideoMode > 0) {
                mVideoMode--;
            } else if (last) {
                mVideoMode = 3;
            }
        }
        setVideoLayout();
    }

    private void setVideoLayout() {
        // Passes the mode with the player's video width, height and aspect ratio; mPlayer must be
        // non-null here.
        mSurfaceView.setVideoLayout(mVideoMode,
                0f, mPlayer.getVideoWidth(),
                mPlayer.getVideoHeight(),
                mPlayer.getVideoAspectRatio());
        
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        Logger.i("[" + getClass().getSimpleName() + "]surfaceDestroyed...");
        // Clearing the flag makes isInitialized false, so player calls are skipped until a new
        // surface is created.
        mSurfaceCreated = false;
    }
}
