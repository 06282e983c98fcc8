/*
 * Stores one search keyword as a row of vopen_search_history, with a generated _id and a long
 * updatetime.
 */
package com.yixia.vopen.po;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 搜索历史
 */
@DatabaseTable(tableName = "vopen_search_history")
public class POSearchHistory {

    /**
     * 编号
     */
    @DatabaseField(generatedId = true)
    public long   _id;
    /**
     * 搜索keys
     */
    @DatabaseField
    public String key;
    @DatabaseField
    public long   updatetime;
}
