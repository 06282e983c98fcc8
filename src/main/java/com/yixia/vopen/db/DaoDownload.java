package com.yixia.vopen.db;

import com.j256.ormlite.dao.Dao;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.PODownload;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录（videos 表，由下载内容提供者写入）。状态 0 完成，1 下载中，2 暂停，3 失败
 */
public class DaoDownload {

    /** 未完成的下载 */
    public static List<PODownload> queryDownloading() {
        return query(false);
    }

    /** 已完成的下载 */
    public static List<PODownload> queryDownloaded() {
        return query(true);
    }

    private static List<PODownload> query(boolean done) {
        try {
            Dao<PODownload, Object> dao = DbHelper.getHelper(VOpenApplication.getContext()).getDao(PODownload.class);
            if (done)
                return dao.queryBuilder().orderBy("_id", true).where().eq("status", 0).query();
            return dao.queryBuilder().orderBy("_id", true).where().ne("status", 0).query();
        } catch (SQLException e) {
            Logger.e(e);
            return new ArrayList<PODownload>();
        }
    }
}
