/*
 * Event shown as a status-bar notification. Setup converts the packet's actions into the intent
 * the notification opens, then has the push system rebuild that intent with the message ID.
 * display() hands the result to the NotificationDisplayer.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.PushSystemMethod;
import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByNotification extends BasePushEvent {

    private Intent mNotificationIntent = null;

    public DisplayByNotification(PushDataPacket packet, NotificationDisplayer displayer) {
        super(packet, displayer);
    }

    @Override
    public void onSetup() {
        setupActs(mPacket.getACTS(), mPacket.getExtra());
    }

    @Override
    protected void onClear() {
        mNotificationIntent = null;
    }

    @Override
    public void display() {
        mDisplayer.showMessage(mNotificationIntent);
    }

    /**
     * 获取和设置事件对应的动作
     * 
     * @param acts
     * @param extra
     */
    private void setupActs(ArrayList<ACTS> acts, Bundle extra) {
        if (acts != null) {
            for (ACTS act : acts) {
                // Each act replaces the previous result, so the last act decides the intent.
                mNotificationIntent = getAction(act, extra);
            }
        }
        // 点击通知打开的界面以 sendClickFeedBack 反馈
        if (mNotificationIntent != null) {
            // Runs only when an intent exists; the message ID ties the rebuilt intent to this
            // packet.
            PushSystemMethod.getInstance(mDisplayer.getContext()).rebuildNotifyActionIntent(mNotificationIntent,
                    mPacket.getMsgID());
        }
    }
}
