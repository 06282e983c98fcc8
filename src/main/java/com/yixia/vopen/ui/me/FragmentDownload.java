/*
 * Builds a download-manager screen with two tabs: a ViewPager holds two DownloadedFragment pages,
 * index 0 for downloads in progress and index 1 for finished ones, and two radio buttons stay in
 * step with it. The outer fragment and its pages talk through broadcasts. The title-bar button
 * sends an edit broadcast that each page uses to flip its edit mode. Each page, after loading,
 * broadcasts its item count, which the outer fragment writes into the tab label. A page loads its
 * records on a background task and groups them by directory. It also keeps a URL-to-item map, so
 * download-progress broadcasts can be passed through a Handler to update those items in place.
 */
package com.yixia.vopen.ui.me;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vopen.db.DaoDownload;
import com.yixia.vopen.log.Logger;
import com.yixia.vopen.po.PODownload;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.base.fragment.FragmentBase;
import com.yixia.vopen.ui.base.volley.FragmentVolley;
import com.yixia.vopen.ui.player.VideoActivity;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;
import com.yixia.vopen.utils.AsyncTask;
import com.yixia.vopen.utils.FileUtils;
import com.yixia.vopen.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用于个人中心显示下载管理的TAB页
 */
public class FragmentDownload extends FragmentBase implements View.OnClickListener  {

	/**
	 * Sent by the title-bar button, and again after every listed item has been deleted; each
	 * page's receiver flips its edit mode when it arrives.
	 */
	private final static String BROADCAST_DOWNLOAD_EDIT_ACTION = "com.yixia.vopen.broadcast.download.edit";
	/**
	 * Carries "position" (the page index) and "total" (the item count) from a page back to this
	 * fragment, which uses them for the tab labels.
	 */
	private final static String BROADCAST_DOWNLOAD_QUERY_COMPLETE_ACTION = "com.yixia.vopen.broadcast.download.query.complate";
	private ViewPager mViewPager;
	private RadioButton mTab1;
	private RadioButton mTab2;

	private BroadcastReceiver mQueryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int position = intent.getIntExtra("position", 0);
			int total = intent.getIntExtra("total", 0);
			// Any position other than 0 updates the second tab's label.
			if (position == 0) {
				mTab1.setText(getString(R.string.download_tab_ing, total));
			} else {
				mTab2.setText(getString(R.string.download_tab_ed, total));
			}
		}
	};

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int i) {

			// The cast assumes a HomeActivity host; a null activity means the fragment is
			// detached, so the page change is ignored.
			HomeActivity ctx = (HomeActivity) getActivity();
			if (ctx == null) {
				return;
			}

			switch (i) {
			case 0:
				// While the first page shows, the sliding menu can be opened by a swipe anywhere;
				// on the second page its touch handling above the content is switched off.
				ctx.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				mTab1.setChecked(true);
				break;
			case 1:
				ctx.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				mTab2.setChecked(true);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_download_tabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mTab1 = (RadioButton) view.findViewById(R.id.tab_downloading);
		mTab2 = (RadioButton) view.findViewById(R.id.tab_downloaded);

		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		
		// titleRight and titleText are not declared here, so they come from the base class.
		bindMenuToggle(view);
		titleRight.setOnClickListener(this);
		titleRight.setImageResource(R.drawable.ic_tb_delete);
		titleText.setText(R.string.menu_my_download);
		

		((TextView) view.findViewById(R.id.file_available)).setText(FileUtils.showFileAvailable());

		initPageAdapter();

		// performClick runs onClick, which moves the pager to page 0, so the screen always opens
		// on the in-progress tab.
		mTab1.performClick();

		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view.
		getActivity().registerReceiver(mQueryReceiver, new IntentFilter(BROADCAST_DOWNLOAD_QUERY_COMPLETE_ACTION));

		// Both labels read zero until each page's query-complete broadcast arrives with the real
		// count.
		mTab1.setText(getString(R.string.download_tab_ing, 0));
		mTab2.setText(getString(R.string.download_tab_ed, 0));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getActivity().unregisterReceiver(mQueryReceiver);
	}

	private void initPageAdapter() {

		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {

				// The page index travels in the fragment's arguments, so it survives when the
				// system re-creates the page.
				return DownloadedFragment.instantiate(position);
			}

			@Override
			public int getCount() {

				return 2;
			}
		});
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.tab_downloading: {
			mViewPager.setCurrentItem(0);
			break;
		}
		case R.id.tab_downloaded: {
			mViewPager.setCurrentItem(1);
			break;
		}
		case R.id.titleRight: {
			// A broadcast reaches both pages at once, and each page flips its own edit mode in its
			// receiver.
			getActivity().sendBroadcast(new Intent(BROADCAST_DOWNLOAD_EDIT_ACTION).putExtra("id", view.getId()));
			break;
		}

		default:
			break;
		}
	}

	/**
	 * One tab's list. It loads records for its position, groups them for DownloadedAdapter,
	 * handles selection and deletion in edit mode, and applies live progress updates.
	 */
	public static final class DownloadedFragment extends FragmentVolley implements ExpandableListView.OnChildClickListener, View.OnClickListener {
		int position;
		ExpandableListView mExpandableListView;
		DownloadedAdapter mAdapter;
		boolean mEditMode;
		View mEditView;
		View mLoading;
		TextView mNodataView;
        /**
         * Filled by the loader. It holds the same objects as the adapter's groups, so check marks
         * and progress written here show in the list after notifyDataSetChanged.
         */
        List<PODownload> mObjects;
        /**
         * Maps a download URL to its item. It is replaced as a whole on the main thread after each
         * load, so it covers only the latest records.
         */
        HashMap<String, PODownload> mUrlDownloadMap = new HashMap<String, PODownload>();

		public static DownloadedFragment instantiate(int position) {

			DownloadedFragment fragment = new DownloadedFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			return inflater.inflate(R.layout.fragment_download, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// The position is read on every view creation, because the receiver, the loader and
			// the click handling all branch on it.
			position = getArguments().getInt("position");
			mLoading = view.findViewById(R.id.loading);
			mNodataView = (TextView) view.findViewById(R.id.nodata);
			mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
			mExpandableListView.setOnChildClickListener(this);
			mEditView = view.findViewById(R.id.bottom_edit);
			mDeleteView = view.findViewById(R.id.select_delete);
			mDeleteView.setOnClickListener(this);
			view.findViewById(R.id.select_all).setOnClickListener(this);

			// 分别显示正在下载和已下载的空信息
			if (position == 0) {
				mNodataView.setText(R.string.downloading_empty);
			} else {
				mNodataView.setText(R.string.downloaded_empty);
			}

			// One receiver handles both progress broadcasts and the edit toggle; it is
			// unregistered in onDestroyView.
			IntentFilter intentFilter = new IntentFilter("com.yixia.vopen.download.broadcast");
			intentFilter.addAction(FragmentDownload.BROADCAST_DOWNLOAD_EDIT_ACTION);
			getActivity().registerReceiver(mDownloadReceiver, intentFilter);

			LoadData();
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();

			getActivity().unregisterReceiver(mDownloadReceiver);
		}


        final void LoadData(){
            new AsyncTask<Void, Void, ArrayList<ArrayList<PODownload>>>(){


                // These task fields are filled in doInBackground and read in onPostExecute, so
                // each load carries its own count and map.
                private int mCount;
                private HashMap<String, PODownload> mUrlMap = new HashMap<String, PODownload>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The list and the empty message stay hidden until onPostExecute decides which
                    // one to show.
                    mExpandableListView.setVisibility(View.GONE);
                    mLoading.setVisibility(View.VISIBLE);
                    mNodataView.setVisibility(View.GONE);
                }

                @Override
                protected ArrayList<ArrayList<PODownload>> doInBackground(Void... voids) {
                    ArrayList<ArrayList<PODownload>> childArray = new ArrayList<ArrayList<PODownload>>();
                    if(getActivity() == null){
                        return childArray;
                    }
                    // 预先访问一次下载内容提供者
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        // The sort argument carries "limit 1", so at most one row is read; the
                        // cursor is closed at once, and any failure is only logged so loading
                        // still goes on.
                        Cursor cursor = resolver.query(DownloaderProvider.CONTENT_URI, new String[]{"_id"}, null, null, "_id limit 1");
                        cursor.close();
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                    // Page 0 lists downloads still in progress; any other page lists finished
                    // ones.
                    if (position == 0) {
                        mObjects = DaoDownload.queryDownloading();
                    } else {
                        mObjects = DaoDownload.queryDownloaded();
                    }

                    ArrayList<String> groupArray = new ArrayList<String>();
                    if (mObjects != null) {
                        mCount = mObjects.size();
                        for (PODownload download : mObjects) {
                            // 缓存下载地址和缓存对象，用于接获广播时更新UI
                            mUrlMap.put(download.url, download);

                            // 根据保存的目录来生成分组和子项
                            String dir = download._directory;
                            // groupArray and childArray share indexes, and indexOf keeps groups in
                            // order of first appearance; for directories A, B, A the result is [A:
                            // items 1 and 3] and [B: item 2].
                            int groupIndex = groupArray.indexOf(dir);
                            ArrayList<PODownload> child = null;
                            if (groupIndex == -1) {
                                groupArray.add(dir);
                                child = new ArrayList<PODownload>();
                                childArray.add(child);
                            } else {
                                child = childArray.get(groupIndex);
                            }
                            child.add(download);
                        }

                    }
                    return childArray;
                }

                @Override
                protected void onPostExecute(ArrayList<ArrayList<PODownload>> childArray) {
                    super.onPostExecute(childArray);
                    // A detached fragment skips all UI work and sends no count broadcast.
                    if(childArray == null || getActivity() == null){
                        return ;
                    }else{
                        Intent data = new Intent(BROADCAST_DOWNLOAD_QUERY_COMPLETE_ACTION);
                        data.putExtra("position", position);
                        // The total counts items, not groups: five files in two directories report
                        // 5.
                        data.putExtra("total", mCount);
                        getActivity().sendBroadcast(data);
                        mUrlDownloadMap = mUrlMap; // 只在主线程换用新的地址表

                        // When there are no records the adapter is not replaced and the list stays
                        // hidden from onPreExecute; only the empty message shows.
                        if (childArray.size() == 0) {
                            mNodataView.setVisibility(View.VISIBLE);
                        } else {
                            mAdapter = new DownloadedAdapter(getActivity(), childArray, position);
                            // A fresh adapter takes the current edit mode, so a reload during
                            // editing keeps the checkboxes visible.
                            mAdapter.setEditMode(mEditMode);
                            mExpandableListView.setAdapter(mAdapter);
                            mExpandableListView.setVisibility(View.VISIBLE);
                        }
                        if (mLoading != null) {
                            mLoading.setVisibility(View.GONE);
                        }
                    }
                }
            }.execute();
        }

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.select_all:
				if (mObjects != null) {
					// Works as a toggle: if any item is unchecked, all get checked, and otherwise
					// all are cleared. With three items and two checked, a press checks all three
					// and a second press clears them.
					boolean isSelectAll = false;
					for (PODownload item : mObjects) {
						if (!item.checked) {
							isSelectAll = true;
							break;
						}
					}
					for (PODownload item : mObjects) {
						item.checked = isSelectAll;
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					updateDeleteStatus();
				}
				break;

			case R.id.select_delete:
				// Collects the checked items before the dialog opens; the confirm listener
				// captures this final list.
				final ArrayList<PODownload> items = new ArrayList<PODownload>();
				for (PODownload item : mObjects) {
					if (item.checked) {
						items.add(item);
					}
				}

				if (items.size() > 0) {
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.course_vlist_download_remove_title)
							.setMessage(R.string.course_vlist_download_remove).setPositiveButton(R.string.course_vlist_download_remove_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ContentResolver resolver = getActivity().getContentResolver();
									if (resolver != null) {
										for (PODownload item : items) {
											// Each record is deleted through the provider by
											// appending its _id to the content URI.
											resolver.delete(ContentUris.withAppendedId(DownloaderProvider.CONTENT_URI, item._id), null, null);
										}
										// When every listed item is deleted, the edit broadcast is
										// sent, and each page's receiver flips its edit mode.
										if (items.size() == mObjects.size()) {
											getActivity().sendBroadcast(new Intent(BROADCAST_DOWNLOAD_EDIT_ACTION));
										}
										LoadData();
										mDeleteView.setEnabled(false); // 重新加载的条目都未选中
									}
								}
							}).setNegativeButton(R.string.course_vlist_download_remove_no, null).show();
				}
				break;
			default:
				break;
			}
		}

		@Override
		public boolean onChildClick(ExpandableListView adapterView, View view, int groupPosition, int childPosition, long id) {

			if (mAdapter != null) {
				PODownload item = mAdapter.getChild(groupPosition, childPosition);
				// In edit mode a tap only flips the item's check mark and refreshes the delete
				// button's enabled state.
				if (mEditMode) {
					item.checked = !item.checked;
					mAdapter.notifyDataSetChanged();

					updateDeleteStatus();
				} else {
					// Outside edit mode, a tap on page 0 asks the activity's downloader service to
					// toggle that URL's download. On any other page it opens the player on
					// item._data with a history record built from the item.
					if (position == 0) {
						HomeActivity activity = (HomeActivity) getActivity();
						if (activity != null) {
							DownloaderService service = activity.getDownloader();
							if (service != null && item != null) {
								service.toggleDownload(item.url, false);
							}
						}
					} else {
						Intent intent = new Intent(getActivity(), VideoActivity.class);
						intent.setData(Uri.parse(item._data));
						intent.putExtra("player", new POPlayerHistory(item));
						startActivity(intent);
					}
				}
			}

			// Returning false leaves the click unconsumed, so the list's default handling still
			// runs.
			return false;
		}

		private View mDeleteView;
		private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Starts from an empty action, so a null intent matches neither branch.
				String action = "";
				if (intent != null) {
					action = intent.getAction();
				}
				if (FragmentDownload.BROADCAST_DOWNLOAD_EDIT_ACTION.equals(action)) {
					// Each edit broadcast flips the mode rather than setting it, so two broadcasts
					// in a row return it to where it began.
					mEditMode = !mEditMode;
					mEditView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
					if (mAdapter != null) {
						mAdapter.setEditMode(mEditMode);
					}
					updateDeleteStatus();
				} else if ("com.yixia.vopen.download.broadcast".equals(action)) {
					String url = intent.getStringExtra("url");
					// Only URLs present in the latest load are handled; broadcasts for other
					// downloads are dropped.
					if (mUrlDownloadMap != null && mUrlDownloadMap.containsKey(url)) {
						PODownload object = mUrlDownloadMap.get(url);
						
						// The item's _id becomes the message code. Removing pending messages with
						// that code first means only the newest update for a download waits in the
						// queue. The handler acts only on codes above 0.
						int what = object._id;
						mHandler.removeMessages(what);
						mHandler.sendMessage(mHandler.obtainMessage(what, intent.getExtras()));
					}
				}
			}
		};

		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				int what = msg.what;
				// 下载回调
				if (what > 0) {
					// The message object is the broadcast's extras Bundle, passed on unchanged by
					// the receiver.
					Bundle bundle = (Bundle) msg.obj;
					if (bundle != null) {
						String url = bundle.getString("url");
						if (!StringUtils.isEmpty(url) && mUrlDownloadMap != null) {
							if (mUrlDownloadMap.containsKey(url)) {
								PODownload object = mUrlDownloadMap.get(url);
								// When the broadcast carries no status, the item's status becomes
								// 4.
								object.status = bundle.getInt("status", 4);
								if (object.status == 1) {
									// Only with status 1 is the "ext" long narrowed to an int and
									// stored as the percent that the seek bar displays.
									object.percent = (int) bundle.getLong("ext");
								}
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
								// 状态为0时重新加载列表
								if(object.status == 0)
									LoadData();
							}
						}
					}
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Enables the delete button while at least one item is checked and disables it otherwise;
		 * when no records have been loaded the button is left as it is.
		 */
		final void updateDeleteStatus() {
			boolean hasChecked = false;
			if (mObjects != null) {
				for (PODownload object : mObjects) {
					if (object.checked) {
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
		}
	}
}
