/*
 * Shows a swipeable slideshow of home slides loaded from a JSON endpoint, with a dot indicator,
 * and opens a course page when a slide is tapped. onViewCreated binds the views and calls
 * loadData, whose listener fills mObjects. When the base class later calls onComplate, the pager
 * adapter is built over that same list and the indicator is attached. mObjects is the state shared
 * by the adapter, onSingleTouch and the slide factory. Page changes switch the sliding menu's
 * touch mode, and the title's right button opens search.
 */
package com.yixia.vopen.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.sina.eduvideo.R;
import com.yixia.vopen.po.POHome;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.base.volley.FragmentVolley;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.view.CirclePageIndicator;
import com.yixia.vopen.ui.view.MyViewPager;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;
import com.yixia.vopen.utils.ConvertToUtils;
import com.yixia.vopen.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHome extends FragmentVolley implements ViewPager.OnPageChangeListener, View.OnClickListener, MyViewPager.OnSingleTouchListener {
    private MyViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    private View mLoading;

    /**
     * Slide data in pager order; the adapter, tap handler and slide factory all index into it by
     * page position, and it starts empty.
     */
    private ArrayList<POHome> mObjects = new ArrayList<POHome>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mViewPager = (MyViewPager) v.findViewById(R.id.view_pager);
        mCircleIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        mLoading = v.findViewById(R.id.loading);

        bindMenuToggle(v);
        v.findViewById(R.id.titleRight).setOnClickListener(this);

        // The page-change listener is registered on the indicator, which is bound to the pager
        // only in onComplate.
        mCircleIndicator.setOnPageChangeListener(this);
        mViewPager.setOnSingleTouchListener(this);

        loadData();
    }

    private void loadData() {
        // With no network the empty-state view is shown and no request is made, so mObjects stays
        // empty.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            mNoData.setVisibility(View.VISIBLE);
        } else {
            mLoading.setVisibility(View.VISIBLE);
            requestJson("http://courses.example/open_course/slide?app_key=YOUR_APP_KEY&format=json&v=1&num=7", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Clearing first makes a repeated load replace the slides instead of appending
                    // to them; a null response or one without a "data" array leaves the list
                    // empty, which gives the pager zero pages.
                    mObjects.clear();
                    if (response != null) {
                        JSONArray arr = response.optJSONArray("data");
                        if (arr != null) {
                            final int size = arr.length();
                            for (int i = 0; i < size; i++) {
                                mObjects.add(new POHome(arr.optJSONObject(i)));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onComplate() {
        super.onComplate();
        if (mObjects != null) {
            mObjects.size();
        }
        mViewPager.setVisibility(View.VISIBLE);
        mCircleIndicator.setVisibility(View.VISIBLE);

        // The adapter is installed before setViewPager because the indicator reads the pager's
        // adapter when it is attached; page 0 is then selected explicitly.
        initPageAdapter();

        mCircleIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(0);
        mLoading.setVisibility(View.GONE);
    }

    private void initPageAdapter() {
        // The child fragment manager is used because the slide fragments are nested inside this
        // fragment; getCount follows mObjects.size(), so with three slides, positions 0 to 2 each
        // get a new FragmentImage built from the matching POHome.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return FragmentImage.instantiate(mObjects.get(position));
            }

            @Override
            public int getCount() {
                return mObjects.size();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleRight:
                startActivity(SearchActivity.class);
                break;

            default:
                break;
        }
    }

    /**
     * One slide page; its data comes only from the arguments Bundle, so it can be recreated from
     * those values without the parent's list.
     */
    public static class FragmentImage extends FragmentBase implements View.OnClickListener {

        public static FragmentImage instantiate(POHome poHome) {
            FragmentImage fragment = new FragmentImage();
            Bundle args = new Bundle();
            // Fields are copied into the arguments; "id" is added only when the slide has a
            // non-null more object.
            args.putString("title", poHome.img_short_title);
            args.putString("summary", poHome.img_short_desc);
            args.putString("img", poHome.img_thumb);
            if (poHome.more != null) {
                args.putString("id", poHome.more.id);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_home_image, container, false);
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            String title = getArguments().getString("title");
            String summary = getArguments().getString("summary");
            String img = getArguments().getString("img");

            ((TextView) v.findViewById(R.id.title)).setText(title);
            ((TextView) v.findViewById(R.id.summary)).setText(summary);

            // The cover image is loaded only when an image fetcher is present; the title and
            // summary are set regardless.
            if (mImageFetcher != null) {
                mImageFetcher.loadImage(img, ((ImageView) v.findViewById(R.id.cover)));
            }
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the first slide lets the sliding menu be dragged open from anywhere on screen; on
        // any later slide its drag handling is switched off, so horizontal swipes move the pager.
        // A null or finishing activity is left alone.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            switch (position) {
                case 0:
                    activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    break;
                default:
                    activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    break;
            }
        }
    }

    @Override
    public void onSingleTouch() {
        // The bounds check covers taps made before any slides load: with an empty list,
        // currentItem 0 is not less than size 0, so nothing opens.
        int currentItem = mViewPager.getCurrentItem();
        if (mObjects != null && currentItem < mObjects.size()) {
            Intent intent = new Intent(getActivity(), CourseActivity.class);
            POHome poHome = mObjects.get(currentItem);
            if (poHome.more != null) {
                // The course id is parsed from more.id and sent as "courseid" only when more is
                // present; the title is always sent.
                intent.putExtra("courseid", ConvertToUtils.toInt(poHome.more.id));
            }
            intent.putExtra("title", poHome.img_short_title);
            startActivity(intent);
        }
    }
}
