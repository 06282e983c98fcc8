package com.yixia.vopen.ui.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.PODiscipline;
import com.yixia.vopen.ui.base.fragment.FragmentTabs;
import com.yixia.vopen.ui.base.volley.FragmentMenuList;

import org.json.JSONObject;

/**
 * 学科分类，点击显示该学科的课程（最新、最热）
 */
public class FragmentDiscipline extends FragmentMenuList<PODiscipline> {

	@Override
	protected int getTitle() {
		return R.string.menu_category_index;
	}

	@Override
	protected String getRequestUrl() {
		return "http://courses.example/opencourse/get_disciplines?app_key=YOUR_APP_KEY" + BaseApi.getPager(mPage, mPageCount);
	}

	@Override
	protected String getListKey() {
		return "disciplines";
	}

	@Override
	protected PODiscipline parse(JSONObject json) {
		return new PODiscipline(json);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FragmentSchool.ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_school, null);
			holder = new FragmentSchool.ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FragmentSchool.ViewHolder) convertView.getTag();
		}
		PODiscipline discipline = getItem(position);
		requestImage(discipline.picture, holder.icon);
		holder.title.setText(discipline.name);
		holder.count.setText(getString(R.string.branch_lessions, discipline.total_course));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		args.putSerializable("discipline", getItem(position));
		Fragment branch = new FragmentBranch();
		branch.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.content, branch, "fragment").addToBackStack(null).commit();
	}

	/**
	 * 一个学科的课程，最新 / 最热两个标签
	 */
	public static class FragmentBranch extends FragmentTabs {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_branch, container, false);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);
			titleLeft.setImageResource(R.drawable.ic_tb_back);
			titleLeft.setOnClickListener(this);
			titleText.setText(((PODiscipline) getArguments().getSerializable("discipline")).name);
		}

		@Override
		protected Fragment getFragment(int position) {
			return FragmentBranchCourse.instantiate(getArguments(), position);
		}

		@Override
		protected int getTabCount() {
			return 2;
		}

		@Override
		public void onClick(View v) {
			if (v == titleLeft) {
				onBackPressed();
			} else {
				super.onClick(v);
			}
		}

		@Override
		public boolean onBackPressed() {
			getFragmentManager().popBackStack();
			return true;
		}
	}

	public static class FragmentBranchCourse extends SchoolCourseActivity.FragmentSchoolCourse {

		public static FragmentBranchCourse instantiate(Bundle args, int position) {
			FragmentBranchCourse fragment = new FragmentBranchCourse();
			Bundle bundle = new Bundle(args);
			bundle.putInt("position", position);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		protected String getRequestUrl() {
			PODiscipline discipline = (PODiscipline) getArguments().getSerializable("discipline");
			return "http://courses.example/opencourse/get_courses?discipline_id=" + discipline.id
					+ BaseApi.getPager(mPage, mPageCount) + "&order_by="
					+ (getArguments().getInt("position") == 1 ? "total_click" : "modified_at") + "%20DESC";
		}
	}
}
