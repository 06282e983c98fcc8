/*
 * Pairs one push packet with a displayer and drives its lifecycle. setup() prepares the displayer
 * and then the subclass, display() shows the message, and clear() releases both. getAction turns
 * one action descriptor from the packet into an Intent that the subclass attaches to what is
 * shown.
 */
package com.sina.push.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public abstract class BasePushEvent {

    protected PushDataPacket mPacket = null;
    protected BaseDisplayer mDisplayer = null;

    public BasePushEvent(PushDataPacket packet, BaseDisplayer displayer) {
        mPacket = packet;
        mDisplayer = displayer;
    }

    /**
     * 设置响应的点击事件以及文字、图标等基本信息
     * */
    public void setup() {
        // The displayer is filled first, so the subclass hooks below can rely on its title,
        // content and icon.
        mDisplayer.setup(mPacket);
        setupContent();

        onSetup();
    }

    /**
     * 清理所有对象引用，加快GC
     */
    public void clear() {
        // onClear runs before the fields are nulled, so subclasses can still reach the packet and
        // displayer.
        onClear();
        mPacket = null;
        mDisplayer.clear();
        mDisplayer = null;
    }

    /**
     * 处理消息的不同内容
     */
    protected void setupContent() {
        MPS mps = mPacket.getMPS();
        int contentType = mps.getType();

        // No content type has special handling; every type falls to the default branch.
        switch (contentType) {
        default:
            break;
        }
    }

    /**
     * 执行不同事件时，所要呈现的事件
     * 
     * @param act
     * @param extra
     * @return
     */
    protected Intent getAction(ACTS act, Bundle extra) {

        // Stays null when act is null or when the function name matches none of the three kinds.
        Intent intent = null;
        
        // getArgs().get throws when an argument is missing; the catch below prints the error and
        // returns the intent built so far, usually null.
        try {
            if (act != null) {
                String funName = act.getFunName();
                // Specific activity: arguments 0 and 1 give the package and class names, and the
                // extras bundle is attached only in this branch.
                if (ACTS.ACT_TYPE_SPEC.equals(funName)) {
                    String packageName = act.getArgs().get(0);
                    String activity = act.getArgs().get(1);

                    intent = new Intent();
                    intent.setClassName(packageName, activity);
                    if (extra != null) {
                        intent.putExtras(extra);
                    }
                } else if (ACTS.ACT_TYPE_MARKET.equals(funName)) {

                    String packageName = act.getArgs().get(0);
                    // A null or empty package name opens the market page for this app's own
                    // package.
                    if (packageName == null || packageName.length() == 0) {
                        packageName = mDisplayer.getContext().getPackageName();
                    }

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                } else if (ACTS.ACT_TYPE_HTML.equals(funName)) {
                    String url = act.getArgs().get(0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * 具体呈现的设置
     */
    protected abstract void onSetup();

    /**
     * 开始加载
     */
    public abstract void display();

    /**
     * 对资源的清理
     */
    protected abstract void onClear();

}
