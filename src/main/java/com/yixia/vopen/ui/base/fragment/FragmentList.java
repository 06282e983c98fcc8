/*
 * Loads a list of items and acts as its own ListAdapter. load and refresh start a LoadTask, which
 * runs the subclass's loadData on a background thread and passes the result, or an error message,
 * to onComplate on the main thread. onComplate swaps the items in and sets this fragment as the
 * list's adapter. isLoadOver, cleared in onPreExecute and set again in onPostExecute, drops any
 * load requested while one is already running. Any notification from the host's Observable
 * triggers a refresh.
 */
package com.yixia.vopen.ui.base.fragment;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

public abstract class FragmentList<T> extends FragmentBase implements ListAdapter, IListObservable {
    /**
     * Backs register/unregisterDataSetObserver, so list views given this adapter receive
     * notifyDataSetChanged.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    protected AbsListView mListView;
    protected View mProgressView;
    protected TextView mNothing;
    protected String mErrorMsg;
    /**
     * onComplate replaces this list wholesale, while the helper methods mutate it under mLock;
     * getCount and getItem read it without the lock.
     */
    protected List<T> mObjects = new ArrayList<>();
    private final Object mLock = new Object();
    /**
     * Starts true, so the first load shows the progress view. It is cleared after every completed
     * load, so a later load appends unless refresh sets it again.
     */
    protected boolean isRefresh = true;
    protected boolean isAutoLoading = false;
    protected List<T> mResult = new ArrayList<>();
    protected boolean mNoDataTips = false;
    /**
     * Set by a pull gesture so the progress view does not replace the list; cleared at the end of
     * each load.
     */
    protected boolean mPullRefresh;
    /**
     * Recomputed at the start of each load: true when the list had no adapter yet.
     */
    protected boolean mHasFirstLoad;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView = (AbsListView) v.findViewById(android.R.id.list);
        mProgressView = v.findViewById(R.id.loading);
        mNothing = (TextView) v.findViewById(R.id.nodata);
    }

    /**
     * 加载
     */
    protected void load() {
        // A call made while a task is running is dropped, not queued.
        if (!isLoadOver) {
            return;
        }
        new LoadTask().execute();
    }

    @Override
    public void update(Observable observable, Object data) {
        refresh();
    }

    /**
     * Runs on a background thread; a thrown exception becomes the error message instead of
     * crashing.
     */
    protected abstract List<T> loadData();

    protected void onPreLoad() {

    }

    protected void onComplate(List<T> values, String errorMsg) {
        // On error the current items stay as they were and only a toast is shown.
        if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtils.showToast(errorMsg);
        } else {
            // The result list is used directly, and setting the adapter again makes the view
            // re-query getCount and getView.
            mObjects = values;
            if (mListView instanceof ListView) {
                ((ListView) mListView).setAdapter(this);
            } else if (mListView instanceof GridView) {
                ((GridView) mListView).setAdapter(this);
            }
        }
    }

    /**
     * None of these mutators notify observers; callers must call notifyDataSetChanged afterwards.
     */
    protected void addAll(T... values) {
        synchronized (mLock) {
            for (T value : values) {
                mObjects.add(value);
            }
        }
    }

    protected void remove(int position) {
        synchronized (mLock) {
            // List.remove(int) throws IndexOutOfBoundsException for a position outside 0 to
            // size-1.
            mObjects.remove(position);
        }
    }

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

    @Override
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * @see android.widget.ListAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * @see android.widget.ListAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public void refresh() {
        // A refresh requested during a load is dropped entirely, because isRefresh is set only
        // after this check.
        if (!isLoadOver) {
            return;
        }
        isRefresh = true;
        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected void onPreExecute() {
            // Must be read before onComplate later sets the adapter.
            mHasFirstLoad = mListView != null && mListView.getAdapter() == null;
            // Set on the main thread before the background work starts, so a second load or
            // refresh returns early until onPostExecute.
            isLoadOver = false;
            if (isRefresh && mProgressView != null && mListView != null && !mPullRefresh) {
                mListView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                if (mNothing != null) {
                    mNothing.setVisibility(View.GONE);
                }
            }
            // mErrorMsg is cleared here so a previous run's error is not reported again.
            onPreLoad();
            mErrorMsg = "";
        }

        @Override
        protected List<T> doInBackground(Void... params) {
            List<T> tempValues;
            try {
                tempValues = loadData();
            } catch (Exception e) {
                tempValues = null;
                if (e != null) {
                    // When the exception has no message, the generic load-failed string is used.
                    mErrorMsg = TextUtils.isEmpty(e.getMessage()) ? getApplicationContext().getString(R.string.maybe_know_load_failed) : e.getMessage();
                }
                Logger.e(e);
            }
            return tempValues;
        }

        @Override
        protected void onPostExecute(final List<T> values) {
            // A failed load yields an empty list, so onComplate never receives null.
            List<T> currentValues = values == null ? new ArrayList<T>(0) : values;
            onComplate(currentValues, mErrorMsg);
            if (mProgressView != null) {
                mListView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
            }
            if (mNothing != null) {
                mNothing.setVisibility(View.GONE);
            }
            // The empty-state view shows only for a refresh that leaves zero items; an append that
            // adds nothing keeps the old items visible.
            if (isRefresh && mNothing != null && mObjects.size() == 0) {
                mNothing.setVisibility(View.VISIBLE);
            } else if (!mNoDataTips && !mHasFirstLoad) {
                mNoDataTips = true;
            }
            // Clearing isRefresh makes the next load() append to the list instead of replacing it.
            if (isRefresh) {
                isRefresh = false;
                mNoDataTips = false;
            }
            isLoadOver = true;
            isAutoLoading = false;
            mPullRefresh = false;
        }
    }
}
