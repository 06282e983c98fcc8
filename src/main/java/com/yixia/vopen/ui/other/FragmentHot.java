package com.yixia.vopen.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POHot;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;
import com.yixia.vopen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热点专题，点击进入专题内容
 */
public class FragmentHot extends FragmentVolleyPage<POHot> implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        bindMenuToggle(v);
        titleRight.setOnClickListener(this);
        titleText.setText(R.string.menu_hot);
        mListView.setOnItemClickListener(this);

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            mNoData.setVisibility(View.VISIBLE);
        } else {
            refresh();
        }
    }

    @Override
    protected String getRequestUrl() {
        return "http://courses.example/opencourse/get_hots?app_key=YOUR_APP_KEY" + BaseApi.getPager(mPage, mPageCount);
    }

    @Override
    protected List<POHot> loadData(JSONObject json) {
        ArrayList<POHot> result = new ArrayList<POHot>();
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            mCount = data.optInt("total");
            JSONArray array = data.optJSONArray("hots");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    result.add(new POHot(array.optJSONObject(i)));
                }
            }
        }
        return result;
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

    @Override
    public void onClick(View v) {
        if (v == titleRight) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        }
    }
}
