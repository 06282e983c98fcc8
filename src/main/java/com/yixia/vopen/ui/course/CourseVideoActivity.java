/*
 * Shows one course: it reads a course id and title from the launching intent, fetches the course
 * JSON through the shared Volley queue, and only after a successful parse reveals the player, tab
 * row and four-page ViewPager. Tabs and pager stay in step both ways: clicking a tab sets the
 * pager item, and swiping checks the matching tab. The inherited player is drawn either in a
 * compact portrait layout or in a full-screen landscape layout. mShowFullScreen decides which seek
 * bar, time labels and pause icon the progress and play-state callbacks update. The title bar's
 * right icon toggles a stored favorite record for the course.
 */
package com.yixia.vopen.ui.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POFavorite;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.helper.ToastHelper;
import com.yixia.vopen.ui.player.PlayerServiceActivity;
import com.yixia.vopen.utils.DeviceUtils;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import org.json.JSONObject;

public class CourseVideoActivity extends PlayerServiceActivity implements View.OnClickListener {
    /**
     * Set only when the course request parses; while it is null the favorite action does nothing.
     */
    protected POCourse mCourse;
    /**
     * Nothing in this class assigns it; play/pause clicks are ignored while it is null.
     */
    protected POCourseLesson mCourseLesson;
    /**
     * Course id from the "courseid" intent extra, or 0 when the extra is absent. It is used in the
     * request URL and as the favorite lookup key, and actionFavorite ignores values of 0 or less.
     */
    protected int courseid;

    protected ViewPager mViewPager;
    private RadioButton mTab1;
    private RadioButton mTab2;
    private RadioButton mTab3;
    private RadioButton mTab4;
    /**
     * The compact and full-size control layouts are shown alternately by showMinScreen and
     * showFullScreen.
     */
    private View mVideoLayoutMin;
    private View mVideoLayoutMax;
    private ImageView mPauseButtonMin;
    private ImageView mPauseButtonMax;
    private ImageView mPreviousButton;
    private ImageView mNextButton;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private TextView mTimeMin;
    /**
     * True while the landscape full-screen layout is active; it selects the labels and pause
     * button that setProgress and updatePausePlay write to.
     */
    private boolean mShowFullScreen;
    /**
     * Re-entry guard for actionFavorite.
     */
    private boolean mProcessing = false;

    /**
     * Maps the selected page back to its radio tab so swiping keeps the tab row in step; positions
     * above 3 are ignored.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video);
        courseid = getIntent().getIntExtra("courseid", 0);
        loadViews();
    }

    private void loadViews() {
        mTab1 = (RadioButton)findViewById(R.id.tab_introt);
        mTab2 = (RadioButton)findViewById(R.id.tab_vlist);
        mTab3 = (RadioButton)findViewById(R.id.tab_download);
        mTab4 = (RadioButton)findViewById(R.id.tab_share);

        mVideoLayoutMin = findViewById(R.id.mediacontroller_controls_min);
        // Taken from the base activity's controls layout field rather than looked up by id.
        mVideoLayoutMax = mControlsLayout;
        mPauseButtonMin = (ImageView)findViewById(R.id.mediacontroller_play_pause_min);
        mPauseButtonMax = (ImageView)findViewById(R.id.mediacontroller_play_pause);
        mPreviousButton = (ImageView)findViewById(R.id.mediacontroller_previous);
        mNextButton = (ImageView)findViewById(R.id.mediacontroller_next);
        mCurrentTime = (TextView)findViewById(R.id.mediacontroller_time_current);
        mEndTime = (TextView)findViewById(R.id.mediacontroller_time_total);
        mTimeMin = (TextView)findViewById(R.id.mediacontroller_time);

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        mTab3.setOnClickListener(this);
        mTab4.setOnClickListener(this);

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPauseButtonMax.setOnClickListener(this);
        mPauseButtonMin.setOnClickListener(this);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        findViewById(R.id.play_max).setOnClickListener(this);
        // The title text comes straight from the "title" intent extra, so it shows before the
        // course data arrives.
        titleText.setText(getIntent().getStringExtra("title"));
        titleLeft.setImageResource(R.drawable.ic_tb_back);
        titleRight.setImageResource(R.drawable.ic_tb_favorite);
        // The request is sent last, once every view and listener exists, because the response
        // handler uses the pager, tabs and layout views.
        loadCourse();
    }

    /**
     * Swaps the loading indicator for the player, tabs and pager; it is reached only from a
     * successful course parse.
     */
    private void showUI() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.player_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);
    }

    private void loadCourse() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Expects a response shaped like {"result":{"data":{...}}}. If either level is
                // missing, nothing happens and the loading view stays up.
                JSONObject object = json.optJSONObject("result");
                if (object != null) {
                    object = object.optJSONObject("data");
                    if (object != null) {
                        mCourse = new POCourse(object);
                        showUI();
                        // The adapter is built only now because the intro page needs the parsed
                        // course. performClick then runs through onClick, which selects page 0 and
                        // checks the first tab.
                        initPageAdapter(mCourse);
                        mTab1.performClick();
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or response error shows a toast and closes the activity.
                ToastUtils.showLongToast(R.string.maybe_know_load_failed);
                Logger.e(error);
                finish();
            }
        };

        // The course id is sent as the id query parameter.
        String url = "http://opencourse.example/opencourse/get_course?id=" + courseid + "&app_key=YOUR_APP_KEY";
        RequestQueue queue = VOpenApplication.getRequestQueue();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        queue.add(objectRequest);
    }

    /**
     * Adds text labels to the base class's progress update. In full screen, current time and total
     * duration fill two separate labels; in the compact layout they are formatted together into
     * one label. It returns the base position unchanged.
     */
    @Override
    protected long setProgress() {
        long position = super.setProgress();
        // Skipped until the player is initialized, so getDuration is never called on a player that
        // is not ready.
        if (isInitialized()) {
            long duration = mPlayer.getDuration();
            if (mShowFullScreen) {
                mCurrentTime.setText(StringUtils.generateTime(position));
                mEndTime.setText(StringUtils.generateTime(duration));
            } else {
                mTimeMin.setText(getString(R.string.video_progress_format,
                        StringUtils.generateTime(position),
                        StringUtils.generateTime(duration)));
            }
        }
        return position;
    }

    /**
     * Pages are fixed at four: 1 is the video list, 2 the downloads, 3 sharing, and 0 (and any
     * other index) the introduction built from the given course.
     */
    private void initPageAdapter(final POCourse course) {
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FragmentBase fragment = null;
                switch (position) {
                    case 1:
                        fragment = new FragmentVList();
                        break;
                    case 2:
                        fragment = new FragmentCourseDownload();
                        break;
                    case 3:
                        fragment = new FragmentShare();
                        break;
                    default:
                        fragment = FragmentIntro.instantiate(course);
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }

    /**
     * One handler for tabs, player controls and title bar buttons, dispatched by view id; ids not
     * listed do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mediacontroller_play_pause:
            case R.id.mediacontroller_play_pause_min:
                if (mCourseLesson == null) {
                    return;
                }
                if (!isInitialized()) {
                    return;
                }
                // The controller timeout is chosen from the state before toggling: the long
                // display if the player was playing, the default otherwise.
                if (mPlayer.isPlaying()) {
                    show(DEFAULT_LONG_TIME_SHOW);
                } else {
                    show();
                }
                // This is the activity's own isPlaying, a separate call from mPlayer.isPlaying
                // above.
                if (isPlaying()) {
                    stopPlay();
                } else {
                    startPlay();
                }
                break;
            case R.id.play_max:
                // The flag stops the layout swap from being redone when already full screen; the
                // mediacontroller_back case reverses it.
                if (!mShowFullScreen) {
                    mShowFullScreen = true;
                    showFullScreen();
                }
                break;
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
            case R.id.mediacontroller_back:
                if (mShowFullScreen) {
                    mShowFullScreen = false;
                    showMinScreen();
                }
                break;
            case R.id.titleLeft:
                finish();
                break;
            case R.id.titleRight:
                actionFavorite();
                break;
        }
    }

    /**
     * mProgress is reassigned to the full-size seek bar, with this activity as its listener, so
     * the base class's progress updates drive the bar that is actually visible.
     */
    private void showFullScreen() {
        mViewPager.setVisibility(View.GONE);
        mProgress = (SeekBar)findViewById(R.id.mediacontroller_seekbar);
        mProgress.setOnSeekBarChangeListener(this);
        mVideoLayoutMax.setVisibility(View.VISIBLE);
        mVideoLayoutMin.setVisibility(View.GONE);
        showSystemUi(false);
        // The system UI visibility listener is only installed on Honeycomb and later.
        if (DeviceUtils.hasHoneycomb()) {
            mRoot.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Once the navigation bar is shown again, hide the system UI after a delay.
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_UI, DEFAULT_TIME_OUT);
                    }
                }
            });
        }
        // Forcing landscape happens after all the view swaps.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Mirrors showFullScreen: it rebinds mProgress to the compact seek bar, brings the pager back
     * and returns to portrait.
     */
    private void showMinScreen() {
        mViewPager.setVisibility(View.VISIBLE);
        mProgress = (SeekBar)findViewById(R.id.mediacontroller_seekbar_min);
        mProgress.setOnSeekBarChangeListener(this);
        mVideoLayoutMax.setVisibility(View.GONE);
        mVideoLayoutMin.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
    }

    /**
     * Toggles the course's favorite record. With no stored record for courseid, it creates one
     * from mCourse and reports the outcome in a toast. With an existing record, it asks for
     * confirmation and removes the record only when the user picks yes. It does nothing before the
     * course has loaded.
     */
    private void actionFavorite() {
        if (mProcessing) {
            return;
        }
        if (courseid <= 0) {
            return;
        }
        if (mCourse == null) {
            return;
        }
        mProcessing = true;
        final DbHelper<POFavorite> db = new DbHelper<POFavorite>();
        // Looks the record up by the courseid column; null means the course is not yet a favorite.
        final POFavorite po = db.query(POFavorite.class, "courseid", courseid);
        if (po == null) {
            POFavorite favorite = new POFavorite(mCourse, getResources());
            // A create count above 0 counts as success.
            if (db.create(favorite) > 0) {
                ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT, R.string.favorite_successed);
            } else {
                ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT, R.string.favorite_failded);
            }
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A remove count above 0 counts as success. The removal runs only from the
                    // dialog's yes button; no leaves the record.
                    if (db.remove(po) > 0) {
                        ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT, R.string.favorite_cancel_successed);
                    } else {
                        ToastHelper.showToast(getApplicationContext(), Toast.LENGTH_SHORT, R.string.favorite_cancel_failded);
                    }
                    mProcessing = false;
                }
            };
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.favorite_cancel)
                    .setMessage(R.string.favorite_cancel_dialog)
                    .setPositiveButton(R.string.dialog_yes, listener)
                    .setNegativeButton(R.string.dialog_no, null).show();
        }
        mProcessing = false;
    }

    @Override
    protected void updatePausePlay() {
        super.updatePausePlay();
        if (mShowFullScreen) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPauseButtonMax.setImageResource(R.drawable.mediacontroller_pause_selector);
            } else {
                mPauseButtonMax.setImageResource(R.drawable.mediacontroller_play_selector);
            }
        } else {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPauseButtonMin.setImageResource(R.drawable.course_status_pause_selector);
            } else {
                mPauseButtonMin.setImageResource(R.drawable.course_status_play_selector);
            }
        }
    }
}
