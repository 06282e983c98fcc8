/*
 * Chooses the event type from the packet's display field. Notification and dialog get their own
 * event with a fresh displayer, no-display yields null, and any other value falls back to the
 * default event.
 */
package com.sina.push.event;

import android.content.Context;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public class PushEventFactory {

    public static final byte DISPLAY_BY_USER = 0;// 不呈现
    public static final byte DISPLAY_BY_NOTIFICATION = 1;// 以通知栏方式
    public static final byte DISPLAY_BY_DIALOG = 2;// 以弹出框方式
    /**
     * No case handles this value, so 4 reaches the default branch and becomes a DefaultPushEvent.
     */
    public static final byte DISPLAY_BY_RICH = 4;// 以富媒体方式

    static BasePushEvent create(Context context, PushDataPacket packet) {
        int method;
        BasePushEvent event = null;

        MPS mps = packet.getMPS();

        method = Integer.valueOf(mps.getDisplay());

        switch (method) {
        case DISPLAY_BY_USER:
            // Returning null tells the caller to skip the message.
            break;
        case DISPLAY_BY_NOTIFICATION:
            event = new DisplayByNotification(packet, new NotificationDisplayer(context));
            break;
        case DISPLAY_BY_DIALOG:
            event = new DisplayByDialog(packet, new DialogDisplayer(context));
            break;
        default:
            event = new DefaultPushEvent(context, packet);
            break;

        }
        return event;
    }
}
