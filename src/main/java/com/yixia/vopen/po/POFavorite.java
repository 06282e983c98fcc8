/*
 * Stores a favourite course as an ORMLite row whose _id the database generates, built from a
 * snapshot of a POCourse.
 */
package com.yixia.vopen.po;

import android.content.res.Resources;

import com.j256.ormlite.field.DatabaseField;
import com.sina.eduvideo.R;

/**
 * 收藏的课程实体
 */
public class POFavorite {

    @DatabaseField(generatedId = true)
    public long   _id;
    /**
     * 课程id
     */
    @DatabaseField
    public int    courseid;
    /**
     * 课程标题
     */
    @DatabaseField
    public String title;
    @DatabaseField
    public String subtitle;
    /**
     * 课程图片
     */
    @DatabaseField
    public String thumb;
    @DatabaseField
    public long   updatetime;
    /**
     * Selection flag kept only in memory, not stored.
     */
    public boolean checked = false;

    public POFavorite() {
    }

    /**
     * subtitle is formatted from the search_course_update string resource with lesson_count as its
     * argument, and updatetime is set to the current time in milliseconds.
     */
    public POFavorite(POCourse course, Resources res) {
        courseid = course.id;
        title = course.name;
        subtitle = res.getString(R.string.search_course_update, course.lesson_count);
        thumb = course.picture;
        updatetime = System.currentTimeMillis();
    }

}
