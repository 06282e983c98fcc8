package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): it sends nothing,
 * it only records the calls the app makes, as "onResume:ClassName", "onPause:..." and "reportError:...".
 */
public class MobclickAgent {

    public static final List<String> calls = new ArrayList<String>();

    public static void onResume(Context context) {
        calls.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause:" + context.getClass().getSimpleName());
    }

    public static void reportError(Context context, String error) {
        calls.add("reportError:" + error);
    }
}
