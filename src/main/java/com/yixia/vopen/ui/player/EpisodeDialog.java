package com.yixia.vopen.ui.player;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sina.eduvideo.R;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.course.FragmentVList;

import java.util.ArrayList;

/**
 * 全屏播放时的剧集列表，点击播放该节
 */
public class EpisodeDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final VideoActivity mActivity;
	private final POPlayerHistory mPlayerHistory;
	private final ArrayList<POCourseLesson> mLessons;

	public EpisodeDialog(VideoActivity activity, POPlayerHistory playerHistory, ArrayList<POCourseLesson> lessons) {
		super(activity, R.style.VListDialog);
		mActivity = activity;
		mPlayerHistory = playerHistory;
		mLessons = lessons == null ? new ArrayList<POCourseLesson>() : new ArrayList<POCourseLesson>(lessons);
		setContentView(R.layout.dialog_video_vlist);
		ListView list = (ListView) findViewById(R.id.list_items);
		list.setAdapter(new LessonAdapter());
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mActivity.reOpen(mLessons.get(position));
		dismiss();
	}

	private class LessonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLessons.size();
		}

		@Override
		public POCourseLesson getItem(int position) {
			return mLessons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FragmentVList.ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vlist, null);
				holder = new FragmentVList.ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FragmentVList.ViewHolder) convertView.getTag();
			}
			POCourseLesson lesson = getItem(position);
			holder.title.setText(getContext().getString(R.string.course_vlist_section, lesson.number));
			holder.translated.setVisibility(View.GONE);
			// 当前播放的一节
			holder.title.setBackgroundResource(mPlayerHistory != null && lesson.number == mPlayerHistory.courseIndex
					? R.drawable.dialog_vlist_selected_color : R.drawable.dialog_vlist_normal_color);
			return convertView;
		}
	}
}
