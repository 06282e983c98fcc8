/*
 * Static helpers that build toasts with custom layouts centered on screen. One shows a string
 * resource in the toast_one layout for a given duration, and the other puts a title into the
 * download-success layout for a short time.
 */
package com.yixia.vopen.ui.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.eduvideo.R;

public class ToastHelper {

    /**
     * 显示Toast
     * 
     * @param context 上下文
     * @param duration 时间
     * @param resId 资源id
     */
    public static void showToast(Context context, int duration, int resId) {
        // The cast requires the root view of toast_one to be a TextView.
        TextView resultToastView = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_one, null);
        resultToastView.setText(resId);
        Toast resultToast = new Toast(context);
        // duration is handed to Toast, normally LENGTH_SHORT or LENGTH_LONG.
        resultToast.setDuration(duration);
        resultToast.setGravity(Gravity.CENTER, 0, 0);
        resultToast.setView(resultToastView);
        resultToast.show();
    }

    public static void showDownloadSuccessToast(Context context, String title) {
        View layoutOne = LayoutInflater.from(context).inflate(R.layout.toast_download_success, null);
        TextView resultToastView = (TextView) layoutOne.findViewById(R.id.title);
        resultToastView.setText(title);
        Toast resultToast = new Toast(context);
        resultToast.setDuration(Toast.LENGTH_SHORT);
        resultToast.setGravity(Gravity.CENTER, 0, 0);
        resultToast.setView(layoutOne);
        resultToast.show();
    }
}
