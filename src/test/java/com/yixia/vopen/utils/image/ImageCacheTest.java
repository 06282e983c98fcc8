package com.yixia.vopen.utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void memoryThenDiskHits() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        ImageCache cache = ImageCache.findOrCreateCache(activity, "imageFetcher");
        assertSame(cache, ImageCache.findOrCreateCache(activity, "imageFetcher"));

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        String key = "#W0#H0http://img.example/a.png";
        assertNull(cache.getBitmapFromMemCache(key));
        cache.addBitmapToCache(key, bitmap);
        assertSame(bitmap, cache.getBitmapFromMemCache(key));

        cache.clearMemoryCache();
        assertNull(cache.getBitmapFromMemCache(key));
        Bitmap fromDisk = cache.getBitmapFromDiskCache(key);
        assertNotNull(fromDisk);
        assertEquals(4, fromDisk.getWidth());
        assertSame(fromDisk, cache.getBitmapFromMemCache(key));

        cache.clearCaches();
        assertNull(cache.getBitmapFromDiskCache(key));
    }
}
