/*
 * Holds a course teacher parsed from JSON, with all ids stored as strings. The constructor reads
 * only id, name, picture, brief and datetime_updated, so the other fields stay null, and missing
 * keys among those five become empty strings.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 
 *  课程讲师信息
 */
public class POTeacher implements Serializable {

    public String id;
    public String code;
    public String name;
    public String school_id;
    public String picture;
    public String weibo_id;
    public String introduction;
    public String brief;
    public String p_id;
    public String t_id;
    public String d_id;
    public String lesson_id;
    public String course_id;
    public String datetime_created;
    public String datetime_updated;

    public POTeacher() {
    }

    public POTeacher(JSONObject jTeacher) {
        id = jTeacher.optString("id");
        name = jTeacher.optString("name");
        picture = jTeacher.optString("picture");
        brief = jTeacher.optString("brief");
        datetime_updated = jTeacher.optString("datetime_updated");
    }

}
