/*
 * Shows toasts with a custom frame background. Every overload ends in showToast(Context, int,
 * String): the short forms use Toast.LENGTH_SHORT, the long forms use Toast.LENGTH_LONG, and the
 * forms without a Context use VOpenApplication.getContext().
 */
package com.yixia.vopen.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;

public class ToastUtils {

	public static void showToast(int resID){
		showToast(VOpenApplication.getContext(), Toast.LENGTH_SHORT, resID);
	}
	
	public static void showToast(String text){
		showToast(VOpenApplication.getContext(), Toast.LENGTH_SHORT, text);
	}
	
	public static void showToast(Context ctx,int resID){
		showToast(ctx, Toast.LENGTH_SHORT, resID);
	}
	
	public static void showToast(Context ctx,String text){
		showToast(ctx, Toast.LENGTH_SHORT, text);
	}
	
	public static void showLongToast(Context ctx,int resID){
		showToast(ctx, Toast.LENGTH_LONG, resID);
	}
	public static void showLongToast(int resID){
		showToast(VOpenApplication.getContext(), Toast.LENGTH_LONG, resID);
	}
	public static void showLongToast(Context ctx,String text){
		showToast(ctx, Toast.LENGTH_LONG, text);
	}
	public static void showLongToast(String text){
		showToast(VOpenApplication.getContext(), Toast.LENGTH_LONG, text);
	}
	
	public static void showToast(Context ctx,int duration,int resid){
		// The string resource is resolved with the given context before delegating.
		showToast(ctx, duration, ctx.getString(resid));
	}
	
	public static void showToast(Context ctx,int duration,String text){
		Toast toast = Toast.makeText(ctx, text, duration);
		View view = toast.getView();
		// The toast's view may be null, so the frame background is applied only when one exists.
		if(view != null){
			view.setBackgroundResource(R.drawable.toast_frame);
		}
		toast.show();
	}
	
	public static void showToastOnUiThread(final Activity ctx, final String text){
		if(ctx != null){
			// Posts the toast to the activity's UI thread so it can be called from worker threads;
			// a null activity shows nothing.
			ctx.runOnUiThread(new Runnable() {
				
				public void run() {
					showToast(ctx, text);
				}
			});
		}
	}
}
