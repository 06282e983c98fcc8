package com.weibo.sdk.android.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Weibo / WeChat sharing glue (com.weibo.sdk.android.demo.ShareUtils): sign-in and the share
 * services are not rebuilt; each send only records what would be shared, as {method, title, text, url, picture}.
 */
public class ShareUtils {

    public static final List<Object[]> shared = new ArrayList<Object[]>();

    public ShareUtils(Activity activity, String weiboAppKey, String redirectUrl, String wechatAppId) {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    public void sendSinaWeiboTextAndPic(String text, Bitmap picture) {
        shared.add(new Object[]{"weibo", null, text, null, picture});
    }

    public void sendWXPic(String title, String desc, String url, Bitmap picture) {
        shared.add(new Object[]{"weixin", title, desc, url, picture});
    }

    public void sendWXPicForFriends(String title, String desc, String url, Bitmap picture) {
        shared.add(new Object[]{"friends", title, desc, url, picture});
    }
}
