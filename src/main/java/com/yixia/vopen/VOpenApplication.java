package com.yixia.vopen;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sina.push.PushSystemMethod;
import com.yixia.vopen.log.CrashUncaughtException;
import com.yixia.vopen.utils.ApplicationUtils;

public class VOpenApplication extends Application {

    /** 新浪推送的 appid（数字），推送服务与消息接收服务的 action 以它结尾 */
    public static final String PUSH_APP_ID = "2013";

    private static Context mContext;
    private static RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // 程序未捕获异常处理，只装一次
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashUncaughtException))
            Thread.setDefaultUncaughtExceptionHandler(new CrashUncaughtException());
        // 启动新浪推送
        PushSystemMethod push = PushSystemMethod.getInstance(this);
        push.initialize(PUSH_APP_ID, getPackageName(), "eduvideo__android__" + ApplicationUtils.getVerName(this),
                "sina.push.action.service." + PUSH_APP_ID, "sina.push.action.msgreceive." + PUSH_APP_ID, "", "");
        push.appStart();
    }

    public static Context getContext() {
        return mContext;
    }

    /** 全应用共用的 Volley 请求队列：每个队列都有自己的调度线程，且不会自行停止 */
    public static synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext);
        return mRequestQueue;
    }
}
