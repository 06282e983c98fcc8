/*
 * Shows the school passed in the "school" extra as a header, with two swipeable course lists for
 * it: page 0 sorted by modification time, page 1 by clicks. onCreate reads the school, fills the
 * header, sets the pager adapter and then clicks the first tab. Each FragmentSchoolCourse gets the
 * activity's extras plus its position, and reads the school back from them to build its request.
 * Tabs and pager stay in step both ways: onClick moves the pager, and onPageSelected checks the
 * matching tab.
 */
package com.yixia.vopen.ui.category;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POSchool;
import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.other.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolCourseActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Null if the extra is missing or fails the cast; the header is then left unfilled.
	 */
	private POSchool mCollege;

	private RadioButton mTabNews;
	private RadioButton mTabHot;
	protected ViewPager mViewPager;

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Keeps the two radio tabs in step when the page changes by a swipe; the adapter has
			// only two pages, so only positions 0 and 1 arrive.
			switch (position) {
			case 0:
				mTabNews.setChecked(true);
				break;

			case 1:
				mTabHot.setChecked(true);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_course);

		try {
			// Any failure reading or casting the extra is ignored and leaves mCollege null.
			mCollege = (POSchool) getIntent().getSerializableExtra("school");
		} catch (Exception ex) {
		}

		mTabNews = (RadioButton) findViewById(R.id.tab_news);
		mTabHot = (RadioButton) findViewById(R.id.tab_hot);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		mTabNews.setOnClickListener(this);
		mTabHot.setOnClickListener(this);
		titleLeft.setOnClickListener(this);
		titleRight.setOnClickListener(this);

		titleLeft.setImageResource(R.drawable.ic_tb_back);

		loadSchoolData();

		// The adapter is set before the tab click, so setCurrentItem(0) has pages to select.
		initPageAdapter();

		// initial view position
		mTabNews.performClick();
	}

	private void loadSchoolData() {
		if (mCollege != null) {
			titleText.setText(mCollege.name);

			// build data
			ImageView cover = (ImageView) findViewById(R.id.cover);
			requestImage(mCollege.picture, cover);

			((TextView) findViewById(R.id.title)).setText(mCollege.name);
			((TextView) findViewById(R.id.summary)).setText(mCollege.brief);
		}
	}

	private void initPageAdapter() {
		mViewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// The extras carry the "school" object that each page reads back; position selects
				// the sort order.
				return FragmentSchoolCourse.instantiate(getIntent().getExtras(),
						position);
			}

			@Override
			public int getCount() {
				// Fixed at two pages, matching the two tabs and the two orders in getRequestUrl.
				return 2;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the four views given this listener in onCreate.
		if (mTabNews == v) {
			mViewPager.setCurrentItem(0);
		} else if (mTabHot == v) {
			mViewPager.setCurrentItem(1);
		} else if (titleLeft == v) {
			this.finish();
		} else if (titleRight == v) {
			startActivity(SearchActivity.class);
		}
	}

	public static class FragmentSchoolCourse extends
			FragmentVolleyPage<POCourse> implements AdapterView.OnItemClickListener {
		private POSchool mCollege;
		private int position;

		public static FragmentSchoolCourse instantiate(Bundle args, int position) {
			FragmentSchoolCourse fragment = new FragmentSchoolCourse();
			// A null bundle is replaced so the position can still be stored.
			if (args == null)
				args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
			return inflater.inflate(R.layout.include_listview, container, false);
		}

		@Override
		public void onViewCreated(View v, Bundle savedInstanceState) {
			super.onViewCreated(v, savedInstanceState);

			// Both the school and the position come from the bundle built in instantiate.
			mCollege = (POSchool) getArguments().getSerializable("school");
			position = getArguments().getInt("position");

			mListView.setOnItemClickListener(this);

			refresh();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchActivity.ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_course, null);
				viewHolder = new SearchActivity.ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SearchActivity.ViewHolder) convertView.getTag();
			}

			POCourse course = getItem(position);

			requestImage(course.picture, viewHolder.icon);
			viewHolder.title.setText(course.name);
			viewHolder.subtitle.setText(getString(
					R.string.search_course_update, course.lesson_count));
			viewHolder.time.setText(course.modified_at);

			return convertView;
		}

		@Override
		protected String getRequestUrl() {
			// Example: position 1 appends &order_by=total_click%20DESC after the pager parameters;
			// every other position sorts by modified_at.
			String url = "http://courses.example/opencourse/get_courses?school_id=" + mCollege.id
					+ BaseApi.getPager(mPage, mPageCount);
			if (position == 1) {
				url += "&order_by=total_click%20DESC";
			} else {
				url += "&order_by=modified_at%20DESC";
			}
			return url;
		}

		@Override
		protected List<POCourse> loadData(JSONObject json) {
			ArrayList<POCourse> result = new ArrayList<POCourse>();
			JSONObject data = json.optJSONObject("data");

			if (data != null) {
				// The server's total is kept in mCount for the paging base class; missing data or
				// a missing courses array yields an empty list.
				mCount = data.optInt("total");

				JSONArray array = data
						.optJSONArray("courses");
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject jCourse = array.optJSONObject(i);
						POCourse course = new POCourse(jCourse);
						result.add(course);
					}
				}
			}

			return result;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Opens the tapped course by its id, with the course name as the title.
			Intent intent = new Intent(getActivity(), CourseActivity.class);
			intent.putExtra("courseid", getItem(position).id);
			intent.putExtra("title", getItem(position).name);
			startActivity(intent);
		}

	}
}
