/*
 * Hosts up to four pages in a ViewPager driven by radio-button tabs, with each page supplied by
 * the subclass through getFragment. A tab click moves the pager, and every page change, from a
 * click or a swipe, comes back through onPageSelected to check the matching tab, so the pager and
 * the tabs stay in step. The views are found in onViewCreated before any of this runs, and the
 * first tab is clicked there so the screen starts on page 0.
 */
package com.yixia.vopen.ui.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.sina.eduvideo.R;

public abstract class FragmentTabs extends FragmentBase implements
        View.OnClickListener {
    private ViewPager mViewPager;
    private RadioButton mTab1, mTab2, mTab3, mTab4;
    /**
     * Forwards pager page changes, including swipes, to onTabSelected.
     */
    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            onTabSelected(position);
        }
    };

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mTab1 = (RadioButton) v.findViewById(R.id.tab1);
        mTab2 = (RadioButton) v.findViewById(R.id.tab2);
        mTab3 = (RadioButton) v.findViewById(R.id.tab3);
        mTab4 = (RadioButton) v.findViewById(R.id.tab4);

        // tab1 and tab2 are used without a null check, so the layout must contain them; tab3 and
        // tab4 are only wired when they are found.
        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        if (mTab3 != null) {
            mTab3.setOnClickListener(this);
        }

        if (mTab4 != null) {
            mTab4.setOnClickListener(this);
        }

        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        // The adapter has to be set before the click below, because setCurrentItem moves the pager
        // through it.
        initPageAdapter();
        mTab1.performClick();
    }

    private void initPageAdapter() {
        // Uses the child fragment manager, so the pages are held by this fragment's manager rather
        // than the activity's.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getFragment(position);
            }

            @Override
            public int getCount() {
                return getTabCount();
            }
        });
    }

    /**
     * Default page count; a subclass with fewer tabs overrides it to match its layout.
     */
    protected int getTabCount() {
        return 4;
    }

    protected abstract Fragment getFragment(int position);

    protected void onTabSelected(int position) {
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
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab1:
                mViewPager.setCurrentItem(0);
                break;

            case R.id.tab2:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tab3:
                mViewPager.setCurrentItem(2);
                break;

            case R.id.tab4:
                mViewPager.setCurrentItem(3);
                break;
        }
    }
}
