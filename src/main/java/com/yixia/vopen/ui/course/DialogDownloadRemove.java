/*
 * Small centered yes/no dialog in the menu dialog style. The yes button forwards its click to the
 * listener given to the constructor, and any button click, yes or no, then dismisses the dialog.
 * Touching outside cancels it without calling the listener.
 */
package com.yixia.vopen.ui.course;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.sina.eduvideo.R;

public class DialogDownloadRemove extends Dialog implements View.OnClickListener {
    private View.OnClickListener mOnClickListener;

    public DialogDownloadRemove(Context context, View.OnClickListener listener) {
        super(context, R.style.MenuDialog);
        mOnClickListener = listener;
        setContentView(R.layout.dialog_download_remove);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.dialog_yes).setOnClickListener(this);
        findViewById(R.id.dialog_no).setOnClickListener(this);
        // The window size and gravity are set after the content view, so the dialog wraps its
        // layout and sits centered.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_yes:
                // A null listener is allowed; yes then only dismisses.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                break;
            default:
                break;
        }
        dismiss();
    }
}
