/*
 * Tests DbHelper's generic create, query, ordered listing, update and remove on favorites and
 * player history, and how DaoDownload splits video rows by status. The last test writes rows
 * straight into DbHelper.TABLE_VIDEOS through the SQLite handle from DbHelper.getHelper, and then
 * reads them back only through DaoDownload.
 */
package com.yixia.vopen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.po.PODownload;
import com.yixia.vopen.po.POFavorite;
import com.yixia.vopen.po.POPlayerHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Builds an unsaved favorite whose title comes from its id, so a later query can be checked by
     * title: courseid 2 gives "course 2".
     */
    private static POFavorite favorite(int courseid, long updatetime) {
        POFavorite f = new POFavorite();
        f.courseid = courseid;
        f.title = "course " + courseid;
        f.updatetime = updatetime;
        return f;
    }

    @Test
    public void createQueryOrderAndRemove() {
        DbHelper<POFavorite> db = new DbHelper<POFavorite>();
        // The update times 100, 300 and 200 are out of id order. The expected order 2, 3, 1 can
        // therefore only come from sorting on updatetime from high to low (300, 200, 100), not
        // from insertion order.
        POFavorite a = favorite(1, 100), b = favorite(2, 300), c = favorite(3, 200);
        // create returns 1 here, one inserted row.
        assertEquals(1, db.create(a));
        db.create(b);
        db.create(c);
        assertEquals("course 2", db.query(POFavorite.class, "courseid", 2).title);
        // A key with no matching row gives null rather than an exception.
        assertNull(db.query(POFavorite.class, "courseid", 9));

        List<POFavorite> all = db.queryForAllOrderby(POFavorite.class, "updatetime");
        assertEquals(Arrays.asList(2, 3, 1), Arrays.asList(all.get(0).courseid, all.get(1).courseid, all.get(2).courseid));

        // The bulk remove returns the number of rows it deleted, 2 for a and b. The single remove
        // of c returns 1, which leaves the table empty.
        assertEquals(2, db.remove(POFavorite.class, Arrays.asList(a, b)));
        assertEquals(1, db.remove(c));
        assertEquals(0, db.queryForAllOrderby(POFavorite.class, "updatetime").size());
    }

    @Test
    public void updateByEntityAndByColumn() {
        DbHelper<POPlayerHistory> db = new DbHelper<POPlayerHistory>();
        POPlayerHistory h = new POPlayerHistory();
        h.courseid = 7;
        h.courseIndex = 1;
        db.create(h);
        // courseIndex is changed after the row exists, so update(h) has to rewrite that row (it
        // returns 1). The final read shows that 3 survived the column update that follows.
        h.courseIndex = 3;
        assertEquals(1, db.update(h));

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("position", 0.5f);
        values.put("duration", 60000L);
        // The map update changes only position and duration, on rows whose courseid is 7. courseid
        // 8 matches no row, so that call returns 0.
        assertEquals(1, db.update(POPlayerHistory.class, values, "courseid", 7));
        assertEquals(0, db.update(POPlayerHistory.class, values, "courseid", 8));

        POPlayerHistory read = db.query(POPlayerHistory.class, "courseid", 7);
        assertEquals(3, read.courseIndex);
        assertEquals(0.5f, read.position, 0f);
        assertEquals(60000L, read.duration);
    }

    @Test
    public void daoDownloadSplitsDoneFromUnfinished() {
        // The five inserts carry statuses 0, 1, 2, 3 and 0, so status 0 appears twice and each
        // other status once.
        android.database.sqlite.SQLiteDatabase sql = DbHelper.getHelper(VOpenApplication.getContext()).getWritableDatabase();
        for (int status : new int[]{0, 1, 2, 3, 0}) {
            ContentValues v = new ContentValues();
            v.put("url", "http://v/" + status);
            v.put("status", status);
            sql.insert(DbHelper.TABLE_VIDEOS, null, v);
        }
        // This row has no status column set at all.
        ContentValues noStatus = new ContentValues();
        noStatus.put("url", "http://v/new");
        sql.insert(DbHelper.TABLE_VIDEOS, null, noStatus);

        List<PODownload> done = DaoDownload.queryDownloaded();
        List<PODownload> unfinished = DaoDownload.queryDownloading();
        // The two done rows match the two status 0 rows, the status the download tests read as
        // finished. The four unfinished rows are statuses 1, 2 and 3 plus the row without a
        // status, which is listed last and reads as status 2.
        assertEquals(2, done.size());
        assertEquals(4, unfinished.size());
        assertEquals("http://v/new", unfinished.get(3).url);
        assertEquals(2, unfinished.get(3).status);
    }
}
