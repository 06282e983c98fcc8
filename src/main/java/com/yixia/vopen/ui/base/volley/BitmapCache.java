/*
 * Adapts ImageCache to Volley's ImageLoader cache. Lookups try memory first and fall back to disk.
 * Stores and clears go straight to the cache found or created under the imageFetcher key.
 */
package com.yixia.vopen.ui.base.volley;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.utils.image.ImageCache;

public class BitmapCache implements ImageLoader.ImageCache {
    private ImageCache mImageCache;
    private static final String IMAGE_FETCHER = "imageFetcher";

    public BitmapCache(FragmentActivity context) {
        mImageCache = ImageCache.findOrCreateCache(context, IMAGE_FETCHER);
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(url);
        }
        // Disk is read only on a memory miss or a recycled bitmap; if the disk read throws, the
        // error is logged and the memory result, possibly null, is returned.
        if (mImageCache != null && (bitmap == null || bitmap.isRecycled())) {
            try {
                bitmap = mImageCache.getBitmapFromDiskCache(url);
            } catch (IllegalStateException ex) {
                Logger.e(ex);
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (mImageCache != null) {
            mImageCache.addBitmapToCache(url, bitmap);
        }
    }

    public void cleanCache() {
        if (mImageCache != null) {
            mImageCache.clearCaches();
        }
    }
}
