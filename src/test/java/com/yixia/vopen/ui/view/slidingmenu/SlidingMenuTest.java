package com.yixia.vopen.ui.view.slidingmenu;

import static com.yixia.vopen.ui.Touch.layout;
import static com.yixia.vopen.ui.Touch.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.sina.eduvideo.R;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vopen.ui.view.slidingmenu.app.SlidingFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {
    private SlidingMenu menu;
    private View content;
    private View behind;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new SlidingMenu(activity);
        content = new View(activity);
        content.setClickable(true);
        behind = new FrameLayout(activity);
        menu.setContent(content);
        menu.setMenu(behind);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        activity.setContentView(menu);
        layout(menu, 480, 800);
    }

    @Test
    public void showHideAndToggleMoveTheContent() {
        int behindWidth = 480 - (int) menu.getResources().getDimension(R.dimen.slidingmenu_offset);
        assertEquals(0, content.getLeft());
        assertEquals("a closed menu takes no touches", View.INVISIBLE, behind.getVisibility());
        menu.showMenu();
        layout(menu, 480, 800);
        assertTrue(menu.isMenuShowing());
        assertEquals(View.VISIBLE, behind.getVisibility());
        assertEquals(behindWidth, behind.getWidth());
        assertEquals(behindWidth, content.getLeft());

        menu.toggle();
        layout(menu, 480, 800);
        assertFalse(menu.isMenuShowing());
        assertEquals(0, content.getLeft());
        menu.toggle();
        assertTrue(menu.isMenuShowing());
        menu.showContent();
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void fullscreenSwipeOpensAndATapOnTheContentCloses() {
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        swipe(menu, 300, 10, 40, 100);
        assertFalse("less than half way snaps back", menu.isMenuShowing());
        swipe(menu, 300, 10, 40, 400);
        assertTrue(menu.isMenuShowing());

        layout(menu, 480, 800);
        swipe(menu, 300, 450, 451);
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void touchModeNoneKeepsItClosedButAnOpenMenuStillSwipesShut() {
        menu.setTouchModeAbove(2);
        swipe(menu, 300, 10, 40, 400);
        assertFalse(menu.isMenuShowing());

        menu.showMenu();
        layout(menu, 480, 800);
        swipe(menu, 300, 450, 420, 20);
        assertFalse(menu.isMenuShowing());
    }

    /** Sets its views up as HomeActivity does. */
    public static class MenuActivity extends SlidingFragmentActivity {
        View menuTed;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_home);
            setBehindContentView(R.layout.menu_sliding_home);
            menuTed = mHelper.findViewById(R.id.menu_ted);
        }

        boolean menuShowing() {
            return mHelper.isMenuShowing();
        }
    }

    @Test
    public void activityLayoutGoesAboveTheMenuAndTheHelperFindsMenuViewsInOnCreate() {
        // BaseActivity binds the download service (not created here: its onCreate would fix the provider's
        // authority while VDownloaderConfig is out of the build)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class),
                Robolectric.buildService(DownloaderService.class).get().onBind(null));
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertSame(activity.getSlidingMenu(), activity.findViewById(R.id.content).getParent());
        assertNotNull(activity.menuTed);

        activity.toggle();
        assertTrue(activity.menuShowing());
        activity.showContent();
        assertFalse(activity.menuShowing());
    }
}
