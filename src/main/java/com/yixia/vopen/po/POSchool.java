/*
 * Holds a school or organization record parsed from JSON. The ordering, organization and hidden
 * flags are kept as strings, with the values listed in the class comment.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *
 *         学校信息
 *         <p/>
 *         school_class_order取值示例：
 *         0：未排序；1：根据课程最后更新时间；2：根据课程总数；
 *         is_organization取值示例：
 *         0：否;
 *         1：是（机构）;
 *         hidden取值示例：
 *         0：显示;
 *         1：隐藏;
 */
public class POSchool implements Serializable {
    public String id;
    public String name;
    public String brief;
    public String picture; // 图片地址
    public String datetime_updated; // 更新时间戳
    public String picture_small;
    public int    total_course; // 在线课程总数
    /**
     * Kept as a string, so compare it against "0", "1" or "2" rather than against ints.
     */
    public String school_class_order;
    public String is_organization;
    public String hidden;

    public POSchool() {
    }

    /**
     * A null argument leaves every field at its Java default, null or 0, instead of throwing.
     * Otherwise each missing string key becomes the explicit empty-string fallback and
     * total_course becomes 0.
     */
    public POSchool(JSONObject j_school) {
        if (j_school != null) {
            id = j_school.optString("id", ""); // 学校ID
            name = j_school.optString("name", ""); // 学校
            brief = j_school.optString("brief", ""); // 介绍
            picture = j_school.optString("picture", ""); // 图片地址
            datetime_updated = j_school.optString("datetime_updated", ""); // 更新时间戳
            picture_small = j_school.optString("picture_small", "");
            total_course = j_school.optInt("total_course"); // 在线课程总数
            school_class_order = j_school.optString("school_class_order", "");
            is_organization = j_school.optString("is_organization", "");
            hidden = j_school.optString("hidden", "");
        }
    }
}
