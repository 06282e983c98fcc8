/*
 * Holds one slider item parsed from JSON. Each string field falls back to an empty string when its
 * key is absent, and the class is Serializable so the item can be passed as a single object.
 */
package com.yixia.vopen.po;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 首页滑动条数据结构
 */
public class POHot implements Serializable {
    public String title;
    public String content;
    public String image;
    public String mtime;
    public String img_thumb;

    public POHot() {
    }

    public POHot(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        content = jsonObject.optString("content");
        image = jsonObject.optString("image");
        mtime = jsonObject.optString("mtime");
        img_thumb = jsonObject.optString("img_thumb");
    }

}
