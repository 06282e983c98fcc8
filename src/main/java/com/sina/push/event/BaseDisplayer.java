/*
 * Base for objects that turn a push packet into something shown on screen. setup() fills the
 * shared title, content and icon fields from the packet, then hands off to the subclass's onSetup.
 * showMessage later reads those fields, so setup must run first. clear() delegates to onClear so
 * subclasses can drop their references.
 */
package com.sina.push.event;

import android.content.Context;
import android.content.Intent;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public abstract class BaseDisplayer {

    private static final String thirdIcon = "sinapush_3rd_icon";
    /**
     * appids and icons are parallel arrays: the app ID at index i selects the drawable name at
     * index i, so both must keep the same length and order.
     */
    private static final int[] appids = { 1000, 1001, 1002, 1003,1004,1006,1009,1010};
    private static final String[] icons = { "sinapush_sys_icon", "sinapush_news_icon", "sinapush_blogs_icon", "sinapush_tqt_icon",
            "sinapush_weibo_icon","sinapush_weiyou_icon","sinapush_imark_icon", "sinapush_kandian_icon" };

    protected Context mContext = null;
    
    protected String mTitle = "", mContent = "";
    protected int mIconResId = 0;

    public BaseDisplayer(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 根据MPS信息对通知进行设置
     * 
     * @param packet
     */
    protected void setup(PushDataPacket packet) {
        MPS mps = packet.getMPS();
        int contentType = mps.getType();

        mTitle = mps.getTitle();

        // Normal messages show their data body; any other type shows the description instead.
        if (contentType == MPS.TYPE_NORMAL) {
            mContent = mps.getData();
        } else {
            mContent = mps.getDesc();
        }

        /* 设置图标 */
        int app = packet.getAppID();
        // Starts as the first icon name and is overwritten only when the app ID is found.
        String icon = icons[0];
        int i = 0;
        // Example: app ID 1002 matches at i = 2, so icon becomes "sinapush_blogs_icon"; an ID not
        // in the table ends the loop with i equal to appids.length.
        for (; i < appids.length; i++) {
            if (app == appids[i]) {
                icon = icons[i];
                break;
            }
        }
        String packageName = mContext.getPackageName();

        // App IDs not in the table use the third-party drawable rather than icons[0].
        if (i == appids.length) {
            mIconResId = mContext.getResources().getIdentifier(
                    packageName + ":drawable/" + thirdIcon, null, null);
        } else {
            mIconResId = mContext.getResources().getIdentifier(
                    packageName + ":drawable/" + icon, null, null);

        }
        // getIdentifier returns 0 when the drawable is absent from this package, so fall back to
        // the first icon name; if that is missing too, the id stays 0.
        if (mIconResId == 0) {
            mIconResId = mContext.getResources().getIdentifier(
                    packageName + ":drawable/" + icons[0], null, null);
        }

        // The subclass hook runs last, after the shared fields are filled.
        onSetup(packet);
    }
    /**
     * 清理所有对象引用，加快GC
     */
    void clear() {
        onClear();
    }

    /**
     * 设置剩余的参数
     * 
     * @param packet
     */
    protected abstract void onSetup(PushDataPacket packet);
    /**
     * 清理所有对象引用
     */
    protected abstract void onClear();

    /**
     * 显示消息
     * 
     * @param intent
     *            如果有相应动作，会有些参数；如果没有，则为null
     */
    protected abstract void showMessage(Intent intent);


}
