package com.yixia.vopen;

import android.app.Application;
import android.content.Context;

import com.yixia.vopen.log.CrashUncaughtException;

public class VOpenApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // 程序未捕获异常处理，只装一次
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashUncaughtException))
            Thread.setDefaultUncaughtExceptionHandler(new CrashUncaughtException());
    }

    public static Context getContext() {
        return mContext;
    }
}
