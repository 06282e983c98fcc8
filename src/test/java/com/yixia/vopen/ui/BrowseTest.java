/*
 * Checks each browsing screen of the sliding menu against CourseServer's course data, and that
 * moving between screens starts no extra request threads. The static helpers are shared with
 * SearchSettingShareTest. home boots, launches and clears the request log. menu clicks an item and
 * settles before the screen is read by tag. page looks pager pages up by the tag CourseActivity
 * builds, and rows, ids, tap and assertOpensCourse read and drive lists. The failure tests put
 * entries in CourseServer.replies to answer one path with an empty or failing reply.
 */
package com.yixia.vopen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.CourseServer;
import com.sina.eduvideo.standin.Device;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.PODiscipline;
import com.yixia.vopen.po.POHot;
import com.yixia.vopen.po.POSchool;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.category.SchoolCourseActivity;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.other.HotActivity;

import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browsing screens of the sliding menu, chosen in HomeActivity, on the course stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * A new HomeActivity comes from setUp before each test.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = home();
    }

    /** the app's main screen, on the stand-in, with the request log cleared */
    static HomeActivity home() throws Exception {
        Device.boot();
        HomeActivity home = Device.launch(HomeActivity.class, new Intent());
        // The log is cleared after the launch, so Home's own startup requests never count in a
        // test's request checks.
        CourseServer.requests.clear();
        return home;
    }

    /** chooses a menu item; the screen it shows */
    static Fragment menu(HomeActivity home, int id) throws InterruptedException {
        // The search starts from the decor view, so an item anywhere in the window is found.
        home.getWindow().getDecorView().findViewById(id).performClick();
        Device.settle();
        // Each menu screen is read back by the tag "fragment", after settling so the replacement
        // has been committed.
        return home.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** page i of a screen's view pager */
    static Fragment page(FragmentManager fm, int i) {
        // The tag must be the one the screen's pager adapter gives page i, or the lookup returns
        // null.
        return fm.findFragmentByTag(CourseActivity.findFragmentTagByPosition(R.id.pager, i));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** one field of every row, in list order */
    @SuppressWarnings("unchecked")
    static <T> String rows(ListView list, Function<T, Object> field) {
        // Joins one field per row with single spaces, so ids 1, 2, 3 give "1 2 3". The cast to T
        // is unchecked, so a wrong item type fails with ClassCastException inside apply.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(i > 0 ? " " : "").append(field.apply((T) list.getAdapter().getItem(i)));
        return s.toString();
    }

    static String ids(ListView courses) {
        return rows(courses, (POCourse c) -> c.id);
    }

    /** taps a row; the activity it starts */
    static Intent tap(ListView list, int position) {
        // Robolectric's item click runs the list's click listener. The started intent is then
        // taken from the application shadow, which gives null if nothing was started.
        shadowOf(list).performItemClick(position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertOpensCourse(ListView courses, int position) {
        // The item is read before the tap so its id and name can be compared with the extras
        // "courseid" and "title" the intent carries.
        POCourse course = (POCourse) courses.getAdapter().getItem(position);
        Intent intent = tap(courses, position);
        assertEquals(CourseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(course.id, intent.getIntExtra("courseid", 0));
        assertEquals(course.name, intent.getStringExtra("title"));
    }

    @Test
    public void schoolOpensItsCoursesNewestAndHottest() throws Exception {
        // The school list shows ids 1, 2, 3 and 57.
        ListView schools = list(menu(home, R.id.menu_school));
        assertEquals("1 2 3 57", rows(schools, (POSchool s) -> s.id)); // no organization, nothing hidden
        // Row 1 is school 2. The intent from the tap is launched for real so the school screen can
        // be inspected.
        SchoolCourseActivity school = Device.launch(SchoolCourseActivity.class, tap(schools, 1));
        assertEquals("耶鲁大学", text(school.getWindow().getDecorView(), R.id.title));
        assertEquals("美国常春藤盟校之一，位于康涅狄格州纽黑文市。", text(school.getWindow().getDecorView(), R.id.summary));
        // The school's picture is fetched through CourseServer, checked here in the request log.
        assertTrue(CourseServer.requests.contains("GET http://img.example/school/2.jpg"));
        // Page 0 and page 1 hold the same six courses, newest first and hottest first.
        assertEquals("106 103 105 112 111 104", ids(list(page(school.getSupportFragmentManager(), 0))));
        ListView hottest = list(page(school.getSupportFragmentManager(), 1));
        assertEquals("106 112 103 111 104 105", ids(hottest));
        assertOpensCourse(hottest, 1);
    }

    @Test
    public void organizationsAreTheSchoolsMarkedSo() throws Exception {
        ListView orgs = list(menu(home, R.id.menu_organization));
        assertEquals("可汗学院 国家地理", rows(orgs, (POSchool s) -> s.name));
        Intent intent = tap(orgs, 1);
        assertEquals(SchoolCourseActivity.class.getName(), intent.getComponent().getClassName());
        // Only schools marked as organizations appear. The tap passes the whole school as the
        // serializable extra "school", whose id is the string "61".
        assertEquals("61", ((POSchool) intent.getSerializableExtra("school")).id);
    }

    @Test
    public void disciplineShowsItsCourses() throws Exception {
        ListView disciplines = list(menu(home, R.id.menu_category_index));
        assertEquals("哲学 历史 科学 经济", rows(disciplines, (PODiscipline d) -> d.name));
        // The adapter builds row 2 directly with no convertView, so its count text can be read
        // without a layout pass.
        assertEquals("共14门课程", text(disciplines.getAdapter().getView(2, null, disciplines), R.id.count));
        // Picking a discipline replaces the content fragment in place instead of starting an
        // activity, so the screen is looked up again by tag after settling.
        shadowOf(disciplines).performItemClick(2);
        Device.settle();
        Fragment branch = home.getSupportFragmentManager().findFragmentByTag("fragment");
        assertEquals("科学", text(branch.getView(), R.id.titleText));
        // Page 0 of the branch's own pager lists all 14 courses, the number row 2 showed.
        ListView newest = list(page(branch.getChildFragmentManager(), 0));
        assertEquals("118 107 110 119 125 113 122 121 108 109 117 116 104 120", ids(newest));
        assertOpensCourse(newest, 0);
    }

    @Test
    public void tedListsEachBranchAndKeepsTheOrderChosen() throws Exception {
        Fragment ted = menu(home, R.id.menu_ted);
        assertEquals("共8门课程", text(ted.getView(), R.id.summary));
        ViewGroup tabs = (ViewGroup) ted.getView().findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        // The names are read in child order, and each is followed by a space, which gives the
        // trailing space in the expected string.
        for (int i = 0; i < tabs.getChildCount(); i++)
            names.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
        assertEquals("全部 科技 娱乐 设计 ", names.toString());
        // Tab 2 selects page 2 of the TED screen's child pager.
        tabs.getChildAt(2).performClick();
        Device.settle();
        ListView fun = list(page(ted.getChildFragmentManager(), 2));
        assertEquals("125 124 123", ids(fun));

        // The title opens a popup of sort orders. Its child 1 is the hottest order, which re-sorts
        // the same three courses.
        ted.getView().findViewById(R.id.titleCenter).performClick();
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.getChildAt(1).performClick(); // 最热
        Device.settle();
        assertEquals("124 125 123", ids(fun));
        assertOpensCourse(fun, 0);
        // The choice is stored under "ted_order_by" as "total_click". A TED screen opened again
        // from the menu titles itself with the hot title, so the order lasts past this screen.
        assertEquals("total_click", PreferenceUtils.getString("ted_order_by", null));
        assertEquals(home.getString(R.string.ted_title_hot), text(menu(home, R.id.menu_ted).getView(), R.id.titleText));
    }

    @Test
    public void topRanksEachTabAndPagesToTheEnd() throws Exception {
        Fragment top = menu(home, R.id.menu_play_top);
        ListView week = list(page(top.getChildFragmentManager(), 0));
        // Rows 0 and 3 are built directly. Row 0 reads rank 1 with the top_list_item_1 background,
        // and row 3's background is a different color.
        View first = week.getAdapter().getView(0, null, week), fourth = week.getAdapter().getView(3, null, week);
        assertEquals("1 设计的力量 1962", text(first, R.id.top) + " " + text(first, R.id.title) + " " + text(first, R.id.count));
        int mark = home.getResources().getColor(R.color.top_list_item_1);
        assertEquals(mark, ((ColorDrawable) first.findViewById(R.id.top).getBackground()).getColor());
        assertTrue(mark != ((ColorDrawable) fourth.findViewById(R.id.top).getBackground()).getColor());
        // The first page holds 20 rows.
        assertEquals(20, week.getAdapter().getCount());
        week.setSelection(19); // scrolled to the end: the next page comes
        // Robolectric does not scroll for real. After the selection settles, the page fragment,
        // which is the list's scroll listener, is called by hand with an idle state at the end of
        // the list, and that call asks for the next page.
        Device.settle();
        ((AbsListView.OnScrollListener) page(top.getChildFragmentManager(), 0)).onScrollStateChanged(week, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Device.settle();
        // 20 + 7 = 27 rows, so the second page adds seven. Row 26 is the last row, and it still
        // opens its course.
        assertEquals(27, week.getAdapter().getCount());
        assertOpensCourse(week, 26);
        // Tabs 2 and 3 select pages 1 and 2, and each has its own ranking, led by 106 and 109.
        top.getView().findViewById(R.id.tab2).performClick();
        Device.settle();
        assertEquals(106, ((POCourse) list(page(top.getChildFragmentManager(), 1)).getAdapter().getItem(0)).id);
        top.getView().findViewById(R.id.tab3).performClick();
        Device.settle();
        assertEquals(109, ((POCourse) list(page(top.getChildFragmentManager(), 2)).getAdapter().getItem(0)).id);

    }

    @Test
    public void hotTopicOpensItsPage() throws Exception {
        ListView hots = list(menu(home, R.id.menu_hot));
        assertEquals("幸福是什么 TED 精选 微积分入门", rows(hots, (POHot h) -> h.title));
        HotActivity hot = Device.launch(HotActivity.class, tap(hots, 0));
        assertEquals("幸福是什么", text(hot.getWindow().getDecorView(), R.id.titleText));
        assertEquals("哈佛幸福课带你重新认识幸福。", text(hot.getWindow().getDecorView(), R.id.content));
        assertTrue(CourseServer.requests.contains("GET http://img.example/hot/1.jpg"));
    }

    @Test
    public void screensChosenOneAfterAnotherStartNoMoreRequestThreads() throws Exception {
        // Counts live dispatcher threads before and after five screen changes. A screen that built
        // its own request queue and left it running would raise the count.
        long running = volleyThreads();
        for (int id : new int[] {R.id.menu_school, R.id.menu_ted, R.id.menu_play_top, R.id.menu_hot, R.id.menu_home})
            menu(home, id);
        assertEquals(running, volleyThreads());
    }

    /** the request queues' dispatcher threads that run */
    private static long volleyThreads() {
        // CacheDispatcher and NetworkDispatcher are Volley's Thread subclasses, so they are
        // matched by type among all live threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher || t instanceof NetworkDispatcher).count();
    }

    @Test
    public void topAtRestTwiceBeforeTheNextPageComesAsksForItOnce() throws Exception {
        Fragment top = menu(home, R.id.menu_play_top);
        ListView week = list(page(top.getChildFragmentManager(), 0));
        // Two idle calls arrive before settling. The second comes while the first page request is
        // still pending and must not ask again, so the count is 27, not 20 + 7 + 7 = 34.
        week.setSelection(19);
        Device.settle();
        for (int i = 0; i < 2; i++)
            ((AbsListView.OnScrollListener) page(top.getChildFragmentManager(), 0)).onScrollStateChanged(week, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Device.settle();
        assertEquals(27, week.getAdapter().getCount());
    }

    @Test
    public void tedCoursesReplyWithoutResultShowsNoData() throws Exception {
        // The reply is a status and then a body: 200 with a JSON object that has no result in it.
        CourseServer.replies.put("/opencourse/get_courses", "200 {}");
        Fragment ted = menu(home, R.id.menu_ted);
        assertEquals(View.VISIBLE, page(ted.getChildFragmentManager(), 0).getView().findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void tedWhoseSchoolFailsToLoadStopsLoading() throws Exception {
        // With the school request failing with 500, the TED screen must hide its loading view and
        // show nodata instead of waiting.
        CourseServer.replies.put("/opencourse/get_school", "500 {}");
        View ted = menu(home, R.id.menu_ted).getView();
        assertEquals(View.GONE, ted.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, ted.findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void tedCoursesThatFailedToLoadLoadInTheOrderChosenNext() throws Exception {
        // Course lists fail once. Clearing replies lets the next request succeed, and choosing an
        // order from the popup reloads page 0 with all 8 courses.
        CourseServer.replies.put("/opencourse/get_courses", "500 {}");
        Fragment ted = menu(home, R.id.menu_ted);
        CourseServer.replies.clear();
        ted.getView().findViewById(R.id.titleCenter).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        Device.settle();
        assertEquals(8, list(page(ted.getChildFragmentManager(), 0)).getAdapter().getCount());
    }
}
