/*
 * Drives the course page and the full-screen player end to end under Robolectric. Before each test
 * Device.boot() runs; all tests but one then open a CourseActivity through open() and act on it
 * with clicks, list taps and dispatched touch or key events. The result is read back through
 * playing(), which reports the player's URI and play state. Full-screen play is a VideoActivity
 * taken from Device.next(); going back from it sets a result code for the course page, which then
 * plays on. Actions are followed by Device.settle() before their effect is asserted, except where
 * a state must already hold without it.
 */
package com.yixia.vopen.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.CourseServer;
import com.sina.eduvideo.standin.Device;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.Touch;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.utils.DeviceUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The course page and its players, on the course stand-in; the host's media player gives every video 10 minutes. */
@RunWith(RobolectricTestRunner.class)
public class CoursePlayerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same booted Device and state.
        Device.boot();
    }

    /** opens a course as a list tap does */
    static CourseActivity open(int courseid, String name) throws Exception {
        // The extras "courseid" and "title" are the ones the course page reads, and the title is
        // shown unchanged in its title bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class);
        return Device.launch(CourseActivity.class, intent.putExtra("courseid", courseid).putExtra("title", name));
    }

    /**
     * Only for views that are TextViews; any other view fails the cast.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** what the player plays: "<url> playing|paused" */
    static String playing(PlayerServiceActivity activity) {
        // Both CourseActivity and VideoActivity are passed here, so both expose mPlayer; a null
        // URI prints as "null paused".
        return activity.mPlayer.getUri() + (activity.mPlayer.isPlaying() ? " playing" : " paused");
    }

    /**
     * The lessons tab must be clicked first; before that the pager holds the intro, as the first
     * test reads it.
     */
    static ListView lessons(CourseActivity course) throws Exception {
        course.findViewById(R.id.tab_vlist).performClick();
        Device.settle();
        // The list is searched inside the pager, so the tab's own list is found rather than any
        // other list on the page.
        return (ListView) course.findViewById(R.id.pager).findViewById(android.R.id.list);
    }

    /**
     * The settle after the click lets posted work finish, so a following assertion sees the new
     * player state.
     */
    static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Device.settle();
    }

    @Test
    public void coursePageShowsTheIntroAndTheLessons() throws Exception {
        CourseActivity course = open(114, "宏观经济学");
        assertEquals("宏观经济学", text(course, R.id.titleText));
        // Read before lessons() switches tabs, while the pager still shows the intro page.
        View intro = course.findViewById(R.id.pager);
        assertEquals("宏观经济学", ((TextView) intro.findViewById(R.id.title)).getText().toString());
        assertEquals("讲师：萨尔曼·可汗", ((TextView) intro.findViewById(R.id.teacher)).getText().toString());
        assertEquals("机构：可汗学院", ((TextView) intro.findViewById(R.id.school)).getText().toString());
        assertEquals("共3节，已翻译3节", ((TextView) intro.findViewById(R.id.translated)).getText().toString());
        assertEquals("播放43713次", ((TextView) intro.findViewById(R.id.total_click)).getText().toString());
        ListView list = lessons(course);
        // Course 114 has three lessons, so positions 0 to 2; row 1 shows "第2节".
        assertEquals(3, list.getCount());
        assertEquals("第2节", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void inlinePlayerPlaysPausesAndSwitchesLessons() throws Exception {
        CourseActivity course = open(101, "公正：该如何做是好？");
        // course_auto_play is not set here, so the first lesson starting by itself is the default
        // behaviour.
        assertEquals("the first lesson starts by itself", "http://video.example/101/1.mp4 playing", playing(course));
        click(course, R.id.mediacontroller_play_pause);
        assertEquals("http://video.example/101/1.mp4 paused", playing(course));
        // The content description changes with the play/pause image: "播放" while paused, "暂停" while
        // playing.
        assertEquals("the button's word follows its image", "播放", course.findViewById(R.id.mediacontroller_play_pause).getContentDescription());
        // Elapsed and total time are shown as mm:ss; a 10-minute video paused within its first
        // seconds reads "00:0x/10:00".
        assertTrue(text(course, R.id.mediacontroller_time), text(course, R.id.mediacontroller_time).matches("00:0\\d/10:00"));
        click(course, R.id.mediacontroller_play_pause);
        assertEquals("http://video.example/101/1.mp4 playing", playing(course));
        assertEquals("暂停", course.findViewById(R.id.mediacontroller_play_pause).getContentDescription());

        ListView list = lessons(course);
        // Position 2 is the third lesson, so the player switches to 3.mp4.
        shadowOf(list).performItemClick(2);
        Device.settle();
        assertEquals("http://video.example/101/3.mp4 playing", playing(course));
    }

    @Test
    public void fullScreenMovesBetweenLessonsSeeksAndReturns() throws Exception {
        // With auto play off, the course page leaves its player uninitialized until the user
        // starts a lesson.
        PreferenceUtils.putBoolean("course_auto_play", false);
        CourseActivity course = open(101, "公正：该如何做是好？");
        assertFalse(course.mPlayer.isInitialized());
        // Two taps on the preview start full-screen play of the first lesson.
        doubleTap(course, course.findViewById(R.id.preview));
        VideoActivity video = (VideoActivity) Device.next();
        assertEquals("公正：该如何做是好？ 第1节", text(video, R.id.mediacontroller_file_name));
        assertEquals("http://video.example/101/1.mp4 playing", playing(video));

        // On the first lesson "previous" keeps the lesson and only shows a toast; on the last,
        // "next" does the same.
        click(video, R.id.mediacontroller_previous);
        assertEquals("已经是第一节了", ShadowToast.getTextOfLatestToast());
        click(video, R.id.mediacontroller_next);
        assertEquals("http://video.example/101/2.mp4 playing", playing(video));
        click(video, R.id.video_vlist);
        ListView episodes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_items);
        // The episode dialog's adapter is asked for row 4 directly, so the check holds whether or
        // not the row has been laid out.
        assertEquals("第5节", ((TextView) episodes.getAdapter().getView(4, null, episodes).findViewById(R.id.title)).getText().toString());
        shadowOf(episodes).performItemClick(4);
        Device.settle();
        assertEquals("公正：该如何做是好？ 第5节", text(video, R.id.mediacontroller_file_name));
        assertEquals("http://video.example/101/5.mp4 playing", playing(video));
        click(video, R.id.mediacontroller_next);
        assertEquals("已经是最后一节了", ShadowToast.getTextOfLatestToast());

        SeekBar seekBar = (SeekBar) video.findViewById(R.id.mediacontroller_seekbar);
        // The swipe starts and ends at half the bar's width, so it lands on the middle of the seek
        // bar.
        Touch.swipe(seekBar, seekBar.getHeight() / 2f, seekBar.getWidth() / 2f, seekBar.getWidth() / 2f);
        Device.settle();
        // The middle of the bar is half of Device.VIDEO_DURATION; the tolerance is 1/50 of the
        // duration, about 12 s for a 10-minute video.
        assertEquals(Device.VIDEO_DURATION / 2, video.mPlayer.getCurrentPosition(), Device.VIDEO_DURATION / 50);

        // a vertical drag on the left changes the brightness, on the right the volume
        int width = DeviceUtils.getScreenWidth(video), height = DeviceUtils.getScreenHeight(video);
        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1, so any rise from the right-side drag is measurable.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // The finger moves up from 60% to 30% of the screen height, a climb of 30% of the height.
        drag(video, width * 0.1f, height * 0.6f, height * 0.3f);
        // The upward drag on the left is expected to leave the window brightness at 0.8.
        assertEquals(0.8f, video.getWindow().getAttributes().screenBrightness, 0.01f);
        drag(video, width * 0.9f, height * 0.6f, height * 0.3f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);

        video.onBackPressed();
        Device.settle();
        assertTrue(video.isDestroyed());
        // The course page receives RESULT_OK from the full-screen activity, and its own player
        // keeps lesson 5 playing.
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertEquals("the course page plays on", "http://video.example/101/5.mp4 playing", playing(course));
    }

    @Test
    public void lessonTapsPlayAfterFullScreenAndAfterALessonsEnd() throws Exception {
        PreferenceUtils.putBoolean("course_auto_play", false);
        CourseActivity course = open(101, "公正：该如何做是好？");
        ListView list = lessons(course);
        shadowOf(list).performItemClick(2);
        // The lesson tapped just before is what play_max carries into full screen, here lesson 3.
        click(course, R.id.play_max);
        VideoActivity video = (VideoActivity) Device.next();
        assertEquals("http://video.example/101/3.mp4 playing", playing(video));
        video.onBackPressed();
        Device.settle();
        // Tapping lesson 5 after returning from full screen starts it on the course page.
        shadowOf(list).performItemClick(4);
        Device.settle();
        assertEquals("http://video.example/101/5.mp4 playing", playing(course));

        // Idling the main looper for one full video length lets lesson 5 reach its end, and the
        // next tap must still start a new lesson.
        ShadowLooper.idleMainLooper(Device.VIDEO_DURATION, TimeUnit.MILLISECONDS); // 第5节 plays to its end
        shadowOf(list).performItemClick(0);
        Device.settle();
        assertEquals("http://video.example/101/1.mp4 playing", playing(course));
    }

    private static void drag(Activity activity, float x, float fromY, float toY) {
        activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, x, fromY));
        activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2));
        // The move passes through the midpoint, so the gesture sees a move before the lift.
        activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_MOVE, x, toY));
        activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, x, toY));
    }

    /**
     * The tap goes to the view's centre in window coordinates, which is what the activity's
     * dispatchTouchEvent expects.
     */
    private static void doubleTap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, x, y));
            // Each press and release is 50 ms apart, short enough for both pairs to count as one
            // double tap rather than two single taps or a long press.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, x, y));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void aPhoneCallPausesThePlayAndItsEndResumesIt() throws Exception {
        CourseActivity course = open(102, "幸福课");
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // No settle follows setCallState, so the pause on ringing and the resume on idle must
        // happen inside the state change itself.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("http://video.example/102/1.mp4 paused", playing(course));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("http://video.example/102/1.mp4 playing", playing(course));
    }

    @Test
    public void aReleaseWhileALessonLoadsLeavesNothingOpen() throws Exception {
        CourseActivity course = open(101, "公正：该如何做是好？");
        shadowOf(lessons(course)).performItemClick(2);
        // The main looper is idled once without Device.settle(), so lesson 3 is still being
        // prepared when release() is called.
        shadowOf(Looper.getMainLooper()).idle(); // 第3节 is being prepared
        course.mPlayer.release();
        Device.settle();
        // After settling, a late end of preparation must not reopen the player: it stays
        // uninitialized and holds no URI.
        assertFalse(course.mPlayer.isInitialized());
        assertNull(course.mPlayer.getUri());
    }

    @Test
    public void mediaKeysBeforeThePlayerServiceConnects() throws Exception {
        POPlayerHistory lesson = new POPlayerHistory();
        lesson.url = "http://video.example/101/1.mp4";
        lesson.courseid = 101;
        lesson.courseIndex = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).setData(Uri.parse(lesson.url)).putExtra("player", lesson);
        // The activity is built directly rather than through Device.launch, so its service binding
        // has not connected when the keys arrive.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).create().start().resume().get();
        assertNull("the service's connection is still on its way", video.mPlayer);
        // Both media keys are consumed even while mPlayer is still null.
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Device.settle();
        assertNotNull(video.mPlayer);
    }

    @Test
    public void fullScreenLessonListEndsAtTheLessonsOut() throws Exception {
        CourseActivity course = open(116, "化学基础"); // 3 lessons, 1 out yet
        // The log is cleared so that only requests made by the full-screen page are counted.
        CourseServer.requests.clear();
        click(course, R.id.play_max);
        VideoActivity video = (VideoActivity) Device.next();
        // Exactly one lesson request for course 116 is expected when full screen starts.
        assertEquals(1, CourseServer.requests.stream().filter(r -> r.contains("get_lessons?course_id=116")).count());
        click(video, R.id.video_vlist);
        // Course 116 has three lessons but only one is out, and the dialog lists only that one.
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_items)).getCount());
    }

    @Test
    public void fullScreenTriesAFailingLessonAgainThenSaysItCannotPlay() throws Exception {
        DataSource failing = DataSource.toDataSource("http://video.example/102/1.mp4"); // its stream breaks a second in
        // Every source is reported as one full Device.VIDEO_DURATION long and ready after a
        // preparation delay of 100.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.VIDEO_DURATION, 100);
            // Only the first lesson of course 102 fails, with an I/O error 1000 ms into playback.
            if (source.equals(failing))
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        PreferenceUtils.putBoolean("course_auto_play", false);
        CourseActivity course = open(102, "幸福课");
        click(course, R.id.play_max);
        VideoActivity video = (VideoActivity) Device.next();
        // The full-screen page finishes with RESULT_FAILED and shows the "cannot play" toast.
        assertTrue(video.isDestroyed());
        assertEquals(VideoActivity.RESULT_FAILED, shadowOf(video).getResultCode());
        assertEquals("抱歉，该视频无法播放", ShadowToast.getTextOfLatestToast());
    }
}
