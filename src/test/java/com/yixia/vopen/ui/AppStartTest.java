/*
 * Exercises the launch path under Robolectric. The splash screen leads to the guide on a first
 * launch and straight to HomeActivity afterwards. Home shows slides or, with no network, a no-data
 * view. Menu items swap the content fragment tagged "fragment", the TED item carries a badge
 * counted against a stored preference, and a launch posts a device registration to CourseServer.
 * Device.boot runs before each test, Device.next is read as the activity just started, and
 * Device.settle runs before any assertion that depends on queued work.
 */
package com.yixia.vopen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sina.eduvideo.R;
import com.sina.eduvideo.standin.CourseServer;
import com.sina.eduvideo.standin.Device;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.category.FragmentDiscipline;
import com.yixia.vopen.ui.category.FragmentOrganization;
import com.yixia.vopen.ui.category.FragmentSchool;
import com.yixia.vopen.ui.category.FragmentTed;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.me.FragmentDownload;
import com.yixia.vopen.ui.me.FragmentFavorite;
import com.yixia.vopen.ui.me.FragmentHistory;
import com.yixia.vopen.ui.other.FragmentHome;
import com.yixia.vopen.ui.other.FragmentHot;
import com.yixia.vopen.ui.other.FragmentSetting;
import com.yixia.vopen.ui.other.FragmentTop;
import com.yixia.vopen.ui.view.BadgeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher, the guide, Home's slides, the sliding menu, the TED badge and the device registration. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
    }

    /**
     * Each call launches a new HomeActivity with a bare intent, so a test can relaunch after
     * changing conditions.
     */
    private static HomeActivity home() throws InterruptedException {
        return Device.launch(HomeActivity.class, new Intent());
    }

    /**
     * With x values 100 and 100, the swipe sends DOWN, one MOVE on the same spot and UP, all at
     * (100, 100): a tap with no drag.
     */
    private static void tap(View view) {
        Touch.swipe(view, 100, 100, 100);
    }

    @Test
    public void firstLaunchShowsTheGuideThenHome() throws Exception {
        Device.launch(SplashActivity.class, new Intent());
        GuidelineActivity guide = (GuidelineActivity) Device.next();
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        guide.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_DOWN, 100, 100));
        guide.dispatchTouchEvent(Touch.event(MotionEvent.ACTION_UP, 100, 100));
        Device.settle();
        assertTrue(guide.isFinishing());
        assertSame(HomeActivity.class, Device.next().getClass());

        // The second launch skips the guide, so it shows only until it has been passed once.
        Device.launch(SplashActivity.class, new Intent());
        assertSame(HomeActivity.class, Device.next().getClass());
    }

    @Test
    public void homeShowsTheSlidesAndATapOpensTheirCourse() throws Exception {
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // The adapter has seven slides, and the indicator is visible beside them.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.indicator).getVisibility());
        // Tapping slide 1 starts CourseActivity with courseid 107, the course that slide points to
        // in CourseServer's data.
        pager.setCurrentItem(1, false);
        tap(pager);
        Intent course = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(107, course.getIntExtra("courseid", 0));

        // With no active network, a freshly launched Home shows its nodata view and leaves the
        // pager without an adapter.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.nodata).getVisibility());
        assertNull(((ViewPager) home.findViewById(R.id.view_pager)).getAdapter());
    }

    @Test
    public void eachMenuItemOpensItsScreenAndBackOpensTheMenuThenLeaves() throws Exception {
        HomeActivity home = home();
        int[] items = {R.id.menu_home, R.id.menu_school, R.id.menu_ted, R.id.menu_organization, R.id.menu_category_index,
                R.id.menu_my_favorite, R.id.menu_my_download, R.id.menu_my_history, R.id.menu_play_top, R.id.menu_hot,
                R.id.menu_setting};
        Class<?>[] screens = {FragmentHome.class, FragmentSchool.class, FragmentTed.class, FragmentOrganization.class,
                FragmentDiscipline.class, FragmentFavorite.class, FragmentDownload.class, FragmentHistory.class,
                FragmentTop.class, FragmentHot.class, FragmentSetting.class};
        // items and screens pair by index. Each click must put that screen under the tag
        // "fragment" and leave the menu closed.
        for (int i = 0; i < items.length; i++) {
            home.showMenu();
            home.findViewById(items[i]).performClick();
            Device.settle();
            assertSame(screens[i], home.getSupportFragmentManager().findFragmentByTag("fragment").getClass());
            assertFalse(home.getSlidingMenu().isMenuShowing());
        }
        // Top's later tab stops the swipe; the next screen from the menu lets it open the menu again
        home.findViewById(R.id.menu_play_top).performClick();
        Device.settle();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The jump to page 2 of Top comes before Setting is chosen, so the swipe below tests that
        // leaving Top no longer blocks the menu swipe.
        home.findViewById(R.id.menu_setting).performClick();
        Device.settle();
        // The sliding menu is measured and laid out at 480x800 so the swipe has real bounds to act
        // in.
        Touch.layout(home.getSlidingMenu(), 480, 800);
        // At height 400 the drag runs rightwards from x 20 through 150 and 300 to 450.
        Touch.swipe(home.getSlidingMenu(), 400, 20, 150, 300, 450);
        assertTrue(home.getSlidingMenu().isMenuShowing());

        // With the content showing, the first back opens the menu instead of leaving. Only the
        // second back finishes Home.
        home.showContent();
        home.onBackPressed();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void tedBadgeCountsTheCoursesNewSinceTheStoredCount() throws Exception {
        // The stored count is 5 and CourseServer reports 8 TED courses, so the badge reads 8 − 5 =
        // 3. Afterwards the stored count is raised to 8.
        PreferenceUtils.putInt(PreferenceKeys.MENU_NEWS_TED, 5);
        HomeActivity home = home();
        // The badge is not the menu item itself but a sibling inside the item's parent, so it is
        // found by type among that parent's children.
        ViewGroup wrapper = (ViewGroup) home.findViewById(R.id.menu_ted).getParent();
        BadgeView badge = null;
        for (int i = 0; i < wrapper.getChildCount(); i++)
            if (wrapper.getChildAt(i) instanceof BadgeView)
                badge = (BadgeView) wrapper.getChildAt(i);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        assertEquals(8, PreferenceUtils.getInt(PreferenceKeys.MENU_NEWS_TED, 0));
    }

    @Test
    public void homeRegistersTheDevice() throws Exception {
        // The log is cleared so that only requests made by this launch are scanned.
        CourseServer.requests.clear();
        home();
        String post = null;
        // If more than one request matches, the last one is kept. If none matches, post stays null
        // and the contains checks below throw.
        for (String request : CourseServer.requests)
            if (request.startsWith("POST http://push-api.example/api/sports_push/user_switcher "))
                post = request;
        // Each field only has to appear somewhere in the request line. gdid and token are checked
        // as keys alone, whatever follows them. The request is the failure message, so a miss
        // prints it.
        for (String field : new String[]{"appid=YOUR_APP_ID", "type=1", "version=2.0.1.4", "gdid=", "token="})
            assertTrue(post, post.contains(field));
    }
}
