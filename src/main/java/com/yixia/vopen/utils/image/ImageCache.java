/*
 * Two-level bitmap cache: an LruCache in memory capped at an eighth of the heap limit, and PNG
 * files in a per-name directory under the app's cache dir, each named by Crypto.md5 of its key.
 * findOrCreateCache hands out one instance per uniqueName for the whole process, so every caller
 * using that name shares both levels. A disk read refills memory, and addBitmapToCache writes to
 * both levels.
 */
package com.yixia.vopen.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import com.yixia.vdownloader.utils.Crypto;
import com.yixia.vdownloader.utils.IOUtils;
import com.yixia.vopen.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 图片缓存：内存 (LruCache) + 磁盘 (应用缓存目录/uniqueName)
 */
public class ImageCache {

    /**
     * Process-wide registry keyed by uniqueName; it is read and written only inside the
     * synchronized findOrCreateCache.
     */
    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    private ImageCache(File diskCacheDir) {
        mDiskCacheDir = diskCacheDir;
        // The cap is in bytes, the same unit sizeOf returns. With a 64 MB heap limit it is 8 MB,
        // about 209 bitmaps of 100×100 ARGB_8888.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bytes per row times rows: 100×100 ARGB_8888 is 400 × 100 = 40,000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
        ImageCache cache = sCaches.get(uniqueName);
        if (cache == null) {
            // Only the application context's cache dir is taken from the activity; the directory
            // itself is created on the first write.
            cache = new ImageCache(new File(activity.getApplicationContext().getCacheDir(), uniqueName));
            sCaches.put(uniqueName, cache);
        }
        return cache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = getDiskFile(key);
        if (!file.exists())
            return null;
        // decodeFile returns null for an unreadable or non-image file; then nothing enters memory
        // and null is returned.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null)
            mMemoryCache.put(key, bitmap);
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        mMemoryCache.put(key, bitmap);
        File file = getDiskFile(key);
        // An existing file for the key is kept, so a new bitmap under the same key reaches memory
        // while the disk keeps the first one.
        if (file.exists())
            return;
        FileOutputStream out = null;
        try {
            mDiskCacheDir.mkdirs();
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the written file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.e(e);
        } finally {
            IOUtils.closeSilently(out);
        }
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    public void clearCaches() {
        clearMemoryCache();
        File[] files = mDiskCacheDir.listFiles();
        // listFiles gives null when the directory was never created. Memory is cleared first, then
        // each file in the directory is deleted.
        if (files != null)
            for (File file : files)
                file.delete();
    }

    private File getDiskFile(String key) {
        return new File(mDiskCacheDir, Crypto.md5(key));
    }
}
