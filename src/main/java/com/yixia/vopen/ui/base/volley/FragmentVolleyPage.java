/*
 * Adds paging to the volley list. A full refresh resets the page counters, and when scrolling
 * stops near the end, autoLoadMore asks for the next page, whose items onResponse appends.
 * isLoadOver allows one request at a time: it is cleared before a request and set again in
 * onResponse, onComplate and onDestroyView, because a cancelled request calls neither callback.
 * mPageEnd stops further loads once a short page arrives or, when mCount is known, once the
 * fetched pages cover it.
 */
package com.yixia.vopen.ui.base.volley;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.yixia.vopen.api.result.IResult;
import com.yixia.vopen.utils.IsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class FragmentVolleyPage<T> extends FragmentVolleyList<T>
        implements AbsListView.OnScrollListener {
    protected volatile boolean isLoadOver = true;
    protected int mPageIndex = 1;
    protected int mPageCount = 20;
    /**
     * An mCount of -1 means the total is unknown, and then only a page shorter than mPageCount
     * marks the end.
     */
    protected int mPage = 1, mCount = -1;
    protected boolean mPageEnd, mCheckCountEnable = true;


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void refresh() {
        if (isLoadOver) {
            isLoadOver = false;
            super.refresh();
        }
    }

    @Override
    protected void onPreLoad() {
        super.onPreLoad();

        if (isRefresh) {
            // A refresh starts again from item offset 0 and page 1.
            mPageIndex = 0;
            mPage = 1;
        }
    }

    @Override
    public void onResponse(JSONObject json) {
        json = json.optJSONObject("result");
        if (json != null) {
            mQueryResult = new IResult(json);
        }
        List<T> values = json != null ? loadData(json) : new ArrayList<T>();
        int size = values.size();
        // An empty response leaves the items, the page counters and mPageEnd unchanged.
        if (!IsUtils.isNullOrEmpty(values)) {
            mPage = mPage + 1;
            if (mCount == -1) {
                if (values.size() < mPageCount) {
                    mPageEnd = true;
                } else {
                    mPageEnd = false;
                }
            } else {
                // With mCount 45 and mPageCount 20, after the second page mPage is 3 and 40 < 45,
                // so loading goes on; after the third page mPage is 4 and 60 >= 45, so it stops.
                if (((mPage - 1) * mPageCount) >= mCount) {
                    mPageEnd = true;
                } else {
                    mPageEnd = false;
                }
            }

            if (isRefresh) {
                mObjects = values;
                if (mListView instanceof ListView) {
                    ((ListView) mListView).setAdapter(this);
                } else if (mListView instanceof GridView) {
                    ((GridView) mListView).setAdapter(this);
                }
                if (size < mPageCount && mCheckCountEnable) {
                    // 不足一页时不推进索引
                } else if (mCheckCountEnable) {
                    mPageIndex = mPageIndex + size;
                } else {
                    mPageIndex = mPageIndex + mPageCount;
                }
            } else {
                if (mCheckCountEnable) {
                    // With counting on, a refresh of 20 items gives offset 20 and a following page
                    // of 7 gives 27; with counting off, the offset always grows by mPageCount.
                    mPageIndex = mPageIndex + size;
                } else {
                    mPageIndex = mPageIndex + mPageCount;
                }
                addAll(values);
                // addAll has already copied the items into mObjects, so clearing values only
                // empties the parsed list.
                values.clear();
                notifyDataSetChanged();
            }
        }
        isLoadOver = true;
    }

    @Override
    protected void onComplate() {
        super.onComplate();
        isLoadOver = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView(); // 取消了未完成的请求，重建视图时可再加载
        isLoadOver = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    public void setCheckEnable(boolean enable) {
        mCheckCountEnable = enable;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                autoLoadMore();
                break;

            default:
                break;
        }
    }

    protected void autoLoadMore() {
        // Fires when the last visible position is within three of the end: with 20 items, position
        // 17 or later loads more. isRefresh is already false here, so the new items are appended.
        if (mListView != null && isLoadOver
                && mListView.getLastVisiblePosition() >= (mListView.getCount() - 3)
                && !mPageEnd) {
            isLoadOver = false;
            requestJson(getRequestUrl(), this);
        }

    }
}
