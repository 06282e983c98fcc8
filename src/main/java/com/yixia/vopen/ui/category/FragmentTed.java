/*
 * Shows one fixed school (id 57) as a header plus swipeable course lists, one tab per discipline.
 * onViewCreated binds the views and starts loadTed, whose Volley response builds mTed and
 * mTedList; initRadioGroup, showUI and initPageAdapter then turn that list into radio tabs and
 * pager pages, and a click on the first tab selects page 0. Tabs and pages stay in step: a tab's
 * view id is its index, onClick moves the pager to that index, and onPageSelected checks the
 * matching tab. The sort order lives in a shared preference; the title menu flips it and
 * broadcasts BROADCAST_TED_ACTION, so every live FragmentTedCourse reloads in the new order.
 */
package com.yixia.vopen.ui.category;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sina.eduvideo.R;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POSchool;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.other.SearchActivity;
import com.yixia.vopen.ui.view.MenuPopupWindow;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;
import com.yixia.vopen.utils.ConvertToUtils;
import com.yixia.vopen.utils.DeviceUtils;
import com.yixia.vopen.utils.NetworkUtils;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTed extends FragmentBase implements
		View.OnClickListener {
	/**
	 * Action used both by the sender in the title menu and by the receiver each FragmentTedCourse
	 * registers; both sides must use this exact string.
	 */
	private static final String BROADCAST_TED_ACTION = "com.yixia.vopen.broadcast.ted";
	private ViewPager mViewPager;
	private HorizontalScrollView mTabScoll;
	private View mTedView; // view of school info
	private View mLoadingView; // loading view

	private TextView mTitle;
	private TextView mSummary;
	private ImageView mCover;
	private RadioGroup mTabs;
	private POSchool mTed;

	/**
	 * Tab labels in pager order: loadTed puts "全部" at index 0, then the disciplines parsed from
	 * the school; a label's position here is both its tab's view id and its page index.
	 */
	private ArrayList<String> mTedList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ted, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mTedView = view.findViewById(R.id.ted_layout);
		mLoadingView = view.findViewById(R.id.loading);
		mTabs = (RadioGroup) view.findViewById(R.id.tabs);
		mTabScoll = (HorizontalScrollView) view.findViewById(R.id.tabs_scroll);
		mCover = (ImageView) view.findViewById(R.id.cover);
		mTitle = (TextView) view.findViewById(R.id.title);
		mSummary = (TextView) view.findViewById(R.id.summary);

		bindMenuToggle(view);
		view.findViewById(R.id.titleRight).setOnClickListener(this);
		view.findViewById(R.id.titleCenter).setOnClickListener(this);

		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		// The title shows the stored sort order before any data arrives.
		updateTitle();

		loadTed();
	}

	/**
	 * Only the exact value "modified_at" picks the newest title; any other stored value, or the
	 * default when it differs, shows the hottest title.
	 */
	private void updateTitle() {
		String orderBy = PreferenceUtils.getString(PreferenceKeys.TED_ORDER_BY,
				PreferenceKeys.TED_ORDER_BY_DEFAULT);
		if ("modified_at".equals(orderBy)) {
			titleText.setText(R.string.ted_title_new);
		} else {
			// 最热
			titleText.setText(R.string.ted_title_hot);
		}
	}

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Tab buttons were added in mTedList order, so the page position indexes the matching
			// button.
			RadioButton radio = (RadioButton) mTabs.getChildAt(position);

			// is display area ,not ,move position
			Rect rect = new Rect();
			// The visible rect is in screen coordinates. A button whose left edge is under 5
			// pixels is cut off at the left, so the strip scrolls back one button width; a button
			// past the screen's right edge makes it scroll forward one width.
			radio.getGlobalVisibleRect(rect);
			if (rect.left < 5) {
				mTabScoll.scrollBy(-radio.getMeasuredWidth(), 0);
			} else if (rect.right > DeviceUtils
					.getScreenWidth(getApplicationContext())) {
				mTabScoll.scrollBy(radio.getMeasuredWidth(), 0);
			}

			// Checking the button keeps the tab strip in step when the page changed by a swipe
			// rather than a tab click.
			radio.setChecked(true);

			HomeActivity activity = (HomeActivity) getActivity();
			if (activity != null) {
				// only the first tab lets a swipe open the sliding menu
				switch (position) {
				case 0:
					activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					break;
				}
			}
		}
	};

	private void showUI() {
		mTedView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);

		if (mTed != null) {
			requestImage(mTed.picture, mCover);
			mTitle.setText(mTed.name);
			mSummary.setText(getString(R.string.branch_lessions,
					mTed.total_course));
		}
	}

	private void loadTed() {
		// Without a network no request is sent and the loading view is never shown; only the
		// no-data view appears.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			mNoData.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);

			RequestQueue queue = VOpenApplication.getRequestQueue();
			queue.add(new JsonObjectRequest(Request.Method.GET,
					"http://courses.example/opencourse/get_school?id=57&app_key=YOUR_APP_KEY", null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The expected shape is {result:{data:{...}}}; if either level is
							// missing, nothing further runs and the loading view stays visible.
							JSONObject result = response.optJSONObject("result");
							if (result != null) {
								JSONObject json = result.optJSONObject("data");
								if (json != null) {
									mTed = new POSchool(json);

									// Clearing first makes a repeated load rebuild the labels
									// instead of appending to them. "全部" is added before the
									// parsed names so it lands at index 0.
									mTedList.clear();
									mTedList.add("全部");
									if (mTed != null
											&& !StringUtils
													.isEmpty(mTed.school_class_order)) {
										// Strips the leading run of digits, underscores and pipes,
										// then splits the rest on each such run, optionally
										// followed by CRLF. Example: "1_A|2_B" becomes "A|2_B",
										// which splits on "|2_" into A and B. A CRLF that comes
										// before a number stays on the previous name; trim() in
										// initRadioGroup removes it.
										String[] branches = mTed.school_class_order.replaceFirst("^[\\d_|]+", "")
												.split("[\\d_|]+(\r\n)?");
										// 匹配以数字和_组成的字符串，注意编码问题
										mTedList.addAll(Arrays
												.asList(branches));
									}

									// The response can arrive after the fragment has left its
									// activity; views would then be built without a context, so
									// the rest is skipped.
									if (getActivity() == null)
										return;

									initRadioGroup();

									// initialize ui
									showUI();

									// initial view position
									initPageAdapter();
									// Clicking tab 0 goes through onClick, which moves the pager
									// to page 0; the adapter must already be set by then.
									mTabs.getChildAt(0).performClick();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showLongToast(R.string.maybe_know_load_failed);
							mLoadingView.setVisibility(View.GONE);
							mNoData.setVisibility(View.VISIBLE);
						}
					}));
		}
	}

	private void initRadioGroup() {
		// Buttons are appended without removing existing children, so this runs once for each
		// built view.
		if (mTedList == null || getActivity() == null)
			return;

		int index = 0;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (String discipline : mTedList) {
			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.radio_one, null);
			rb.setText(discipline.trim());
			rb.setOnClickListener(this);
			// The id is the tab's index in mTedList; onClick passes it straight to setCurrentItem.
			rb.setId(index++);
			mTabs.addView(rb);
		}
	}

	private void initPageAdapter() {
		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

					@Override
					public Fragment getItem(int position) {
						// Each page gets the school and its label; the label decides the
						// discipline filter in that page's request.
						return FragmentTedCourse.instantiate(mTed,
								mTedList.get(position));
					}

					@Override
					public int getCount() {
						return mTedList != null ? mTedList.size() : 0;
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Radio tab ids are their indexes, so a tab click selects the page with the same index.
		if (v instanceof RadioButton) {
			mViewPager.setCurrentItem(v.getId());
		}

		switch (v.getId()) {
		case R.id.titleRight:
			startActivity(SearchActivity.class);
			break;
		case R.id.titleCenter:
			final String orderBy = PreferenceUtils.getString(PreferenceKeys.TED_ORDER_BY,
					PreferenceKeys.TED_ORDER_BY_DEFAULT);
			// The menu array matches the current order; its entry 1 switches to the other order.
			final int arrayId = "modified_at".equals(orderBy) ? R.array.ted_new
					: R.array.ted_hot;

			MenuPopupWindow popupWindow = new MenuPopupWindow(
					getActivity(), arrayId, 0, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = ConvertToUtils.toInt(v.getTag()
									.toString());
							// The tapped item's tag holds its index as text; only index 1 changes
							// anything.
							if (index == 1) {
								String orderBy;
								if (arrayId == R.array.ted_new) {
									orderBy = "total_click";
								} else {
									// 最新
									orderBy = "modified_at";
								}
								// Saved before the broadcast because each receiver calls refresh,
								// and getRequestUrl reads the preference at that moment; sending
								// first would fetch the old order.
								PreferenceUtils.putString(
										PreferenceKeys.TED_ORDER_BY, orderBy);
								// 保存排序方式
								getActivity().sendBroadcast(
										new Intent(BROADCAST_TED_ACTION));
								// 广播发送修改排序方式
								updateTitle();
								// title记录最新最热
							}
						}
					});
			popupWindow.showAsDropDown(v);
			break;
		}
	}

	/**
	 * One tab's course list for school 57, filtered by discipline. It loads page by page through
	 * FragmentVolleyPage using getRequestUrl and loadData, and reloads whenever the sort-order
	 * broadcast arrives.
	 */
	public static class FragmentTedCourse extends
			FragmentVolleyPage<POCourse> implements AdapterView.OnItemClickListener {
		private String discipline; // 学科:"全部" or "哲学" or "心理学"..
		private BroadcastReceiver mQueryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};

		public static FragmentTedCourse instantiate(POSchool ted,String discipline) {
			FragmentTedCourse fragment = new FragmentTedCourse();
			Bundle args = new Bundle();
			args.putSerializable("ted", ted);
			args.putString("discipline", discipline);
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

			discipline = getArguments().getString("discipline");

			mListView.setOnItemClickListener(this);

			// Registered for each view and removed in onDestroyView. Pages the pager destroys stop
			// refreshing, and registration stays balanced when the view is rebuilt.
			getActivity().registerReceiver(mQueryReceiver,
					new IntentFilter(BROADCAST_TED_ACTION));

			refresh();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			getActivity().unregisterReceiver(mQueryReceiver);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row together with the holder stored as its tag, and inflates only
			// when there is no row to reuse.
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
			String orderBy = PreferenceUtils.getString(PreferenceKeys.TED_ORDER_BY,
					PreferenceKeys.TED_ORDER_BY_DEFAULT);
			// For "全部" no discipline parameter is added, so all of the school's courses come back;
			// any other label is URL-encoded into second_discipline.
			String disciplineUrl = "";
			// get discipline
			if (!"全部".equals(discipline)) {
				disciplineUrl = "&second_discipline="
						+ StringUtils.encode(discipline);
			}
			// Example: label "全部" with order "modified_at" gives get_courses?school_id=57, then
			// the pager parameters, then &order_by=modified_at%20DESC, where %20 is the encoded
			// space.
			return "http://courses.example/opencourse/get_courses?school_id=57" + disciplineUrl
					+ BaseApi.getPager(mPage, mPageCount) + "&order_by="
					+ orderBy + "%20DESC";
		}

		@Override
		protected List<POCourse> loadData(JSONObject json) {
			ArrayList<POCourse> result = new ArrayList<POCourse>();
			JSONObject data = json.optJSONObject("data");

			if (data != null) {
				// The server's total is kept in mCount for the paging base class; a missing data
				// object leaves it unchanged and returns an empty list.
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
			Intent intent = new Intent(getActivity(), CourseActivity.class);
			// CourseActivity receives the course id, with the course name as its title.
			intent.putExtra("courseid", getItem(position).id);
			intent.putExtra("title", getItem(position).name);
			startActivity(intent);
		}
	}
}
