package com.yixia.vopen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.POFavorite;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.po.POSearchHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作 (OrmLite)。收藏、播放历史、搜索历史，以及下载内容提供者的 videos 表都在同一个数据库里。
 */
public class DbHelper<T> {

    public static final String DATABASE_NAME = "vopen.db";
    private static final int DATABASE_VERSION = 1;

    /** 下载表，由 DownloaderProvider 写入，DaoDownload 读取 */
    public static final String TABLE_VIDEOS = "videos";

    private static OpenHelper sHelper;

    public static synchronized OpenHelper getHelper(Context ctx) {
        // 每个应用进程一个（测试里每次启动都是新的应用）
        if (sHelper == null || sHelper.context != ctx.getApplicationContext())
            sHelper = new OpenHelper(ctx.getApplicationContext());
        return sHelper;
    }

    @SuppressWarnings("unchecked")
    private Dao<T, Object> getDao(Class<T> clazz) throws SQLException {
        return (Dao<T, Object>) getHelper(VOpenApplication.getContext()).getDao(clazz);
    }

    /** 第一条 column = value 的记录，没有返回 null */
    public T query(Class<T> clazz, String column, Object value) {
        try {
            return getDao(clazz).queryBuilder().where().eq(column, value).queryForFirst();
        } catch (SQLException e) {
            Logger.e(e);
            return null;
        }
    }

    /** 按 column 倒序（最新的在前） */
    public List<T> queryForAllOrderby(Class<T> clazz, String column) {
        try {
            return getDao(clazz).queryBuilder().orderBy(column, false).query();
        } catch (SQLException e) {
            Logger.e(e);
            return new ArrayList<T>();
        }
    }

    @SuppressWarnings("unchecked")
    public int create(T t) {
        try {
            return getDao((Class<T>) t.getClass()).create(t);
        } catch (SQLException e) {
            Logger.e(e);
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public int update(T t) {
        try {
            return getDao((Class<T>) t.getClass()).update(t);
        } catch (SQLException e) {
            Logger.e(e);
            return -1;
        }
    }

    /** UPDATE ... SET values WHERE column = value */
    public int update(Class<T> clazz, Map<String, Object> values, String column, Object value) {
        try {
            UpdateBuilder<T, Object> builder = getDao(clazz).updateBuilder();
            for (Map.Entry<String, Object> entry : values.entrySet())
                builder.updateColumnValue(entry.getKey(), entry.getValue());
            builder.where().eq(column, value);
            return builder.update();
        } catch (SQLException e) {
            Logger.e(e);
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public int remove(T t) {
        try {
            return getDao((Class<T>) t.getClass()).delete(t);
        } catch (SQLException e) {
            Logger.e(e);
            return -1;
        }
    }

    public int remove(Class<T> clazz, Collection<T> items) {
        try {
            return getDao(clazz).delete(items);
        } catch (SQLException e) {
            Logger.e(e);
            return -1;
        }
    }

    public static class OpenHelper extends OrmLiteSqliteOpenHelper {

        private final Context context;

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource source) {
            try {
                TableUtils.createTableIfNotExists(source, POFavorite.class);
                TableUtils.createTableIfNotExists(source, POPlayerHistory.class);
                TableUtils.createTableIfNotExists(source, POSearchHistory.class);
            } catch (SQLException e) {
                Logger.e(e);
            }
            // PODownload 的 _id 不是 ormlite 的主键，所以用 SQL 建表
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VIDEOS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, _directory TEXT,"
                    + " external_id INTEGER, _data TEXT, thumb TEXT, ext1 INTEGER, title TEXT, watched INTEGER DEFAULT 0,"
                    + " status INTEGER NOT NULL DEFAULT 2, percent INTEGER DEFAULT 0, download_rate INTEGER DEFAULT 0,"
                    + " created_time INTEGER, updated_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        }
    }
}
