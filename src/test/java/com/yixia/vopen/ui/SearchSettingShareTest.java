/*
 * Tests search, the settings screen and a course's share tab, reusing BrowseTest's helpers through
 * static imports. Search requests are picked out of CourseServer.requests as the ones containing
 * get_courses. The update check swaps CourseServer.latestVersion and restores it in a finally
 * block. Shares are read from the calls ShareUtils records in its shared list.
 */
package com.yixia.vopen.ui;

import static com.yixia.vopen.ui.BrowseTest.ids;
import static com.yixia.vopen.ui.BrowseTest.list;
import static com.yixia.vopen.ui.BrowseTest.menu;
import static com.yixia.vopen.ui.BrowseTest.page;
import static com.yixia.vopen.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.CourseServer;
import com.sina.eduvideo.standin.Device;
import com.weibo.sdk.android.demo.ShareUtils;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.other.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search from the search icon, the settings screen, and the share tab of a course, on the course stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingShareTest {
    /**
     * Comes from BrowseTest.home, so the request log starts empty in each test.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = BrowseTest.home();
    }

    private static ListView results(SearchActivity search) {
        // Results live in the fragment placed at listview_layout, found by id, not by tag.
        return list(search.getSupportFragmentManager().findFragmentById(R.id.listview_layout));
    }

    private static List<String> searches() {
        List<String> found = new ArrayList<String>();
        for (String request : CourseServer.requests)
            if (request.contains("get_courses"))
                found.add(request);
        return found;
    }

    @Test
    public void searchListsMatchesAndKeepsTheKeyword() throws Exception {
        // The current screen's titleRight button opens SearchActivity.
        home.getSupportFragmentManager().findFragmentByTag("fragment").getView().findViewById(R.id.titleRight).performClick();
        SearchActivity search = (SearchActivity) Device.next();
        // A search with an empty box makes no request and shows the search_hit toast.
        search.findViewById(R.id.search_btn).performClick(); // empty: refused
        assertEquals(home.getString(R.string.search_hit), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.search_input)).setText(" 心理学 ");
        search.findViewById(R.id.search_btn).performClick();
        Device.settle();
        // One click makes exactly one course search request.
        assertEquals(1, searches().size());
        assertEquals("104 113", ids(results(search)));
        assertEquals("共找到2门课程", text(search.getWindow().getDecorView(), R.id.search_count));

        SearchActivity again = Device.launch(SearchActivity.class, new Intent());
        // A new SearchActivity shows the kept keyword as the first child of the history's first
        // row. Tapping it runs the search again, which makes the second request.
        TextView kept = (TextView) ((ViewGroup) ((ViewGroup) again.findViewById(R.id.history)).getChildAt(0)).getChildAt(0);
        assertEquals("心理学", kept.getText().toString());
        kept.performClick();
        Device.settle();
        assertEquals(2, searches().size());
        assertEquals("104 113", ids(results(again)));
    }

    @Test
    public void searchWithNoMatchSaysNoData() throws Exception {
        SearchActivity search = Device.launch(SearchActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.search_input)).setText("无此课程");
        search.findViewById(R.id.search_btn).performClick();
        Device.settle();
        // The nodata view is a sibling of the result list inside the list's parent.
        assertEquals(View.VISIBLE, ((View) results(search).getParent()).findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void settingsFlipAutoPlayAndCheckForUpdates() throws Exception {
        View setting = menu(home, R.id.menu_setting).getView();
        TextView auto = (TextView) setting.findViewById(R.id.setting_auto);
        // One click turns course_auto_play off (read with true as the default) and sets the
        // right-hand drawable to setting_disable.
        auto.performClick();
        assertFalse(PreferenceUtils.getBoolean("course_auto_play", true));
        assertEquals(R.drawable.setting_disable, shadowOf(auto.getCompoundDrawables()[2]).getCreatedFromResId());
        String installed = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        assertEquals(installed, text(setting, R.id.setting_version_value));

        String latest = CourseServer.latestVersion;
        // With the latest version equal to the installed one, the check only shows the update_no
        // toast. The finally block restores latest even if the click throws.
        CourseServer.latestVersion = installed;
        try {
            setting.findViewById(R.id.setting_version).performClick();
            Device.settle();
        } finally {
            CourseServer.latestVersion = latest;
        }
        assertEquals(home.getString(R.string.update_no), ShadowToast.getTextOfLatestToast());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // Home's own check at start
        // This check uses the restored latest version, which differs from the installed one. It
        // opens a new dialog, distinct from the one Home opened at start, whose message fills
        // update_hint with the release notes.
        setting.findViewById(R.id.setting_version).performClick();
        Device.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertEquals(home.getString(R.string.update_hint, "修复了若干问题，提升了播放的稳定性。"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void shareRowsHandOnTheCourse() throws Exception {
        ShareUtils.shared.clear();
        CourseActivity course = Device.launch(CourseActivity.class,
                new Intent().putExtra("courseid", 113).putExtra("title", "积极心理学"));
        // The share tab is page 3 of the course's pager.
        course.findViewById(R.id.tab_share).performClick();
        Device.settle();
        ListView rows = list(page(course.getSupportFragmentManager(), 3));
        // Tapping rows 0, 1 and 2 once each records three shares, in row order.
        for (int i = 0; i < 3; i++) {
            shadowOf(rows).performItemClick(i);
            Device.settle();
        }
        // Every row shares the same text: a tag, the course summary in 『』, the school and course
        // name, the account credit and the lesson's play link.
        String text = "#公开课推荐# 『《积极心理学》是一门深受欢迎的公开课。』《哈佛大学: 积极心理学》(分享自 @示例账号)http://open.example/play/113/1.html";
        assertEquals(3, ShareUtils.shared.size());
        String[] expected = {"weibo null null", "weixin 【积极心理学】 http://dp.example/dpool/video/pad/play.php?url=http://open.example/play/113/1.html",
                "friends 【积极心理学】 http://open.example/play/113/1.html"};
        // Fields 0, 1 and 3 are joined with spaces. For row 0 fields 1 and 3 are null and print as
        // "null". Row 1 wraps the play link inside another link, while row 2 uses it as it is.
        for (int i = 0; i < 3; i++) {
            Object[] shared = ShareUtils.shared.get(i);
            assertEquals(expected[i], shared[0] + " " + shared[1] + " " + shared[3]);
            assertEquals(text, shared[2]);
            assertNotNull(shared[4]);
        }
    }

    @Test
    public void shareOfACourseWithALongNameKeepsItsFooter() throws Exception {
        // For course 127, with its long name, the summary inside 『』 becomes "......" while the
        // school, full name, credit and link stay whole.
        ShareUtils.shared.clear();
        CourseActivity course = Device.launch(CourseActivity.class, new Intent().putExtra("courseid", 127).putExtra("title", "城市的设计"));
        course.findViewById(R.id.tab_share).performClick();
        Device.settle();
        shadowOf(list(page(course.getSupportFragmentManager(), 3))).performItemClick(0);
        Device.settle();
        assertEquals("#公开课推荐# 『......』《TED: 城市的设计：Why cities should be designed for the people who walk, cycle and live in them》"
                + "(分享自 @示例账号)http://open.example/play/127/1.html", ShareUtils.shared.get(0)[2]);
    }
}
