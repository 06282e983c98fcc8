/*
 * Drives downloads from start to finish. The course page's download tab hands lessons to
 * DownloaderService. DownloaderProvider keeps each download's status and file path by url, and the
 * downloads screen lists downloading and downloaded lessons from it. Statuses are read as 0 for
 * finished and 2 for paused or waiting. Device.setWifi switches the network the downloader checks
 * before it starts, and Device.settle lets running downloads finish before assertions.
 */
package com.yixia.vopen.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.Device;
import com.yixia.vdownloader.DownloaderServiceTest.HookedProvider;
import com.yixia.vdownloader.VDownloaderConfigHelper;
import com.yixia.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.player.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's download screens: the course page's download tab, 我的下载 and the download notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /** opens course id and its download tab */
    private ListView courseTab(int id) throws Exception {
        // Each call launches a new CourseActivity and opens its download tab, page 2 of the course
        // pager.
        CourseActivity course = Device.launch(CourseActivity.class, new Intent(app, CourseActivity.class).putExtra("courseid", id));
        course.findViewById(R.id.tab_download).performClick();
        Device.settle();
        return (ListView) page(course, CourseActivity.findFragmentTagByPosition(R.id.pager, 2)).getView().findViewById(android.R.id.list);
    }

    private static Fragment page(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void tap(ListView list, int position) {
        // getChildAt indexes only the rows laid out on screen, so position must be visible.
        // Otherwise the view passed is null.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    private static SeekBar progress(View row) {
        return (SeekBar) row.findViewById(R.id.progress);
    }

    /**
     * Builds the url of one lesson of a course, the key that row looks up in the provider.
     */
    private static String video(int course, int lesson) {
        return "http://video.example/" + course + "/" + lesson + ".mp4";
    }

    /** the download's status and file, as the provider keeps them */
    private Object[] row(String url) {
        Cursor c = app.getContentResolver().query(DownloaderProvider.CONTENT_URI, new String[] { "status", "_data" }, "url=?", new String[] { url }, null);
        // Gives null when the provider has no row for the url. The cursor is closed either way.
        Object[] row = c.moveToFirst() ? new Object[] { c.getInt(0), c.getString(1) } : null;
        c.close();
        return row;
    }

    /** 我的下载 from the menu; returns the screen's view */
    private View downloads(HomeActivity home) throws Exception {
        home.findViewById(R.id.menu_my_download).performClick();
        Device.settle();
        return page(home, "fragment").getView();
    }

    /** page 0 (downloading) or 1 (downloaded) of 我的下载, its first group opened by a tap */
    private static ExpandableListView tab(HomeActivity home, int position) throws Exception {
        // This pager's pages carry the FragmentPagerAdapter tag "android:switcher:" + pager id +
        // ":" + position. Clicking child 0, the first group header, expands that group.
        Fragment f = page(home, "fragment").getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.expandable_list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Device.settle();
        return list;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void courseTabDownloadsOnWifiOnlyAndPausesOnTap() throws Exception {
        ListView list = courseTab(101);
        assertEquals("第1节", text(list.getChildAt(0), R.id.title));
        assertEquals("not downloaded: no progress", View.GONE, progress(list.getChildAt(0)).getVisibility());

        // Off Wi-Fi, a tap queues lesson 1 as paused (status 2) and writes no file yet.
        Device.setWifi(false);
        tap(list, 0);
        Device.settle();
        assertEquals("off Wi-Fi it waits, paused", 2, row(video(101, 1))[0]);
        assertFalse(new File((String) row(video(101, 1))[1]).exists());

        // Back on Wi-Fi, lesson 1 is resumed, lesson 2 started and then paused by its second tap.
        // After settling, lesson 1 is status 0 at 100% with a file over 100 000 bytes, a toast
        // names the course and lesson, and lesson 2 stays at 2.
        Device.setWifi(true);
        tap(list, 0);
        tap(list, 1);
        tap(list, 1); // a tap on a running one pauses it
        Device.settle();
        assertEquals(0, row(video(101, 1))[0]);
        assertEquals(100, progress(list.getChildAt(0)).getProgress());
        assertTrue(new File((String) row(video(101, 1))[1]).length() > 100_000);
        assertEquals("公正：该如何做是好？ 第1节", text(ShadowToast.getLatestToast().getView(), R.id.title));
        assertEquals(2, row(video(101, 2))[0]);

        list = courseTab(101); // opened again, the rows show what the provider keeps
        assertEquals(100, progress(list.getChildAt(0)).getProgress());
        // Lesson 2 was only partly downloaded, yet its progress bar is still shown.
        assertEquals(View.VISIBLE, progress(list.getChildAt(1)).getVisibility());
    }

    @Test
    public void downloadsScreenPausesResumesAndPlaysFromDisk() throws Exception {
        ListView course = courseTab(102);
        // Lesson 1 finishes, while lesson 2 is queued off Wi-Fi and stays paused. That gives the
        // one downloading and one downloaded lesson the tabs count.
        tap(course, 0);
        Device.settle();
        Device.setWifi(false);
        tap(course, 1);
        Device.setWifi(true);

        HomeActivity home = Device.launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        View screen = downloads(home);
        assertEquals("正在下载(1)", text(screen, R.id.tab_downloading));
        assertEquals("已下载(1)", text(screen, R.id.tab_downloaded));
        ExpandableListView ing = tab(home, 0);
        // Inside the expanded group, child 0 is the header with the course name and child 1 is
        // lesson 2's row.
        assertEquals("幸福课", ((TextView) ing.getChildAt(0)).getText().toString());
        View child = ing.getChildAt(1);
        assertEquals("第2节", text(child, R.id.title));
        assertEquals(View.VISIBLE, progress(child).getVisibility());
        // A paused row shows the start icon on the right of its title.
        assertEquals(R.drawable.ic_download_start, shadowOf(((TextView) child.findViewById(R.id.title)).getCompoundDrawables()[2]).getCreatedFromResId());

        // Two taps before settling resume and then pause, which leaves status 2. A third tap and a
        // settle run the lesson to status 0, and the downloading count drops to 0.
        ing.performItemClick(child, 1, 0); // resume
        ing.performItemClick(child, 1, 0); // pause
        Device.settle();
        assertEquals(2, row(video(102, 2))[0]);
        ing.performItemClick(child, 1, 0); // resume to the end
        Device.settle();
        assertEquals(0, row(video(102, 2))[0]);
        assertEquals("正在下载(0)", text(screen, R.id.tab_downloading));

        screen.findViewById(R.id.tab_downloaded).performClick();
        ExpandableListView ed = tab(home, 1);
        // Child 1 of the downloaded group is lesson 1. The player gets the file path the provider
        // keeps, a title joining course and lesson names, and no video list.
        ed.performItemClick(ed.getChildAt(1), 1, 0);
        VideoActivity player = (VideoActivity) Device.next();
        assertEquals(row(video(102, 1))[1], player.getIntent().getData().getPath());
        assertEquals("幸福课 第1节", text(player.getWindow().getDecorView(), R.id.mediacontroller_file_name));
        assertEquals(View.GONE, player.findViewById(R.id.video_vlist).getVisibility());
    }

    @Test
    public void editModeDeletesSelectedThenAll() throws Exception {
        ListView course = courseTab(103);
        for (int i = 0; i < 3; i++)
            tap(course, i);
        Device.settle();
        // Lesson 1's file path is kept so the check can confirm that deleting also removes the
        // file.
        String first = (String) row(video(103, 1))[1];

        HomeActivity home = Device.launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        View screen = downloads(home);
        screen.findViewById(R.id.tab_downloaded).performClick();
        ExpandableListView ed = tab(home, 1);
        assertEquals("已下载(3)", text(screen, R.id.tab_downloaded));
        // titleRight enters edit mode: the bottom bar appears, and delete stays disabled until a
        // row is selected.
        screen.findViewById(R.id.titleRight).performClick();
        Device.settle();
        View page = (View) ed.getParent().getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_edit).getVisibility());
        assertFalse(page.findViewById(R.id.select_delete).isEnabled());

        ed.performItemClick(ed.getChildAt(1), 1, 0);
        assertTrue(page.findViewById(R.id.select_delete).isEnabled());
        // Delete asks for confirmation first, and only the dialog's positive button removes the
        // row and its file.
        page.findViewById(R.id.select_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("已下载(2)", text(screen, R.id.tab_downloaded));
        assertFalse(new File(first).exists());

        // Select all and then delete remove the remaining two. The empty tab shows nodata, and
        // edit mode ends with the bottom bar hidden.
        page.findViewById(R.id.select_all).performClick();
        page.findViewById(R.id.select_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("已下载(0)", text(screen, R.id.tab_downloaded));
        assertEquals("没有已下载的视频", text(page, R.id.nodata));
        assertEquals(View.VISIBLE, page.findViewById(R.id.nodata).getVisibility());
        assertEquals("all deleted: edit mode ends", View.GONE, page.findViewById(R.id.bottom_edit).getVisibility());
    }

    @Test
    public void notificationOpensTheDownloadsScreen() throws Exception {
        ListView course = courseTab(104);
        tap(course, 0);
        // The service is reached through CourseActivity.getDownloader. While lesson 1 runs, its
        // foreground notification counts one video. After settling, the foreground state has
        // stopped.
        DownloaderService service = ((CourseActivity) course.getContext()).getDownloader();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("a running download shows the notification", n);
        assertEquals("有 1 个视频正在下载", shadowOf(n).getContentText());
        Device.settle();
        assertTrue("done: the notification goes", shadowOf(service).isForegroundStopped());

        // The notification's content intent opens Home on FragmentDownload, which shows the one
        // finished lesson.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        HomeActivity home = Device.launch(HomeActivity.class, tapped);
        assertTrue(page(home, "fragment") instanceof FragmentDownload);
        assertEquals("已下载(1)", text(page(home, "fragment").getView(), R.id.tab_downloaded));
    }

    @Test
    public void pausingTheLastDownloadTakesTheNotificationAway() throws Exception {
        ListView course = courseTab(105);
        CountDownLatch running = new CountDownLatch(1);
        // HookedProvider is created under VDownloaderConfigHelper.AUTHORITY, and its atPercent
        // hook runs partway through the download.
        Robolectric.buildContentProvider(HookedProvider.class).create(VDownloaderConfigHelper.AUTHORITY);
        HookedProvider.atPercent = () -> { // mid-file, the download waits here until the pause interrupts it
            running.countDown();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // Setting the interrupt flag again after the sleep is interrupted lets the
                // download thread see the pause.
                Thread.currentThread().interrupt();
            }
        };
        tap(course, 0);
        // The test waits up to 30 s for the download to reach the hook, then the second tap pauses
        // it. The row is status 2, and the foreground notification is stopped even though nothing
        // finished.
        assertTrue(running.await(30, TimeUnit.SECONDS));
        tap(course, 0);
        Device.settle();
        assertEquals(2, row(video(105, 1))[0]);
        assertTrue(shadowOf(((CourseActivity) course.getContext()).getDownloader()).isForegroundStopped());
    }

    @Test
    public void freeSpaceLineShowsTheStorage() throws Exception {
        // 2560 total blocks × 4 KB is 10 MB and 1280 available blocks × 4 KB is 5 MB, which the
        // free-space line shows as 10.0M and 5.0M.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 1280, 1280); // 4 KB blocks
        View screen = downloads(Device.launch(HomeActivity.class, new Intent(app, HomeActivity.class)));
        assertEquals("总空间10.0M/可用空间5.0M", text(screen, R.id.file_available));
    }
}
