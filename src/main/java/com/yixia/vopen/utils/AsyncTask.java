/*
 * Runs a task in three steps: execute calls onPreExecute synchronously, doInBackground runs on a
 * shared pool thread, and its result is posted to the main thread for onPostExecute.
 */
package com.yixia.vopen.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务：onPreExecute 在调用线程，doInBackground 在后台线程，onPostExecute 回到主线程
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * A cached pool reuses idle threads and creates new ones without a bound, so a task never
	 * waits in a queue.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main Looper, so onPostExecute runs on the UI thread whichever thread called
	 * execute.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the exception ends this pool task and nothing is
				// posted.
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
