/*
 * Loads a URL into an ImageView by checking memory on the calling thread, then disk and then the
 * network on a pool thread, and posts the result back to the main thread. The view's tag holds the
 * URL it last asked for, and a result is applied only if the tag still matches, so a reused view
 * never shows an image meant for an earlier URL. Without setImageCache nothing is cached and every
 * load goes to the network.
 */
package com.yixia.vopen.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.yixia.vdownloader.utils.IOUtils;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片到 ImageView：先内存缓存，再磁盘缓存，最后网络
 */
public class ImageFetcher {

    /**
     * Shared by all fetchers: at most three disk or network loads run at once, and later ones
     * queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageCache mImageCache;

    /**
     * The context is not used.
     */
    public ImageFetcher(Context context) {
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, 0);
    }

    public void loadImage(final String url, final ImageView imageView, int placeholder) {
        if (imageView == null)
            return;
        // A placeholder of 0 means none, and the view keeps its previous image until the new one
        // arrives.
        if (placeholder != 0)
            imageView.setImageResource(placeholder);
        // The tag is set before the empty check, so an empty url still voids any earlier pending
        // load for this view.
        imageView.setTag(url);
        if (StringUtils.isEmpty(url))
            return;
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch returns null and nothing is posted, so the placeholder stays.
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A view given another URL since this load began has a different tag,
                            // and this result is dropped.
                            if (url.equals(imageView.getTag()))
                                imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap fetch(String url) {
        // A disk hit is also put into memory by getBitmapFromDiskCache.
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(url);
        if (bitmap != null)
            return bitmap;
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            in = conn.getInputStream();
            // decodeStream gives null when the body is not an image; such a result is neither
            // cached nor shown.
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null && mImageCache != null)
                mImageCache.addBitmapToCache(url, bitmap);
        } catch (IOException e) {
            Logger.e(e);
        } finally {
            IOUtils.closeSilently(in);
        }
        return bitmap;
    }

    public void clearMemoryCache() {
        if (mImageCache != null)
            mImageCache.clearMemoryCache();
    }
}
