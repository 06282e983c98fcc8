/*
 * Base fragment that acts as its own ListAdapter for a list or grid filled from a JSON request.
 * refresh() marks a full reload, shows the progress view through onPreLoad and sends a GET to the
 * subclass URL with itself as listener. onResponse reads the "result" object, lets loadData build
 * the items and attaches this adapter. FragmentVolley then calls onComplate, which swaps the
 * progress view for the list or the empty view and resets the flags. Row views come from the
 * subclass's getView, and observers are notified through the embedded DataSetObservable.
 */
package com.yixia.vopen.ui.base.volley;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.sina.eduvideo.R;
import com.yixia.vopen.api.result.IResult;
import com.yixia.vopen.ui.base.fragment.IListObservable;
import com.yixia.vopen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public abstract class FragmentVolleyList<T> extends FragmentVolley implements
        Response.Listener<JSONObject>, ListAdapter, IListObservable {
    protected TextView mNothing;

    protected AbsListView mListView;
    protected View mProgressView;
    protected IResult mQueryResult;
    /**
     * Backs the register, unregister and notify methods, so any view attached to this adapter
     * receives change events.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    protected List<T> mObjects = new ArrayList<T>();
    /**
     * Guards the add, remove and clear helpers below.
     */
    private final Object mLock = new Object();
    /**
     * isRefresh starts as true, so the first load counts as a full reload; mPullRefresh keeps the
     * progress view hidden during a pull.
     */
    protected boolean mHasFirstLoad, mPullRefresh, mNoDataTips = false,
            isRefresh = true;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView = (AbsListView) v.findViewById(android.R.id.list);
        mProgressView = v.findViewById(R.id.loading);
        mNothing = (TextView) v.findViewById(R.id.nodata);
    }

    @Override
    public void refresh() {
        isRefresh = true;
        onPreLoad();
        requestJson(getRequestUrl(), this);
    }

    protected void onPreLoad() {
        // True only while no adapter is attached, which is before the first response has been
        // handled.
        mHasFirstLoad = mListView != null && mListView.getAdapter() == null;
        // A pull leaves the list on screen instead of swapping in the progress view.
        if (isRefresh && mProgressView != null && mListView != null
                && !mPullRefresh) {
            mListView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);

            if (mNothing != null) {
                mNothing.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onComplate() {
        if (mProgressView != null) {
            mListView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }

        if (mNothing != null) {
            mNothing.setVisibility(View.GONE);
        }

        // A full reload with no items shows the empty view; for example, a response without a
        // result object sets mObjects to an empty list, so mNothing appears.
        if (isRefresh && mNothing != null && mObjects.size() == 0)
            mNothing.setVisibility(View.VISIBLE);
        else if (!mNoDataTips && !mHasFirstLoad) {
            mNoDataTips = true;
        }

        // Loads after this one count as appends until refresh() sets the flag again.
        if (isRefresh) {
            isRefresh = false;
            mNoDataTips = false;
        }
        mPullRefresh = false;
        if (mQueryResult != null && mQueryResult.statusCode != 0) {
            ToastUtils.showLongToast(mQueryResult.statusMsg);
        }
    }

    protected void addAll(T... items) {
        synchronized (mLock) {
            for (T value : items) {
                mObjects.add(value);
            }
        }
    }

    protected void remove(int position) {
        synchronized (mLock) {
            mObjects.remove(position);
        }
    }

    protected abstract String getRequestUrl();

    protected void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
    }

    protected void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Every id is 0, which matches hasStableIds returning false.
     */
    public long getItemId(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    protected abstract List<T> loadData(JSONObject json);

    @Override
    public void onResponse(JSONObject json) {
        // When "result" is missing, mQueryResult keeps its previous value and the list is emptied.
        json = json.optJSONObject("result");
        if (json != null) {
            mQueryResult = new IResult(json);
        }
        // The item list is replaced by the list from loadData rather than filled in place.
        mObjects = json != null ? loadData(json) : new ArrayList<T>();
        // Setting the adapter again makes the view read every item afresh; a view that is neither
        // a ListView nor a GridView gets no adapter.
        if (mListView instanceof ListView) {
            ((ListView) mListView).setAdapter(this);
        } else if (mListView instanceof GridView) {
            ((GridView) mListView).setAdapter(this);
        }
    }
}
