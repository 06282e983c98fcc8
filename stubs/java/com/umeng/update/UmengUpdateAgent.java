package com.umeng.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yixia.vopen.utils.ApplicationUtils;
import com.yixia.vopen.utils.HttpUtils;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): it asks the stand-in update server
 * (http://update.example/latest) for the latest version and compares it with the installed versionName.
 * Off Wi-Fi with setUpdateOnlyWifi(true) it does nothing. startDownload opens the package's URL.
 */
public class UmengUpdateAgent {

    static final String LATEST_URL = "http://update.example/latest";

    private static boolean sOnlyWifi;
    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        // the stand-in never shows its own dialog
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        final Context ctx = context.getApplicationContext();
        final UmengUpdateListener listener = sListener;
        if (sOnlyWifi && !isWifi(ctx))
            return;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                int status;
                UpdateResponse response = null;
                try {
                    JSONObject json = new JSONObject(HttpUtils.GetWebContent(LATEST_URL, "utf-8", 10000));
                    response = new UpdateResponse();
                    response.version = json.optString("version");
                    response.path = json.optString("path");
                    response.updateLog = json.optString("updateLog");
                    status = compare(response.version, ApplicationUtils.getVerName(ctx)) > 0 ? 0 : 1;
                } catch (Exception e) {
                    status = 3;
                }
                final int updateStatus = status;
                final UpdateResponse updateInfo = status == 0 ? response : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onUpdateReturned(updateStatus, updateInfo);
                    }
                });
            }
        }.start();
    }

    public static void startDownload(Context context, UpdateResponse updateInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.path));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /** 1.10.2 > 1.9: compares dotted versions number by number */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }
}
