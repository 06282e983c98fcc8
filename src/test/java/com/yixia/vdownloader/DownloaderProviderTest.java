package com.yixia.vdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.yixia.vdownloader.provider.DownloaderProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloaderProviderTest {

    /**
     * Resolver of the app Robolectric creates for each test; every call here goes through the
     * provider registered for CONTENT_URI.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // the database outlives a test: leave no rows behind
        resolver.delete(DownloaderProvider.CONTENT_URI, "url like 'http://p/%'", null);
    }

    /**
     * Stores only url and _data; the provider fills in everything else, and the returned row URI
     * is what the first test queries directly.
     */
    private Uri insert(String url, File data) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("_data", data.getPath());
        return resolver.insert(DownloaderProvider.CONTENT_URI, v);
    }

    /**
     * Counts the rows matching a selection and closes the cursor before returning, so no cursor
     * stays open after a check.
     */
    private int count(String selection, String... args) {
        Cursor c = resolver.query(DownloaderProvider.CONTENT_URI, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertIsNotDoneAndEmptyUpdateChangesNothing() {
        Uri uri = insert("http://p/1", new File("x"));
        Cursor c = resolver.query(uri, new String[] { "status", "created_time", "updated_time" }, null, null, null);
        assertTrue(c.moveToFirst());
        // A fresh row has status 2, the same status DownloaderServiceTest waits for when a
        // download has been paused.
        assertEquals(2, c.getInt(0));
        // Neither timestamp was supplied by insert, so both positive values were set by the
        // provider.
        assertTrue(c.getLong(1) > 0 && c.getLong(2) > 0);
        c.close();

        // An update with empty ContentValues reports 0 rows, and the next check shows the row
        // still has status 2.
        assertEquals(0, resolver.update(DownloaderProvider.CONTENT_URI, new ContentValues(), "url=?", new String[] { "http://p/1" }));
        assertEquals(1, count("status=2 and url=?", "http://p/1"));
    }

    @Test
    public void deleteByUrlAndByIdRemovesFileAndResumeState() throws Exception {
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            // Builds the names 0.mp4, 0.mp4.obj, 2.mp4 and 2.mp4.obj: for example, i=1 gives
            // (1-1)+".mp4.obj", which is "0.mp4.obj", and i=3 gives "2.mp4.obj".
            files[i] = new File(RuntimeEnvironment.getApplication().getCacheDir(), i % 2 == 0 ? i + ".mp4" : (i - 1) + ".mp4.obj");
            files[i].createNewFile();
        }
        // The rows point only at the .mp4 files; their .obj companions are not stored in any row.
        insert("http://p/a", files[0]);
        Uri b = insert("http://p/b", files[2]);
        assertEquals(1, resolver.delete(DownloaderProvider.CONTENT_URI, "url = ?", new String[] { "http://p/a" }));
        // The second delete goes by row id, with the id taken back out of b's URI and no
        // selection.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(DownloaderProvider.CONTENT_URI, ContentUris.parseId(b)), null, null));
        assertEquals(0, count("url in (?,?)", "http://p/a", "http://p/b"));
        // All four files must be gone, including the .obj ones that no row named.
        for (File f : files)
            assertFalse(f.exists());
    }

    @Test
    public void sortOrderIsPassedThrough() {
        insert("http://p/1", new File("x"));
        insert("http://p/2", new File("y"));
        // "_id limit 1" is given as the sort order; a count of 1 with at least two rows present
        // shows that the limit reached the SQL.
        Cursor c = resolver.query(DownloaderProvider.CONTENT_URI, new String[] { "_id" }, null, null, "_id limit 1");
        assertEquals(1, c.getCount());
        c.close();
    }
}
