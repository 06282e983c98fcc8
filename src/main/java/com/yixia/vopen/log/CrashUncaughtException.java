/*
 * Records each uncaught exception through Logger and then passes it on to the handler that was the
 * process default when this instance was built. The constructor captures that delegate, so the
 * order of construction and installation decides which handler receives the exception afterwards.
 * getStackTrace turns any Throwable into its printed trace text.
 */
package com.yixia.vopen.log;

import com.umeng.analytics.MobclickAgent;
import com.yixia.vopen.VOpenApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *
 *         程序未捕获异常处理，替代默认Thread.UncaughtExceptionHandler，记录异常日志后交给默认处理器
 */
public class CrashUncaughtException implements Thread.UncaughtExceptionHandler {
    /**
     * Handler that was the default when this instance was built; uncaughtException forwards every
     * exception to it after logging.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashUncaughtException() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 输入Throwable信息，输出异常日志
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        // printStackTrace writes the whole trace, causes included, into the StringWriter, and the
        // auto-flushing PrintWriter ensures the buffer holds all of it when read.
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public void uncaughtException(final Thread thread, final Throwable ex) {
        try {
            // 记录错误日志
            Logger.e(ex);

            // Forwarding after logging keeps the previous default behaviour; an exception thrown
            // while logging or forwarding is itself logged instead of being rethrown.
            mDefaultHandler.uncaughtException(thread, ex);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * 向友盟发送错误日志
     */
    private void sendLog(final String errorClass, final String errorTitle, final String errorText) {
        // The report runs on a new thread so the caller does not block, and a failure inside it is
        // only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    MobclickAgent.reportError(VOpenApplication.getContext(), errorText);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }.start();
    }
}
