/*
 * Holds the data for the top of the home page, parsed from JSON. The nested "more" object is
 * parsed as a POSchool; more stays null when that key is missing or is not an object. The string
 * fields default to empty strings.
 */
package com.yixia.vopen.po;

import org.json.JSONObject;

/**
 * 首页顶部数据结构
 */
public class POHome {

    public String title;
    public String desc;
    public String img_thumb;
    public POSchool more;
    public String img_short_title;
    public String img_short_desc;

    public POHome() {
    }

    public POHome(JSONObject jHome) {
        title = jHome.optString("title");
        desc = jHome.optString("desc");
        img_thumb = jHome.optString("img_thumb");
        JSONObject moreJsonObject = jHome.optJSONObject("more");
        if (moreJsonObject != null) {
            more = new POSchool(moreJsonObject);
        }
        img_short_title = jHome.optString("img_short_title");
        img_short_desc = jHome.optString("img_short_desc");
    }

}
