/*
 * Event shown as a dialog: on setup it turns the packet's actions into an intent, and display()
 * passes that intent to the DialogDisplayer, whose view button starts it.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByDialog extends BasePushEvent {

    private Intent intent = null;
    
    public DisplayByDialog(PushDataPacket packet, DialogDisplayer displayer) {
        super(packet, displayer);
    }

    @Override
    public void onSetup() {
        setupActs(mPacket.getACTS(), mPacket.getExtra());
    }

    @Override
    protected void onClear() {
        intent = null;
    }

    @Override
    public void display() {
        mDisplayer.showMessage(intent);
    }

    /**
     * 获取和设置事件对应的动作
     * 
     * @param extra
     */
    private void setupActs(ArrayList<ACTS> acts, Bundle extra) {
        if (acts != null) {
            // Each act overwrites intent, so only the last act's result is kept; a last act that
            // yields null leaves no intent.
            for (ACTS act : acts) {
                intent = getAction(act, extra);
            }
        }
    }
}
