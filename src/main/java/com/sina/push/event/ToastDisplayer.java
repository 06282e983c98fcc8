/*
 * Displayer for the default event: setup, clear and showMessage have empty bodies, and toast()
 * shows a short toast with the given text on the held context.
 */
package com.sina.push.event;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sina.push.response.PushDataPacket;

public class ToastDisplayer extends BaseDisplayer {

    public ToastDisplayer(Context context) {
        super(context);
    }

    public void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSetup(PushDataPacket packet) {

    }

    @Override
    protected void onClear() {

    }

    @Override
    protected void showMessage(Intent intent) {
    }
}
