package com.yixia.vopen.ui.base.volley;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sina.eduvideo.R;
import com.yixia.vopen.ui.other.SearchActivity;
import com.yixia.vopen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 菜单打开的列表（学校、机构、学科、热点）：标题栏、搜索、无网络提示，数据为 {data:{total, 列表}} 分页
 */
public abstract class FragmentMenuList<T> extends FragmentVolleyPage<T> implements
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
		titleText.setText(getTitle());
		mListView.setOnItemClickListener(this);

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			mNoData.setVisibility(View.VISIBLE);
		} else {
			refresh();
		}
	}

	protected abstract int getTitle();

	/** data 里列表的名字 */
	protected abstract String getListKey();

	protected abstract T parse(JSONObject json);

	@Override
	protected List<T> loadData(JSONObject json) {
		ArrayList<T> result = new ArrayList<T>();
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			mCount = data.optInt("total");
			JSONArray array = data.optJSONArray(getListKey());
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					result.add(parse(array.optJSONObject(i)));
				}
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == titleRight) {
			startActivity(new Intent(getActivity(), SearchActivity.class));
		}
	}
}
