/*
 * Fallback event for display methods with no dedicated type; it pairs the packet with a
 * ToastDisplayer and has no setup or cleanup of its own.
 */
package com.sina.push.event;

import android.content.Context;

import com.sina.push.response.PushDataPacket;

public class DefaultPushEvent extends BasePushEvent {

    public DefaultPushEvent(Context context, PushDataPacket packet) {
        super(packet, new ToastDisplayer(context));
    }

    @Override
    public void onSetup() {

    }

    @Override
    public void display() {
        // Passes null because this event builds no action intent.
        mDisplayer.showMessage(null);
    }

    @Override
    protected void onClear() {

    }

}
