package com.yixia.vopen.ui.view;

import static com.yixia.vopen.ui.Touch.event;
import static com.yixia.vopen.ui.Touch.layout;
import static com.yixia.vopen.ui.Touch.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sina.eduvideo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Three plain pages. */
    private PagerAdapter pages() {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
    }

    @Test
    public void indicatorFillsTheCurrentPageAndForwardsChanges() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(pages());
        CirclePageIndicator indicator = new CirclePageIndicator(activity, null);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                calls.add("selected " + position);
            }
        });
        indicator.setViewPager(pager);
        pager.setCurrentItem(2);
        assertEquals("[selected 2]", calls.toString());

        layout(indicator, 200, 20);
        Canvas canvas = new Canvas();
        indicator.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 2, drawn.getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL);
        }
    }

    @Test
    public void badgeSitsAtTheRightOfItsTargetCentredVertically() {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.addView(new View(activity), new LinearLayout.LayoutParams(-1, 30));
        Button target = new Button(activity);
        group.addView(target, new LinearLayout.LayoutParams(-1, 80));

        BadgeView badge = new BadgeView(activity, target);
        badge.setBadgePosition(6);
        badge.setText("3");
        ViewGroup container = (ViewGroup) badge.getParent();
        assertSame(container, target.getParent());
        assertSame(container, group.getChildAt(1));
        assertEquals(View.GONE, badge.getVisibility());

        badge.show();
        layout(group, 320, 200);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(320 - 10, badge.getRight());
        assertEquals(target.getTop() + target.getBottom(), badge.getTop() + badge.getBottom(), 1);
        badge.hide();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void pullFarEnoughRefreshesUntilComplete() {
        PullToRefreshListView list = new PullToRefreshListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"}));
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }
        });
        layout(list, 320, 480);
        assertEquals(1, list.getHeaderViewsCount());
        View header = list.findViewById(R.id.head_progressBar);

        pull(list, 10);
        assertTrue("a short pull does not refresh", calls.isEmpty());
        pull(list, 400);
        assertEquals("[refresh]", calls.toString());
        assertEquals(View.VISIBLE, header.getVisibility());

        list.onRefreshComplete();
        assertEquals(View.GONE, header.getVisibility());
        assertTrue(((View) header.getParent()).getPaddingTop() < 0);
    }

    private static void pull(View list, float distance) {
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 10));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 10 + distance));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 10 + distance));
    }

    @Test
    public void pagerTellsATapFromADrag() {
        MyViewPager pager = new MyViewPager(activity, null);
        pager.setAdapter(pages());
        pager.setOnSingleTouchListener(new MyViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
                calls.add("tap");
            }
        });
        activity.setContentView(pager);
        layout(pager, 320, 200);
        swipe(pager, 100, 150, 151);
        assertEquals("[tap]", calls.toString());
        swipe(pager, 100, 150, 100, 40);
        assertEquals("[tap]", calls.toString());
    }
}
