/*
 * Checks that favourites and play history kept by the app survive leaving the course page. Each
 * test drives a course page, goes back, and opens the matching home menu screen through menu(). It
 * then checks the first row, reopens the course from it, and finally deletes that row through
 * deleteFirstRow(). star() toggles the favourite and checks both the title-bar icon and the toast.
 * The favourite test also checks, from CourseServer.requests, which flag each toggle posted.
 */
package com.yixia.vopen.ui.player;

import static com.yixia.vopen.ui.player.CoursePlayerTest.click;
import static com.yixia.vopen.ui.player.CoursePlayerTest.open;
import static com.yixia.vopen.ui.player.CoursePlayerTest.playing;
import static com.yixia.vopen.ui.player.CoursePlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.CourseServer;
import com.sina.eduvideo.standin.Device;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.Touch;
import com.yixia.vopen.ui.course.CourseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My favourites and play history, kept in the database, and the course page they reopen. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {
    /**
     * The title passed to open() for course 101; history rows show it followed by the lesson.
     */
    private static final String NAME = "公正：该如何做是好？";

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /** the home screen with one of its menu screens */
    private static HomeActivity menu(int item) throws Exception {
        // A fresh HomeActivity is launched each time, then the menu item is clicked to show that
        // screen inside R.id.content.
        HomeActivity home = Device.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        click(home, item);
        return home;
    }

    private static ListView list(HomeActivity home) {
        // Searching inside R.id.content finds the list of the menu screen now shown.
        return (ListView) home.findViewById(R.id.content).findViewById(android.R.id.list);
    }

    private static String row(HomeActivity home, int position, int id) {
        // getChildAt counts laid-out rows, so the position must be a row already on screen.
        return ((TextView) list(home).getChildAt(position).findViewById(id)).getText().toString();
    }

    /** edit mode, check the first row, delete it after the confirm dialog */
    private static void deleteFirstRow(HomeActivity home) throws Exception {
        // The titleRight button of the shown screen switches it to edit mode, where tapping a row
        // checks it instead of opening it.
        home.findViewById(R.id.content).findViewById(R.id.titleRight).performClick();
        shadowOf(list(home)).performItemClick(0);
        home.findViewById(R.id.content).findViewById(R.id.select_delete).performClick();
        // The delete needs the confirm dialog's positive button, and the list must then be empty,
        // so each test leaves exactly one row behind.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(0, list(home).getCount());
    }

    /**
     * The icon is checked by the resource it was created from, and the toast by the text of its
     * own view.
     */
    private static void star(CourseActivity course, int icon, String toast) throws Exception {
        click(course, R.id.titleRight);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog may still return an older dismissed dialog, so only a dialog still
        // showing is confirmed.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.settle();
        }
        assertEquals(icon, shadowOf(((ImageView) course.findViewById(R.id.titleRight)).getDrawable()).getCreatedFromResId());
        assertEquals(toast, ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void historyKeepsTheLessonAndPositionAndReopensThere() throws Exception {
        CourseActivity course = open(101, NAME);
        shadowOf(CoursePlayerTest.lessons(course)).performItemClick(2);
        Device.settle();
        SeekBar seekBar = (SeekBar) course.findViewById(R.id.mediacontroller_seekbar);
        // The swipe lands on the middle of the bar, so the saved position is about half of the
        // 10-minute lesson, near 05:00.
        Touch.swipe(seekBar, seekBar.getHeight() / 2f, seekBar.getWidth() / 2f, seekBar.getWidth() / 2f);
        Device.settle();
        course.onBackPressed();
        Device.settle();

        HomeActivity home = menu(R.id.menu_my_history);
        assertEquals(NAME + " 第3节", row(home, 0, R.id.title));
        // The row shows "观看至 " and the saved position as mm:ss; half of 10 minutes gives 05:0x.
        assertTrue(row(home, 0, R.id.time), row(home, 0, R.id.time).matches("观看至 05:0\\d"));
        shadowOf(list(home)).performItemClick(0);
        CourseActivity again = (CourseActivity) Device.next();
        assertEquals("http://video.example/101/3.mp4 playing", playing(again));
        // The reopened page resumes lesson 3 from the saved position, not from the start.
        assertTrue(again.mPlayer.getCurrentPosition() >= Device.VIDEO_DURATION / 2);
        CoursePlayerTest.lessons(again);
        click(again, R.id.play_max);
        VideoActivity video = (VideoActivity) Device.next();
        // Opening the lessons tab before going full screen must not reset the chosen lesson back
        // to the first one.
        assertEquals("the lessons tab keeps the lesson", NAME + " 第3节", text(video, R.id.mediacontroller_file_name));
        video.onBackPressed();
        Device.settle();
        again.onBackPressed();
        Device.settle();

        deleteFirstRow(home);
    }

    @Test
    public void favouriteFromTheCoursePageListedOpenedAndDeleted() throws Exception {
        CourseServer.requests.clear();
        CourseActivity course = open(101, NAME);
        // Three toggles: favourite, unfavourite, favourite again. Each one changes the icon and
        // shows its own toast.
        star(course, R.drawable.ic_tb_favorited, "收藏成功");
        star(course, R.drawable.ic_tb_favorite, "已取消收藏");
        star(course, R.drawable.ic_tb_favorited, "收藏成功");
        // The regex keeps only the flag part of each posted request, so three toggles are expected
        // to post 1, 0 and 1 in that order.
        assertEquals("[flag=1, flag=0, flag=1]", CourseServer.requests.stream().filter(r -> r.startsWith("POST http://client.example/api/open_course/attent"))
                .map(r -> r.replaceAll(".*(flag=\\d).*", "$1")).toList().toString());
        course.onBackPressed();
        Device.settle();

        HomeActivity home = menu(R.id.menu_my_favorite);
        assertEquals(NAME, row(home, 0, R.id.title));
        // The favourite row shows how many lessons the course has so far, 5 for course 101.
        assertEquals("更新至5节", row(home, 0, R.id.subtitle));
        shadowOf(list(home)).performItemClick(0);
        CourseActivity again = (CourseActivity) Device.next();
        assertEquals(NAME, text(again, R.id.titleText));
        // A favourite reopens the course at its first lesson.
        assertEquals("http://video.example/101/1.mp4 playing", playing(again));
        again.onBackPressed();
        Device.settle();

        deleteFirstRow(home);
        // Once the last favourite is deleted, the nodata view is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.content).findViewById(R.id.nodata).getVisibility());
    }
}
