/*
 * A paged course-list fragment built on FragmentVolleyPage whose three overrides all return null:
 * no row view, no request URL and no parsed course list.
 */
package com.yixia.vopen.ui.other;

import android.view.View;
import android.view.ViewGroup;

import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;

import java.util.List;

import org.json.JSONObject;

public class FragmentNew extends FragmentVolleyPage<POCourse> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    protected List<POCourse> loadData(JSONObject json) {
        return null;
    }

}
