package com.yixia.vopen.ui.other;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POSearchHistory;
import com.yixia.vopen.ui.base.BaseActivity;
import com.yixia.vopen.ui.category.SchoolCourseActivity;
import com.yixia.vopen.ui.view.SearchingView;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 搜索课程，保存搜索历史
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText mInput;
	private TextView mCount;
	private SearchingView mHistory;
	private List<POSearchHistory> mKeys;
	private final DbHelper<POSearchHistory> mDb = new DbHelper<POSearchHistory>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		titleLeft.setImageResource(R.drawable.ic_tb_back);
		titleLeft.setOnClickListener(this);
		titleText.setText(R.string.action_search);
		mInput = (EditText) findViewById(R.id.search_input);
		mInput.setOnEditorActionListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		mCount = (TextView) findViewById(R.id.search_count);
		mHistory = (SearchingView) findViewById(R.id.history);
		refreshHistory();
	}

	private void refreshHistory() {
		mKeys = mDb.queryForAllOrderby(POSearchHistory.class, "updatetime");
		mHistory.refresh(mKeys, this);
	}

	@Override
	public void onClick(View v) {
		if (v == titleLeft) {
			finish();
		} else if (v.getId() == R.id.search_btn) {
			search(mInput.getText().toString());
		} else if (v.getId() < mKeys.size()) {
			// 搜索历史，id 为下标
			mInput.setText(mKeys.get(v.getId()).key);
			search(mKeys.get(v.getId()).key);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			search(v.getText().toString());
			return true;
		}
		return false;
	}

	private void search(String keyword) {
		keyword = StringUtils.trim(keyword);
		if (StringUtils.isEmpty(keyword)) {
			ToastUtils.showToast(R.string.search_hit);
			return;
		}

		POSearchHistory history = mDb.query(POSearchHistory.class, "key", keyword);
		if (history == null) {
			history = new POSearchHistory();
			history.key = keyword;
		}
		history.updatetime = System.currentTimeMillis();
		if (history._id == 0)
			mDb.create(history);
		else
			mDb.update(history);
		refreshHistory();

		mCount.setText(R.string.searching);
		Bundle args = new Bundle();
		args.putString("keyword", keyword);
		FragmentSearchCourse fragment = new FragmentSearchCourse();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.listview_layout, fragment).commit();
	}

	/** 搜索结果，列表同学校课程 */
	public static class FragmentSearchCourse extends SchoolCourseActivity.FragmentSchoolCourse {

		@Override
		protected String getRequestUrl() {
			return "http://courses.example/opencourse/get_courses?keyword=" + StringUtils.encode(getArguments().getString("keyword"))
					+ BaseApi.getPager(mPage, mPageCount);
		}

		@Override
		protected List<POCourse> loadData(JSONObject json) {
			List<POCourse> result = super.loadData(json);
			((SearchActivity) getActivity()).mCount.setText(getString(R.string.search_count, mCount));
			return result;
		}
	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView title, subtitle, time;

		public ViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.icon);
			title = (TextView) v.findViewById(R.id.title);
			subtitle = (TextView) v.findViewById(R.id.subtitle);
			time = (TextView) v.findViewById(R.id.time);
		}
	}
}
