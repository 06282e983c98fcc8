package com.sina.eduvideo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * What a device would give the app, told to Robolectric (the Android host) for runs and tests: the stand-in
 * servers, a connected Wi-Fi network, mounted external storage, the app's real services behind bindService, a
 * clock that runs, a media player that knows each video's length, the activity stack's lifecycle (the one below
 * pauses, stops, and comes back with the result when the top finishes), and the window manager's surfaces for the
 * SurfaceViews shown on top.
 */
public class Device {

    /** the length the media player reads from every video */
    public static final int VIDEO_DURATION = 10 * 60 * 1000;

    private static final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<ActivityController<? extends Activity>>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
    private static final Set<SurfaceHolder> surfaces = new HashSet<SurfaceHolder>();

    /** starts the stand-ins and prepares the host; call once per run or test, before the first activity */
    public static void boot() throws Exception {
        CourseServer.start();
        CourseServer.replies.clear();
        PushServer.start();
        stack.clear();
        requestCodes.clear();
        surfaces.clear();
        Application app = RuntimeEnvironment.getApplication();
        setWifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports the same length, VIDEO_DURATION, unlike a real MediaPlayer, which
        // takes the length from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION, 100));
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            Intent intent = new Intent(app, type);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            // and behind the actions of its intent filters (the push services are bound by action)
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name))
                for (int i = 0; i < filter.countActions(); i++)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(filter.getAction(i)), name, binder);
        }
    }

    public static void setWifi(boolean connected) {
        // Only the Wi-Fi entry changes, and no connectivity broadcast is sent, whereas Android
        // notifies registered receivers when the network changes.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** starts an activity as the system would (over the one on top) and lets it settle */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        return launch(type, intent, -1);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent, int requestCode) throws InterruptedException {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null)
            below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        stack.push(controller);
        requestCodes.put(controller.get(), requestCode);
        controller.get().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            surfaces();
            return true;
        });
        controller.start();
        shadowOf(Looper.getMainLooper()).idle(); // a running local service connects before the first frame
        controller.postCreate(null).resume().visible();
        if (below != null) {
            below.stop();
            if (below.get().isFinishing())
                stack.remove(below.destroy());
        }
        surfaces();
        settle();
        return controller.get();
    }

    /** the next activity the app started, launched, or null */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            return null;
        ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(stack.peek().get()).peekNextStartedActivityForResult();
        int requestCode = forResult != null && forResult.intent.filterEquals(intent) ? shadowOf(stack.peek().get()).getNextStartedActivityForResult().requestCode : -1;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent, requestCode);
    }

    /** runs the main looper with its delayed tasks while network threads answer; finished activities leave the stack */
    public static void settle() throws InterruptedException {
        // Looper time passes here only while settle runs, unlike on a device, where it runs on its
        // own: 15 rounds of 200 ms give 3 s of looper time per call.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            while (!stack.isEmpty() && stack.peek().get().isFinishing())
                back();
            Thread.sleep(50);
        }
    }

    /** the top activity finished: it pauses, the one below restarts, gets the result and resumes, the top goes */
    private static void back() {
        ActivityController<? extends Activity> top = stack.pop();
        top.pause();
        surfaces(top.get().getWindow().getDecorView(), false);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.restart();
            shadowOf(Looper.getMainLooper()).idle();
            int requestCode = requestCodes.remove(top.get());
            if (requestCode >= 0)
                shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            below.resume();
        }
        top.stop().destroy();
        surfaces();
    }

    private static void surfaces() {
        for (ActivityController<? extends Activity> controller : stack)
            surfaces(controller.get().getWindow().getDecorView(), controller == stack.peek());
    }

    /** a SurfaceView has its surface while it is shown in the top activity's window */
    private static void surfaces(View view, boolean top) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            boolean shown = top && view.isShown();
            if (shown ? surfaces.add(holder) : surfaces.remove(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    if (shown) {
                        callback.surfaceCreated(holder);
                        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                surfaces(((ViewGroup) view).getChildAt(i), top);
    }
}
