/*
 * Adds pull-to-refresh and header-adjusted item clicks to a FragmentList. Once the view exists, a
 * pull sets mPullRefresh and calls refresh(). Each completed load closes the refresh indicator,
 * and taps reach onPullItemClick with header rows subtracted.
 */
package com.yixia.vopen.ui.base.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.yixia.vopen.ui.view.PullToRefreshListView;

import java.util.List;

public abstract class FragmentPull<T> extends FragmentList<T> implements
        AdapterView.OnItemClickListener {
    private PullToRefreshListView mPullListView;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mPullListView = (PullToRefreshListView) v.findViewById(android.R.id.list);

        // The list view is optional, and without it neither clicks nor pulls are wired.
        if (mPullListView != null) {
            mPullListView.setOnItemClickListener(this);
            mPullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPullRefresh = true;
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onComplate(List<T> values, String errMsg) {
        super.onComplate(values, errMsg);
        // The pull indicator is closed after the base class has handled the result, whatever
        // values or errMsg arrived.
        if (mPullListView != null) {
            mPullListView.onRefreshComplete();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Converts the adapter position to a data position: with one header, a tap at position 3
        // arrives as 2, and with no headers the position passes through unchanged.
        onPullItemClick(parent, view, mPullListView.getHeaderViewsCount() > 0 ? position
                - mPullListView.getHeaderViewsCount()
                : position, id);
    }

    protected abstract void onPullItemClick(AdapterView<?> parent, View view,
            int position, long id);
}
