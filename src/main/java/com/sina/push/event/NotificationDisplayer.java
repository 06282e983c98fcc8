/*
 * Posts a push message to the status bar. onSetup derives a notification ID from the app ID and
 * the packet's "_type" extra. showMessage builds a notification with sound, a green light and
 * auto-cancel whose tap fires the given intent. It posts the notification under that ID, replacing
 * any earlier one with the same ID.
 */
package com.sina.push.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.sina.push.response.PushDataPacket;

public class NotificationDisplayer extends BaseDisplayer {

    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;
    /**
     * Formed from the decimal digits of the app ID followed by the type string.
     */
    private int mNotificationId = 0;// <app><type>

    public NotificationDisplayer(Context context) {
        super(context);
    }

    /**
     * 根据MPS信息对通知进行设置
     * 
     * @param packet
     */
    protected void onSetup(PushDataPacket packet) {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int app = packet.getAppID();
        String type = packet.getExtra().getString("_type");
        if (type != null && type.length() > 0) {
            // Example: app 1001 with type "3" gives "10013" and ID 10013; an absent or empty type
            // uses the app ID alone, so messages with the same app and type share one slot.
            String tmp = new StringBuilder(String.valueOf(app)).append(type).toString();
            mNotificationId = Integer.valueOf(tmp);
        } else {
            mNotificationId = Integer.valueOf(app);
        }
    }

    protected void onClear() {
        mNotificationManager = null;
        mNotification = null;
        mNotificationId = 0;
    }

    /**
     * 显示消息
     * 
     * @param intent
     *            如果有相应动作，会有些参数；如果没有，则为null
     */
    protected void showMessage(Intent intent) {
        
        mNotification = new Notification(mIconResId, mContent, System.currentTimeMillis());
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.ledARGB = Color.GREEN;
        mNotification.ledOffMS = 3000;
        mNotification.ledOnMS = 2000;
        // The flags are assigned rather than OR-ed, so these are the only ones set; the light
        // blinks 2 s on and 3 s off.
        mNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // The notification ID doubles as the request code, so each slot gets its own
        // PendingIntent, and a null intent is replaced by an empty Intent. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent contentItent = PendingIntent.getActivity(mContext, mNotificationId, intent == null ? new Intent() : intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(mContext, mTitle, mContent, contentItent);

        mNotificationManager.notify(mNotificationId, mNotification);
    }

}
