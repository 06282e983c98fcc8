/*
 * Holds one course parsed from a JSON object, including its click counters, translation counts and
 * the nested teacher and school records. The JSON constructor reads fields with opt getters, so a
 * missing key leaves 0 or an empty string instead of throwing. POTeacher and POSchool are also
 * Serializable, so the whole object graph can be serialized.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 
 * 课程信息
 */
public class POCourse implements Serializable {
    public int    id;
    public String name;
    public String shortname;
    public String english_name;
    public String picture;
    public String class_time;
    public int    day_click;
    public int    week_click;
    public int    month_click;
    public int    total_click;
    public String school_name;
    public int    school_id;
    public String brief;
    public String translated;
    public int    last_translated;
    public int    translated_count;
    public int    lesson_count;
    public int    discipline_id;
    public int    language_id;
    public String datetime_updated;
    public String modified_at;
    /**
     * 教授信息
     */
    public POTeacher teacher;
    /**
     * 学校所属信息
     */
    public POSchool  school;

    public POCourse() {
    }

    /**
     * Missing keys fall back to 0 for int fields and to an empty string for String fields;
     * english_name is not read here and stays null.
     */
    public POCourse(JSONObject jCourse) {
        id = jCourse.optInt("id");
        name = jCourse.optString("name");
        shortname = jCourse.optString("shortname");
        picture = jCourse.optString("picture");
        class_time = jCourse.optString("class_time");
        day_click = jCourse.optInt("day_click");
        week_click = jCourse.optInt("week_click");
        month_click = jCourse.optInt("month_click");
        total_click = jCourse.optInt("total_click");
        school_name = jCourse.optString("school_name");
        school_id = jCourse.optInt("school_id");
        brief = jCourse.optString("brief");
        translated = jCourse.optString("translated");
        last_translated = jCourse.optInt("last_translated");
        translated_count = jCourse.optInt("translated_count");
        lesson_count = jCourse.optInt("lesson_count");
        discipline_id = jCourse.optInt("discipline_id");
        language_id = jCourse.optInt("language_id");
        datetime_updated = jCourse.optString("datetime_updated");
        modified_at = jCourse.optString("modified_at");
        // Only the first entry of the teachers array is kept. An absent key, a null or empty
        // array, or a first element that is not an object leaves teacher null. For example,
        // teachers [{"name":"A"},{"name":"B"}] yields a teacher built from the first object only.
        if (jCourse.has("teachers")) {
            JSONArray jTeachers = jCourse.optJSONArray("teachers");
            if (jTeachers != null && jTeachers.length() > 0) {
                JSONObject jTeacher = jTeachers.optJSONObject(0);
                if (jTeacher != null) {
                    teacher = new POTeacher(jTeacher);
                }
            }
        }
        // school stays null when the key is absent or its value is not a JSON object.
        if (jCourse.has("school")) {
            JSONObject jSchool = jCourse.optJSONObject("school");
            if (jSchool != null) {
                school = new POSchool(jSchool);
            }
        }
    }

}
