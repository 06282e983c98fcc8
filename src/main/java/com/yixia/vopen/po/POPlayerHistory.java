/*
 * Stores one playback history entry in the ORMLite table vopen_player_history, with a generated
 * _id, the resume position and the video duration. An entry can be built from an online lesson
 * together with its course, or from a downloaded record, so both sources share one history shape.
 */
package com.yixia.vopen.po;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

/**
 * 播放历史实体
 */
@DatabaseTable(tableName = "vopen_player_history")
public class POPlayerHistory implements Serializable {

    @DatabaseField(generatedId = true)
    public long   _id;
    /**
     * 视频的url
     */
    @DatabaseField
    public String  url;
    /**
     * 课程ID
     */
    @DatabaseField
    public int    courseid;
    /**
     *          播放列表的主标题
     */
    @DatabaseField
    public String title;
    /**
     * 播放url对应的副标题
     */
    @DatabaseField
    public String subtitle;
    /**
     * up image url
     */
    @DatabaseField
    public String thumb;
    @DatabaseField
    public long updatetime;
    /**
     * 播放历史文件播放的时间点
     */
    @DatabaseField
    public float position;
    /**
     * 视频的时长
     */
    @DatabaseField
    public long duration;
    /**
     * 播放的课程的下标
     */
    @DatabaseField
    public int courseIndex;

    /**
     * Selection flag kept only in memory, not persisted.
     */
    public boolean checked = false;

    public POPlayerHistory() {
    }

    /**
     * Only url, title, thumb, courseIndex and courseid are filled; subtitle, updatetime, position
     * and duration keep their defaults.
     */
    public POPlayerHistory(POCourseLesson lesson, POCourse course) {
        url = lesson.getUrl();
        title = course.name;
        thumb = course.picture;
        courseIndex=lesson.number;
        courseid=lesson.course_id;
    }
    public POPlayerHistory(PODownload dowload) {
        url = dowload._data;
        // title is the last path segment of the download directory; for example, a directory
        // "/sdcard/videos/Physics" gives the title "Physics".
        File file=new File(dowload._directory);
        title = file.getName();
        thumb = dowload.thumb;
        courseIndex=dowload.ext1;
        courseid=dowload.external_id;
    }
}
