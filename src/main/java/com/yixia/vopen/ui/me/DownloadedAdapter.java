/*
 * Shows download records in an expandable list, grouped by the directory they are saved in. Each
 * outer list is one group and each inner list holds that group's items. A group row shows the last
 * path segment of the directory and an up or down arrow. A child row shows the title and a
 * checkbox that appears only in edit mode. When the adapter's position is 0, a child row also
 * shows a disabled seek bar with the item's progress and a pause or start icon. The caller owns
 * the nested lists, changes items in place, and then calls notifyDataSetChanged to redraw.
 */
package com.yixia.vopen.ui.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.po.PODownload;

import java.io.File;
import java.util.ArrayList;

public class DownloadedAdapter extends BaseExpandableListAdapter {
	/**
	 * The outer index is the group and the inner index is the child; each inner list must hold at
	 * least one item, because getGroupView reads its first element.
	 */
	private ArrayList<ArrayList<PODownload>> mChildArray;
	private Context mContext;
	/**
	 * Chooses the row style: 0 adds the progress bar and the pause/start icon, and any other value
	 * shows only the title and the checkbox.
	 */
	private int position;
	private boolean mEditMode;

	public DownloadedAdapter(Context ctx, ArrayList<ArrayList<PODownload>> array, int position) {
		mContext = ctx;
		mChildArray = array;
		this.position = position;
	}

	/**
	 * Redraws only when the mode actually changes, so repeated calls with the same value do
	 * nothing.
	 */
	public void setEditMode(boolean edit) {
		if (mEditMode != edit) {
			mEditMode = edit;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getGroupCount() {
		return mChildArray.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildArray.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public PODownload getChild(int groupPosition, int childPosition) {
		return mChildArray.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child reports id 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		TextView textView;
		// A recycled row is reused when the list passes one in; the group layout's root must be a
		// TextView for the cast to succeed.
		if (view == null) {
			textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.list_item_download_group, null);
		} else {
			textView = (TextView) view;
		}
		// 用第一个download的dir来做分组的目录名称
		String dir = mChildArray.get(groupPosition).get(0)._directory;
		// Only the last path segment is shown, so a directory "/storage/videos/Course A" is
		// labelled "Course A".
		textView.setText(new File(dir).getName());
		if (isExpanded) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_download_group_arrow_up, 0);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_download_group_arrow_down, 0);
		}
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_download_child, null);
			// 下载中，显示进度条
			if (position == 0) {
				View progress = view.findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
				progress.setEnabled(false);
			}
		}
		PODownload item = mChildArray.get(groupPosition).get(childPosition);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		// A status of 1 shows the pause icon, and every other status shows the start icon.
		if (position == 0) {
			SeekBar progress = (SeekBar) view.findViewById(R.id.progress);
			progress.setProgress(item.percent);
			switch (item.status) {
			case 1:
				titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_download_pause, 0);
				break;
			default:
				titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_download_start, 0);
				break;
			}
		}
		titleView.setText(item.title);
		// 复选框
		CheckedTextView item_check = (CheckedTextView) view.findViewById(R.id.item_check);
		// The check state is set on every bind because a recycled view still holds the previous
		// item's state.
		item_check.setChecked(item.checked);
		// 是否编辑模式
		if (mEditMode) {
			item_check.setVisibility(View.VISIBLE);
		} else {
			item_check.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
