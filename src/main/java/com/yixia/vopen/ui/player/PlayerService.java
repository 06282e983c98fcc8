/*
 * Runs one MediaPlayer inside a bound Android service so that a screen can attach a surface and
 * control playback of a stream URI. A client binds, gets the service through LocalBinder, then
 * calls initialize with a URI, a history record and a PlayerListener. openVideo resets the player
 * and prepares it asynchronously, and onPrepared then marks it initialized, records the history in
 * the database and resumes at the saved fraction. Most control and query methods check
 * mInitialized first, so calls made before preparation completes are ignored or return zero.
 * MediaPlayer events are forwarded to the listener, and a phone-state listener pauses playback
 * during calls and restarts it when the call ends.
 */
package com.yixia.vopen.ui.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;

import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POPlayerHistory;

import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, //
        MediaPlayer.OnErrorListener, //
        MediaPlayer.OnInfoListener, //
        MediaPlayer.OnPreparedListener, //
        MediaPlayer.OnVideoSizeChangedListener, //
        MediaPlayer.OnBufferingUpdateListener, //
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Values for mCurrentState: start sets PLAYING and the phone listener sets RINGING, while
     * needResume treats NEED_RESUME and PREPARED alike.
     */
    public static final int STATE_PREPARED = -1;

    public static final int STATE_PLAYING = 0;

    public static final int STATE_NEED_RESUME = 1;

    public static final int STATE_STOPPED = 2;

    public static final int STATE_RINGING = 3;

    public static final int VPLYAER_NOTIFICATION_ID = 1;

    private MediaPlayer mMediaPlayer;
    /**
     * True from onPrepared until the next openVideo, onError or release, and it guards the
     * playback and query methods that need a prepared MediaPlayer.
     */
    private boolean mInitialized = false;
    private int mCurrentState;
    private PlayerListener mListener;
    private TelephonyManager mTelephonyManager;
    private SurfaceHolder mSurfaceHolder;
    private Uri mUri;
    private POPlayerHistory mPlayerHistory;
    /**
     * Resume point as a fraction of the duration, copied from the history record; -1 means nothing
     * is pending, and it is reset to -1 after onPrepared.
     */
    private float mSeekTo = -1;
    /**
     * Last percent reported by onBufferingUpdate, kept so getBufferPercentage can answer without
     * asking the player.
     */
    private int mBufferPercent = 0;
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 通话结束后恢复因来电而暂停的播放
                    if (ringingState()) {
                        start();
                    }
                    break;
                // A ringing call and an answered call both pause, but only if playing, so a video
                // the user had already paused is not restarted when the call ends.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // 如果正在播放，则暂停播放并设置为来电状态
                    if (isPlaying()) {
                        stop();
                        setState(STATE_RINGING);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("[PlayerService]...onCreate");
        this.mInitialized = false;
        toggleNotification(false);
        // 手机状态
        mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // Registering here and unregistering with LISTEN_NONE in onDestroy keeps the callback from
        // outliving the service.
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // 初始化
        init();
    }

    @Override
    public void onDestroy() {
        Logger.i("[PlayerService]...onDestroy");
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        // release resets the player and drops the listener and URI, and releaseContext then frees
        // the native player itself.
        this.release(true);
        toggleNotification(false);
        releaseContext();
        super.onDestroy();
    }

    public void setState(int state) {
        this.mCurrentState = state;
    }

    public boolean needResume() {
        // Example: after start the state is PLAYING, so this returns false even though the player
        // is prepared.
        return mInitialized && (mCurrentState == STATE_NEED_RESUME || mCurrentState == STATE_PREPARED);
    }

    public boolean ringingState() {
        return mInitialized && mCurrentState == STATE_RINGING;
    }

    public int getBufferPercentage() {
        return mBufferPercent;
    }

    public void releaseContext() {
        Logger.i("[PlayerService]...releaseContext");
        if (mMediaPlayer != null) mMediaPlayer.release();
        this.mMediaPlayer = null;
    }

    /**
     * 打开文件
     */
    private void openVideo() {
        Logger.i("[PlayerService]...openVideo " + mUri);
        // Nothing is opened until initialize has supplied a URI and a player exists; mInitialized
        // is cleared before reset so queries return zero while preparing.
        if (mUri == null || mMediaPlayer == null) return;
        this.mInitialized = false;
        this.mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(this, mUri);
            // The display is attached only if the surface is already valid; otherwise setDisplay
            // attaches it later when the surface arrives.
            if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid())
                mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and the outcome arrives later through onPrepared or
            // onError.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException illegal) {
            Logger.e("PlayerService", "openVideo", illegal);
            mListener.onOpenFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (SecurityException security) {
            Logger.e("PlayerService", "openVideo", security);
            mListener.onOpenFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException state) {
            Logger.e("PlayerService", "openVideo", state);
            mListener.onOpenFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException io) {
            Logger.e("PlayerService", "openVideo", io);
            mListener.onOpenFailed(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void init() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * 初始化播放器并打开视讯流地址
     *
     * @param filePath 视讯流地址
     * @param history  历史数据
     * @param listener 回调
     */
    public boolean initialize(final Uri filePath, POPlayerHistory history, final PlayerListener listener) {
        // Recreates the player if releaseContext freed it, so the service can be reused for
        // another stream.
        if (mMediaPlayer == null) init();
        this.mPlayerHistory = history;
        // history must not be null here, and its position is the fraction to resume at.
        this.mSeekTo = history.position;
        this.mListener = listener;
        this.mUri = filePath;
        mListener.onOpenStart();
        openVideo();
        // When openVideo ran, this is false because preparation finishes later, so onOpenSuccess
        // is the signal that playback can begin.
        return mInitialized;
    }

    /**
     * 播放窗口
     */
    public void setDisplay(SurfaceHolder surface) {
        Logger.i("[PlayerService]setDisplay..." + surface);
        mSurfaceHolder = surface;
        // The holder is stored even when there is no player, so openVideo can attach it on the
        // next open.
        if (mMediaPlayer != null && surface != null) {
            mMediaPlayer.setDisplay(surface);
        }
    }

    /**
     * 视讯尺寸更改监听
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mListener != null)
            mListener.onVideoSizeChanged(width, height);
    }

    /**
     * 播放流缓冲变更监听
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.mBufferPercent = percent;
        if (mListener != null)
            mListener.onBufferingUpdate(percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        openSuccess();
    }

    private void openSuccess() {
        // Set before seeking because seekTo does nothing while uninitialized.
        this.mInitialized = true;
        // saveStream runs before the resume check because it may zero mSeekTo when the stored
        // record belongs to a different lesson.
        saveStream();
        // Only fractions strictly between 0 and 1 trigger a seek, so 0 plays from the start.
        if (mSeekTo > 0 && mSeekTo < 1)
            this.seekTo(mSeekTo);
        this.mSeekTo = -1;
        mListener.onOpenSuccess();
    }

    private void saveStream() {
        if (mPlayerHistory == null) return;
        DbHelper<POPlayerHistory> db = new DbHelper<POPlayerHistory>();
        // One history row is kept per course, looked up by courseid: a missing row is created with
        // the current time, and an existing row is updated.
        POPlayerHistory saved = db.query(POPlayerHistory.class, "courseid", mPlayerHistory.courseid);
        if (saved == null) {
            mPlayerHistory.updatetime = System.currentTimeMillis();
            db.create(mPlayerHistory);
        } else {
            // A different lesson index in the same course means the saved position belongs to
            // another video, so the row takes the new lesson and mSeekTo is zeroed to start from
            // the beginning.
            if (saved.courseIndex != mPlayerHistory.courseIndex) {
                saved.courseIndex = mPlayerHistory.courseIndex;
                saved.title = mPlayerHistory.title;
                saved.url = mPlayerHistory.url;
                mSeekTo = 0;
            }
            saved.updatetime = System.currentTimeMillis();
            db.update(saved);
        }
    }

    /**
     * 获得视讯比例
     */
    public float getVideoAspectRatio() {
        // Width over height as a float, for example 1280 by 720 gives about 1.78.
        return (getVideoWidth() * 1.0f) / getVideoHeight();
    }

    /**
     * 把播放进度置到的值
     *
     * @param percent 进度值(0-1)
     */
    public void seekTo(float percent) {
        if (mInitialized) {
            // The fraction is turned into milliseconds, for example 0.25 of a 600000 ms stream
            // seeks to 150000 ms.
            mMediaPlayer.seekTo((int) (getDuration() * percent));
        }
    }

    /**
     * 播放信息回调
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // With a listener the client decides how to react to buffering; without one the service
        // itself pauses at buffering start and restarts at buffering end.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (mListener != null)
                    mListener.onBufferStart();
                else
                    mMediaPlayer.pause();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (mListener != null)
                    mListener.onBufferComplete();
                else
                    mMediaPlayer.start();
                break;
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clearing mInitialized turns later control calls into no-ops until a new open, and
        // returning true tells MediaPlayer the error was handled so it does not also call
        // onCompletion.
        this.mInitialized = false;
        mListener.onOpenFailed(what, extra);
        Logger.e("PlayerService", "onError: what:" + what + " extra:" + extra + " " + mUri);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.i("[PlayerService]...onCompletion");
        // Without a listener no client is watching, so the player is reset and the URI dropped.
        if (mListener != null)
            mListener.onPlaybackComplete();
        else {
            this.release(true);
            toggleNotification(false);
        }
    }

    /**
     * 通知栏显示开关（当前不做任何处理）
     */
    private void toggleNotification(boolean play) {
    }

    /**
     * 开始播放流
     */
    public void start() {
        // start has no effect until prepared, and it records PLAYING so the phone listener and
        // needResume see the current state.
        if (mInitialized) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
            this.toggleNotification(true);
        }
    }

    public void release() {
        this.release(true);
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return mInitialized && mMediaPlayer.isPlaying();
    }

    /**
     * 获得视讯的宽度
     */
    public int getVideoWidth() {
        return mInitialized ? mMediaPlayer.getVideoWidth() : 0;
    }

    /**
     * 获得视讯的高度
     */
    public int getVideoHeight() {
        return mInitialized ? mMediaPlayer.getVideoHeight() : 0;
    }

    /**
     * 获得播放流的时长
     */
    public long getDuration() {
        return mInitialized ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * 获得当前播放进度
     */
    public long getCurrentPosition() {
        return mInitialized ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 设置音量大小
     */
    public void setVolume(float left, float right) {
        if (mInitialized) {
            // Each channel is clamped to the range 0 to 1, for example 1.5 becomes 1 and -0.2
            // becomes 0.
            if (left <= 0)
                left = 0;
            else if (left >= 1) {
                left = 1;
            }
            if (right <= 0)
                right = 0;
            else if (right >= 1) {
                right = 1;
            }
            mMediaPlayer.setVolume(left, right);
        }
    }

    /**
     * 停止播放流
     */
    public void stop() {
        Logger.i("[PlayerService]...stop");
        if (mInitialized) {
            // Stopping only pauses, so the position is kept and start resumes from there;
            // mCurrentState is left unchanged.
            mMediaPlayer.pause();
            this.toggleNotification(false);
        }
    }

    /**
     * 释放播放器资源
     */
    private void release(boolean isReleaseListener) {
        Logger.i("[PlayerService]...release");
        // The player is reset only when something was opened, either a prepared player or a
        // pending URI, and the listener hears onCloseStart and onCloseComplete around the reset.
        if (mMediaPlayer != null && (mInitialized || mUri != null)) {
            if (mListener != null) mListener.onCloseStart();
            this.mInitialized = false;
            this.mMediaPlayer.reset();
            if (mListener != null) mListener.onCloseComplete();
        }
        // 清除回调与播放地址
        if (isReleaseListener) {
            // Once cleared, onInfo and onCompletion take their no-listener paths until
            // setPlayerListener or initialize supplies a new one.
            this.mListener = null;
            this.mUri = null;
        }
        this.toggleNotification(false);
    }

    /**
     * Lets a rebinding screen take over the callbacks without reopening the stream.
     */
    public void setPlayerListener(PlayerListener listener) {
        this.mListener = listener;
    }

    /**
     * 播放回调
     */
    public interface PlayerListener {

        /**
         * 缓冲进度更改
         */
        void onBufferingUpdate(int percent);

        /**
         * 缓冲开始
         */
        void onBufferStart();

        /**
         * 缓冲完成
         */
        void onBufferComplete();

        /**
         * 开始打开播放流地址
         */
        void onOpenStart();

        /**
         * 播放流打开成功
         */
        void onOpenSuccess();

        /**
         * 播放流打开失败
         */
        void onOpenFailed(int what, int extra);

        /**
         * 视讯大小更改
         */
        void onVideoSizeChanged(int width, int height);

        /**
         * 关闭播放
         */
        void onCloseStart();

        /**
         * 关闭播放完成
         */
        void onCloseComplete();

        /**
         * 播放完成
         */
        void onPlaybackComplete();
    }

    // Binder
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Clients in the same process call this on the binder returned by onBind to reach the
         * service object directly.
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i("[PlayerService]...onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Seek completion is only logged, and openSuccess does not wait for it before calling
        // onOpenSuccess.
        Logger.i("[PlayerService]...onSeekComplete");
    }
}
