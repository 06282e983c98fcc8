/*
 * AsyncTask base that shows a ProgressDialog before the work starts and dismisses it when the
 * result is delivered. Subclasses supply the work, and title or message must be set before
 * execution because onPreExecute reads them. The dialog is shown only while the activity is alive,
 * so mProgress may stay null.
 */
package com.yixia.vopen.ui.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.yixia.vopen.utils.AsyncTask;

/**
 * 带进度条的异步任务
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Activity mContext;

    protected ProgressDialog mProgress;

    protected String message;

    protected String title;
    
    /**
     * When true, touching outside dismisses the dialog; nothing here cancels the task.
     */
    protected boolean mCancel;

    public ProgressAsyncTask(Activity context) {
        this.mContext = context;
    }

    public ProgressAsyncTask(Activity context, String msg) {
        this.mContext = context;
        this.message = msg;
    }

    public ProgressAsyncTask(Activity context, String msg, boolean cancel) {
        this.mContext = context;
        this.message = msg;
        mCancel = cancel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mContext != null && !mContext.isFinishing()) {
            mProgress = ProgressDialog.show(mContext, title, message);
            
            if(mCancel)
                mProgress.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
    }
    
    /**
     * For activity teardown: dismisses the dialog even if the task has not finished.
     */
    public void onDestory(){
        if(mProgress != null)
            mProgress.dismiss();
    }
}
