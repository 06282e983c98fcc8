package com.yixia.vopen.ui.category;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POSchool;
import com.yixia.vopen.ui.base.volley.FragmentMenuList;

import org.json.JSONObject;

/**
 * 学校列表，点击进入学校的课程
 */
public class FragmentSchool extends FragmentMenuList<POSchool> {

	@Override
	protected int getTitle() {
		return R.string.menu_school;
	}

	/** 0 学校，1 机构 */
	protected int getOrganization() {
		return 0;
	}

	@Override
	protected String getRequestUrl() {
		return "http://courses.example/opencourse/get_schools?app_key=YOUR_APP_KEY&is_organization=" + getOrganization()
				+ BaseApi.getPager(mPage, mPageCount);
	}

	@Override
	protected String getListKey() {
		return "schools";
	}

	@Override
	protected POSchool parse(JSONObject json) {
		return new POSchool(json);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_school, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		POSchool school = getItem(position);
		requestImage(school.picture_small, holder.icon);
		holder.title.setText(school.name);
		holder.summary.setText(school.brief);
		holder.count.setText(getString(R.string.branch_lessions, school.total_course));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), SchoolCourseActivity.class);
		intent.putExtra("school", getItem(position));
		startActivity(intent);
	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView title, summary, count;

		public ViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.icon);
			title = (TextView) v.findViewById(R.id.title);
			summary = (TextView) v.findViewById(R.id.summary);
			count = (TextView) v.findViewById(R.id.count);
		}
	}
}
