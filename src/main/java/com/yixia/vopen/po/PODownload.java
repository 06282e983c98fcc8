/*
 * Maps one downloaded video to a row of the ORMLite table "videos"; only the fields marked
 * @DatabaseField are stored. POPlayerHistory can turn a record into a history entry.
 */
package com.yixia.vopen.po;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 下载记录
 */
@DatabaseTable(tableName = "videos")
public class PODownload {
    @DatabaseField
    public int    _id;
    @DatabaseField
    public String url;
    @DatabaseField
    public String _directory;
    public int info = 0;// TODO 0介绍还是1完整模式
    @DatabaseField
    public int external_id;// 关联ID
    @DatabaseField
    public String _data; //文件下载地址(如果是交换字段，可直接mp4或字符串)
    @DatabaseField
    public String thumb; // 视频缩略图地址
    @DatabaseField
    public int ext1; // 关联下标，如果为0，视频为完整视频，没有下标
    @DatabaseField
    public String title;
    @DatabaseField
    public int watched;
    @DatabaseField
    public int status;
    @DatabaseField
    public int percent;
    @DatabaseField
    public int download_rate;
    @DatabaseField
    public long created_time;
    @DatabaseField
    public long updated_time;

    public boolean checked = false;

    public PODownload() {
    }
}
