/*
 * Serves as the base for activities. It starts and binds a download service, lazily builds an
 * image fetcher that its fragments borrow, and exposes an Observable that pushes change notices to
 * attached fragments. The service is started in onCreate, bound in onStart and unbound in onStop.
 * The connection callbacks fill in the downloader reference, so getDownloader returns null until
 * the bind completes. setContentView also looks up the shared title-bar views, and finish always
 * plays a slide-out transition.
 */
package com.yixia.vopen.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.umeng.analytics.MobclickAgent;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vopen.utils.image.ImageCache;
import com.yixia.vopen.utils.image.ImageFetcher;

import java.util.Observable;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Starts true and is returned by hasFinished; this is independent of the isLoadOver flag each
     * fragment keeps.
     */
    public volatile boolean isLoadOver = true;
    protected volatile boolean isRefresh = false;

    /**
     * java.util.Observable only notifies observers when its changed flag is set, so without
     * setChanged these calls would reach no one. clearChanged restores the flag so each later call
     * behaves the same.
     */
    public Observable mObservable = new Observable() {

        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
            clearChanged();
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
            clearChanged();
        }

    };

    protected static final String EXTRA_ID = "id";
    protected static final String EXTRA_ACTION = "action";

    protected ImageView titleLeft;
    protected ImageView titleRight;
    protected TextView titleText;

    /**
     * Stays null until resetImageFetcher runs; fragments read this field directly and fall back to
     * resetImageFetcher when it is still null.
     */
    public ImageFetcher mImageFetcher;

    private boolean mServiceConnected = false;
    /**
     * Holds bindService's return value, so onStop unbinds only a connection that was actually
     * bound; unbinding an unbound connection throws IllegalArgumentException.
     */
    private boolean mServiceBinded = false;
    private DownloaderService mDownloader;
    /**
     * The key under which ImageCache.findOrCreateCache looks up or creates the image cache.
     */
    private static final String IMAGE_FETCHER = "imageFetcher";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetImageFetcher();
        // A started service stays running after every client unbinds in onStop, until it is
        // stopped.
        startService(new Intent(this, DownloaderService.class));
        resetImageFetcher();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The downloader reference
        // arrives later, through mDownloaderConnection.
        mServiceBinded = bindService(new Intent(this, DownloaderService.class), mDownloaderConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mServiceBinded) {
            unbindService(mDownloaderConnection);
            mServiceBinded = false;
        }
    }

    private ServiceConnection mDownloaderConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only for a binder returned by the service in this same
            // process.
            mDownloader = ((DownloaderService.LocalBinder) service).getService();
            mServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies unexpectedly, so getDownloader returns null
            // until a reconnect.
            mDownloader = null;
            mServiceConnected = false;
        }
    };

    /**
     * Default hook for subclasses; it returns false unless overridden.
     */
    protected boolean hasAutoRefresh() {
        return false;
    }

    protected boolean hasFinished() {
        return isLoadOver;
    }

    /**
     * Does nothing while no fetcher exists.
     */
    public void requestImage(String url, ImageView iv) {
        if (mImageFetcher != null) {
            mImageFetcher.loadImage(url, iv);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mImageFetcher != null) {
            mImageFetcher.clearMemoryCache();
        }
    }

    /**
     * findViewById returns null for any title id the layout lacks, so subclasses must null-check
     * these fields.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        titleLeft = (ImageView) findViewById(R.id.titleLeft);
        titleRight = (ImageView) findViewById(R.id.titleRight);
        titleText = (TextView) findViewById(R.id.titleText);
    }

    /**
     * Creates a fetcher only when none exists; otherwise it returns the same instance, so repeated
     * calls never replace it.
     */
    public ImageFetcher resetImageFetcher() {
        if (mImageFetcher == null) {
            mImageFetcher = getImageFetcher(this);
        }
        return mImageFetcher;
    }


    /**
     * Builds a new fetcher tied to the given activity, backed by the cache found or created under
     * IMAGE_FETCHER.
     */
    public static ImageFetcher getImageFetcher(FragmentActivity activity) {
        final ImageFetcher imageFetcher = new ImageFetcher(activity);
        imageFetcher.setImageCache(ImageCache.findOrCreateCache(activity, IMAGE_FETCHER));
        return imageFetcher;
    }

    /**
     * Adds the flag that turns the screen on when this window is shown.
     */
    protected void setWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Each overload starts the given activity class, putting at most one extra under the given
     * key.
     */
    public void startActivity(Class<?> clazz, String name, int value) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra(name, value);
        startActivity(intent);
    }

    public void startActivity(Class<?> clazz, String name, String value) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra(name, value);
        startActivity(intent);
    }

    public void startActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    @Override
    public void finish() {
        super.finish();
        // The transition must be overridden right after finish so that it replaces the default
        // exit animation.
        animFinishActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is resumed here and paused in onPause, so the two calls stay
        // paired with the activity's visible lifetime.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void animFinishActivity() {
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
    }

    /**
     * Returns null before the service connects, and after it disconnects.
     */
    public DownloaderService getDownloader() {
        return mDownloader;
    }

}
