/*
 * Serves as the base for fragments hosted by a BaseActivity. It borrows the host's image fetcher,
 * finds the shared title and no-data views, and registers as an observer of the host's Observable
 * from onAttach until onDetach. The host casts require the activity to be a BaseActivity, and
 * bindMenuToggle further requires a HomeActivity. update, onFragmentSelected, onBackPressed and
 * onTouchEvent are empty or false defaults for subclasses to override.
 */
package com.yixia.vopen.ui.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.utils.image.ImageFetcher;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

public abstract class FragmentBase extends Fragment implements Observer {

    /**
     * Formats with no grouping and at most three decimals, for example 1.23456 gives "1.235" and
     * 3.0 gives "3".
     */
    protected static final DecimalFormat mFormat = new DecimalFormat("#########.###");
    protected LayoutInflater mInflater;
    protected ImageFetcher mImageFetcher;
    protected ImageView titleLeft;
    protected ImageView titleRight;
    protected TextView titleText;
    /**
     * displayLoading does nothing while this view is null.
     */
    protected View mLoadingView;
    protected View mNoData;
    protected volatile boolean isLoadOver = true;
    /**
     * This is 1, unlike the platform's Activity.RESULT_OK, which is -1, so result codes must be
     * compared against the constant they were set with.
     */
    protected final static int RESULT_OK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host normally created its fetcher in its own onCreate; resetImageFetcher covers the
        // case where it has not.
        mImageFetcher = ((BaseActivity) getActivity()).mImageFetcher;
        if (mImageFetcher == null) {
            mImageFetcher = ((BaseActivity) getActivity()).resetImageFetcher();
        }
        // Uses the application context, or the application-wide fallback when no activity is
        // attached.
        mInflater = LayoutInflater.from(getApplicationContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any id missing from the fragment's layout leaves its field null.
        titleLeft = (ImageView) view.findViewById(R.id.titleLeft);
        titleRight = (ImageView) view.findViewById(R.id.titleRight);
        titleText = (TextView) view.findViewById(R.id.titleText);
        mNoData = view.findViewById(R.id.nodata);
    }

    protected void requestImage(String url, ImageView iv) {
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(url, iv);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mImageFetcher != null) {
            mImageFetcher.clearMemoryCache();
        }
    }

    protected void requestImage(String url, ImageView iv, int imageResId) {
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(url, iv, imageResId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retries reading the host's fetcher in case it was still null in onCreate.
        if (mImageFetcher == null) {
            mImageFetcher = ((BaseActivity) getActivity()).mImageFetcher;
        }
    }

    public final void bindMenuToggle(View view) {
        view.findViewById(R.id.titleLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException if the host is not a HomeActivity; the null check
                // covers clicks that arrive after the fragment has detached.
                HomeActivity activity = (HomeActivity) getActivity();
                if (activity != null) {
                    activity.toggle();
                }
            }
        });
    }

    /**
     * 添加观察者
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any host that is not a BaseActivity, so every host must extend it.
        BaseActivity top = (BaseActivity) activity;
        if (top != null) {
            top.mObservable.addObserver(this);
        }
    }

    /**
     * 移除观察者
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BaseActivity top = (BaseActivity) getActivity();
        if (top != null) {
            // Paired with the addObserver in onAttach, so the host stops notifying a detached
            // fragment.
            top.mObservable.deleteObserver(this);
        }
    }

    public void onFragmentSelected() {

    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public boolean onBackPressed() {
        return false;
    }


    protected void displayLoading(int visibility) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(visibility);
        }
    }

    /**
     * This is not a Fragment callback; it returns false unless a subclass overrides it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void startActivity(Class<?> clazz) {
        startActivity(new Intent(getActivity(), clazz));
    }

    protected Context getApplicationContext() {
        // Falls back to the application-wide context while detached, so background work can still
        // resolve strings.
        return getActivity() != null ? getActivity().getApplicationContext() : VOpenApplication.getContext();
    }

    protected void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void addFragmentToStack(int containerViewId, Fragment frag) {
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        // replace is committed without addToBackStack, so Back does not undo it, and commit
        // applies the change asynchronously.
        ft.replace(containerViewId, frag);
        ft.commit();
    }

}
