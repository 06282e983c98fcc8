package com.yixia.vopen.ui.other;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POHot;
import com.yixia.vopen.ui.base.volley.FragmentMenuList;

import org.json.JSONObject;

/**
 * 热点专题，点击进入专题内容
 */
public class FragmentHot extends FragmentMenuList<POHot> {

    @Override
    protected int getTitle() {
        return R.string.menu_hot;
    }

    @Override
    protected String getRequestUrl() {
        return "http://courses.example/opencourse/get_hots?app_key=YOUR_APP_KEY" + BaseApi.getPager(mPage, mPageCount);
    }

    @Override
    protected String getListKey() {
        return "hots";
    }

    @Override
    protected POHot parse(JSONObject json) {
        return new POHot(json);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_hot, null);
        }
        POHot hot = getItem(position);
        requestImage(hot.img_thumb, (ImageView) convertView.findViewById(R.id.icon));
        ((TextView) convertView.findViewById(R.id.title)).setText(hot.title);
        ((TextView) convertView.findViewById(R.id.time)).setText(hot.mtime);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), HotActivity.class);
        intent.putExtra("hot", getItem(position));
        startActivity(intent);
    }
}
