/*
 * Holds one discipline category parsed from JSON. id and total_video are kept as strings, while
 * total_course is read as an int that defaults to 0 when missing.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 * 
 *         学科分类
 */
public class PODiscipline implements Serializable {
    public String id;
    public String name;
    public String total_video;
    public String picture;
    public int total_course;    //课程总数

    public PODiscipline() {
    }

    public PODiscipline(JSONObject jDiscipline) {
        id = jDiscipline.optString("id");
        name = jDiscipline.optString("name");
        total_video = jDiscipline.optString("total_video");
        picture = jDiscipline.optString("picture");
        total_course = jDiscipline.optInt("total_course");
    }
}
