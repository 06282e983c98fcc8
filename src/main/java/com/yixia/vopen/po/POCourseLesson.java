/*
 * Holds one lesson of a course parsed from JSON, with its playback URLs, click counters and
 * download progress fields. The JSON constructor fills the server fields through opt getters, so
 * missing keys become 0 or an empty string. The download fields keep their initial values. getUrl
 * supplies the URL that POPlayerHistory records for a lesson.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *         课程课时信息
 */
public class POCourseLesson implements Serializable {
    public int    id;
    public String name;
    public String short_name;
    public int    vid;
    public int    number;
    public int    translated;
    public String picture;
    public String boke_url;
    public int    p_id;
    public int    t_id;
    public int    d_id;
    public int    day_click;
    public int    week_click;
    public int    month_click;
    public int    total_click;
    public int    course_id;
    public String datetime_updated;
    public int    teacher_id;
    public String ipad_url;
    public String android_url;
    public String playswfurl;
    
    // 下载相关
    public int downloadStatus = 4;
    public int downloadPercent;

    public POCourseLesson() {
    }

    public POCourseLesson(JSONObject jLesson) {
        id = jLesson.optInt("id");
        short_name = jLesson.optString("short_name");
        name = jLesson.optString("name");
        vid = jLesson.optInt("vid");
        number = jLesson.optInt("number");
        translated = jLesson.optInt("translated");
        picture = jLesson.optString("picture");
        boke_url = jLesson.optString("boke_url");
        p_id = jLesson.optInt("p_id");
        t_id = jLesson.optInt("t_id");
        d_id = jLesson.optInt("d_id");
        day_click = jLesson.optInt("day_click");
        week_click = jLesson.optInt("week_click");
        month_click = jLesson.optInt("month_click");
        total_click = jLesson.optInt("total_click");
        course_id = jLesson.optInt("course_id");
        // datetime_updated is read from the key "updated", not from "datetime_updated".
        datetime_updated = jLesson.optString("updated");
        teacher_id = jLesson.optInt("teacher_id");
        ipad_url = jLesson.optString("ipad_url");
        android_url = jLesson.optString("android_url");
        playswfurl=jLesson.optString("playswfurl");
    }
    
    /**
     * Returns ipad_url; android_url and playswfurl are parsed but not consulted here.
     */
    public String getUrl() {
        return ipad_url;
    }

}
