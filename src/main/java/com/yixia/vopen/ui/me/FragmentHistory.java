/*
 * Lists the playback history and lets the user reopen a course at the saved section and position,
 * or switch to an edit mode to check and delete records. It reuses the favorites screen layout, so
 * the bottom bar, select-all and delete ids are the same. The title bar's right button flips
 * mEditMode, which getView, onItemClick and onBackPressed all consult. Checked flags are kept on
 * the loaded POPlayerHistory objects; updateDeleteStatus derives the delete button state from
 * them. The list is reloaded when the view is created, on each resume and after a confirmed
 * deletion.
 */
package com.yixia.vopen.ui.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.base.fragment.FragmentList;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistory extends FragmentList<POPlayerHistory> implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The bottom bar is shown only in edit mode; the delete button is enabled only while some
	 * record is checked.
	 */
	private View mEditView, mDeleteView;
	private boolean mEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorite, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEditView = view.findViewById(R.id.bottom_edit);
		mDeleteView = view.findViewById(R.id.select_delete);

		bindMenuToggle(view);
		titleRight.setOnClickListener(this);
		view.findViewById(R.id.select_all).setOnClickListener(this);
		mDeleteView.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mNothing.setText(R.string.history_empty);
		titleText.setText(R.string.menu_my_history);
		titleRight.setImageResource(R.drawable.ic_tb_delete);

		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so the list reflects the database after returning from another
		// screen.
		refresh();
	}

	@Override
	public boolean onBackPressed() {
		if (mEditMode) {
			// Leaves edit mode through the same click path as the title button and consumes the
			// Back press.
			titleRight.performClick();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	protected List<POPlayerHistory> loadData() {
		// Reads every history row, ordered by the updatetime column.
		return new DbHelper<POPlayerHistory>().queryForAllOrderby(POPlayerHistory.class, "updatetime");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycles rows: a holder is built and tagged only for a freshly inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_history, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		POPlayerHistory item = getItem(position);
		requestImage(item.thumb, holder.icon);

		// The title gets the section label for courseIndex appended after a space.
		holder.title.setText(item.title + " " + getString(R.string.course_vlist_section, item.courseIndex));
		// The shown time is duration multiplied by position, truncated to a long before
		// formatting.
		holder.time.setText(getString(R.string.history_position_format, StringUtils.generateTime((long) (item.duration * item.position))));
		holder.item_check.setChecked(item.checked);

		// Only the check box changes with the mode; it must be set in both branches because rows
		// are recycled.
		if (mEditMode) {
			holder.item_check.setVisibility(View.VISIBLE);
		} else {
			holder.item_check.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v == titleRight) {
			// Toggling redraws all rows and rechecks the delete button, since leaving edit mode
			// keeps the items' checked flags.
			mEditMode = !mEditMode;
			mEditView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
			updateDeleteStatus();
		} else {
			final ArrayList<POPlayerHistory> items;
			switch (v.getId()) {
			case R.id.select_all:
				if (mObjects != null) {
					// Checks all records if any is unchecked; if all are already checked, it
					// clears them instead.
					boolean isSelectAll = false;
					for (POPlayerHistory item : mObjects) {
						if (!item.checked) {
							isSelectAll = true;
							break;
						}
					}

					for (POPlayerHistory item : mObjects) {
						item.checked = isSelectAll;
					}
					notifyDataSetChanged();

					updateDeleteStatus();
				}
				break;
			case R.id.select_delete:
				items = new ArrayList<POPlayerHistory>();
				// Gathers the checked records; if there are none, deleteHistory shows no dialog.
				for (POPlayerHistory item : mObjects) {
					if (item.checked) {
						items.add(item);
					}
				}
				deleteHistory(items);
				break;
			}
		}
	}

	/**
	 * Enables delete exactly when at least one loaded record is checked.
	 */
	private void updateDeleteStatus() {
		boolean hasChecked = false;
		for (POPlayerHistory item : mObjects) {
			if (item.checked) {
				hasChecked = true;
				break;
			}
		}
		if (hasChecked) {
			mDeleteView.setEnabled(true);
		} else {
			mDeleteView.setEnabled(false);
		}
	}

	private void deleteHistory(final ArrayList<POPlayerHistory> items) {
		if (items != null && items.size() > 0) {
			new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_delete).setMessage(R.string.dialog_delete_confirm)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DbHelper<POPlayerHistory> db = new DbHelper<POPlayerHistory>();
							// A positive count from remove counts as success; otherwise a failure
							// toast is shown and the list is left as is.
							if (db.remove(POPlayerHistory.class, items) > 0) {
								ToastUtils.showToast(R.string.favorite_delete_successed);
								// 若全选删除， 则退出编辑模式
								if (items.size() == mObjects.size()) {
									// When every record was selected, this click turns edit mode
									// off before the list reloads.
									titleRight.performClick();
								}
								refresh();
								mDeleteView.setEnabled(false); // 重新加载的条目都未选中
							} else {
								ToastUtils.showToast(R.string.favorite_delete_failded);
							}
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		POPlayerHistory history = getItem(position);
		// In edit mode a tap only toggles that record's check.
		if (mEditMode) {
			history.checked = !history.checked;
			notifyDataSetChanged();
			updateDeleteStatus();
		} else {
			// Passes courseIndex and position along with the id and title, so the course can
			// resume where playback stopped.
			Intent intent = new Intent(getActivity(), CourseActivity.class);
			intent.putExtra("courseid", history.courseid);
			intent.putExtra("title", history.title);
			intent.putExtra("courseIndex", history.courseIndex);
			intent.putExtra("position", history.position);
			startActivity(intent);
		}
	}

	/**
	 * Holds a history row's views; unlike the favorites row it has no subtitle or arrow.
	 */
	public static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView time;
		public CheckedTextView item_check;

		public ViewHolder(View convertView) {
			icon = (ImageView) convertView.findViewById(R.id.icon);
			title = (TextView) convertView.findViewById(R.id.title);
			time = (TextView) convertView.findViewById(R.id.time);
			item_check = (CheckedTextView) convertView.findViewById(R.id.item_check);
		}
	}
}
