/*
 * Lists a course's lessons with their download progress, and starts or removes downloads on tap.
 * After the lesson list loads, each lesson's URL is mapped to its row index. That map links three
 * sources: stored rows from the downloader content provider, live broadcasts from the download
 * service, and the list rows. Broadcasts become Handler messages whose what is the row index, so a
 * newer update for a row replaces any pending one. Status codes are shared across these paths: 0
 * finished, 1 downloading, 2 and 3 partial progress, and anything else hides the bar.
 */
package com.yixia.vopen.ui.course;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vdownloader.provider.DownloaderProvider;
import com.yixia.vdownloader.service.DownloaderService;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;
import com.yixia.vopen.ui.helper.ToastHelper;
import com.yixia.vopen.utils.StringUtils;
import com.yixia.vopen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCourseDownload extends FragmentVolleyPage<POCourseLesson> implements AdapterView.OnItemClickListener {
    /**
     * Blocks a second tap while an item click is being handled.
     */
    private boolean mProcessing;
    private int mLessonIndex = 0;
    /**
     * URL to row index, filled in onComplate; broadcasts for URLs not in it are dropped. If two
     * lessons share a URL, the later index wins.
     */
    private HashMap<String, Integer> mUrlPosMap = new HashMap<String, Integer>();
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            if (mUrlPosMap.containsKey(url)) {
                int pos = mUrlPosMap.get(url);
                // Removing queued messages for the same row keeps only the newest status per row.
                mHandler.removeMessages(pos);
                mHandler.sendMessage(mHandler.obtainMessage(pos, intent.getExtras()));
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages for rows beyond the current count are ignored.
            if (msg.what < getCount()) {
                Bundle bundle = (Bundle)msg.obj;
                if (bundle != null) {
                    POCourseLesson po = getItem(msg.what);
                    // A missing status defaults to 4, which getView treats as no download and
                    // hides the bar.
                    po.downloadStatus = bundle.getInt("status", 4);
                    // 1: downloading, "ext" carries the percentage
                    if (po.downloadStatus == 1) {
                        // The "ext" extra is read as a long and narrowed to an int percentage.
                        po.downloadPercent = (int)bundle.getLong("ext");
                    }
                    notifyDataSetChanged();
                    // 0: download finished
                    if (po.downloadStatus == 0) {
                        // The toast names the course plus the 1-based section, so row index 2
                        // reads as section 3.
                        CourseActivity activity = (CourseActivity)getActivity();
                        String url = bundle.getString("url");
                        if (activity != null && mUrlPosMap.containsKey(url) && activity.mCourse != null) {
                            int pos = mUrlPosMap.get(url);
                            ToastHelper.showDownloadSuccessToast(activity,
                                    activity.mCourse.name + " " + getString(R.string.course_vlist_section, pos + 1));
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setOnItemClickListener(this);
        // Registered here and unregistered in onDestroyView, so updates arrive only while the list
        // view exists.
        getActivity().registerReceiver(mDownloadReceiver,
                new IntentFilter("com.yixia.vopen.download.broadcast"));
        // Starts the lesson request; onComplate runs once it finishes.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Recycles row views through ViewHolder. The title uses the 1-based row position, not
     * lesson.number, and the bar is shown or hidden by download status.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_course_download, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        POCourseLesson lesson = getItem(position);
        holder.title.setText(getString(R.string.course_vlist_section, position + 1));
        holder.progress.setVisibility(View.VISIBLE);
        switch (lesson.downloadStatus) {
            case 0:
                // A finished download shows a full bar whatever the stored percent.
                holder.progress.setProgress(100);
                break;
            case 1:
                holder.progress.setProgress(lesson.downloadPercent);
                break;
            case 2:
            case 3:
                holder.progress.setProgress(lesson.downloadPercent);
                break;
            default:
                holder.progress.setVisibility(View.GONE);
                break;
        }
        // The translated marker is always hidden in this list.
        holder.translated.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected String getRequestUrl() {
        // The page size is set to 1000 before the pager query string is built.
        mPageCount = 1000;
        return "http://opencourse.example/opencourse/get_lessons?course_id="
                + ((CourseActivity)getActivity()).courseid + BaseApi.getPager(mPage, mPageCount);
    }

    @Override
    protected List<POCourseLesson> loadData(JSONObject json) {
        List<POCourseLesson> result = new ArrayList<POCourseLesson>();
        json = json.optJSONObject("data");
        if (json != null) {
            mCount = json.optInt("total");
            JSONArray array = json.optJSONArray("courses");
            if (array != null) {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    result.add(new POCourseLesson(array.optJSONObject(i)));
                }
            }
        }
        return result;
    }

    @Override
    protected void onComplate() {
        super.onComplate();
        if (mObjects != null && mObjects.size() > 0) {
            for (int i = 0, size = mObjects.size(); i < size; i++) {
                mUrlPosMap.put(mObjects.get(i).getUrl(), i);
            }
        }
        // The provider query needs a live activity; a detached fragment keeps the statuses it
        // parsed.
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(DownloaderProvider.CONTENT_URI,
                    new String[] {
                            "url", "status", "percent"
                    },
                    null,
                    null, null);
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                if (mUrlPosMap.containsKey(url)) {
                    POCourseLesson po = mObjects.get(mUrlPosMap.get(url));
                    po.downloadStatus = cursor.getInt(1);
                    po.downloadPercent = cursor.isNull(2) ? 0 : cursor.getInt(2);
                }
            }
            cursor.close();
        }
    }

    /**
     * A finished download (status 0) asks whether to delete its provider row, then refreshes. A
     * lesson with an empty URL only shows a toast with its number. Any other lesson has its
     * download toggled through the activity's DownloaderService, and the row is marked as
     * downloading at once.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mProcessing) {
            return;
        }
        mProcessing = true;
        final CourseActivity activity = (CourseActivity)getActivity();
        if (activity != null) {
            mLessonIndex = position;
            final POCourseLesson lesson = getItem(position);
            // The activity's current lesson is set before any branch, including the delete and
            // empty-URL cases.
            activity.mCourseLesson = lesson;
            if (lesson.downloadStatus == 0) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the provider row matching this lesson's URL. refresh then
                        // reloads the list and rereads every status.
                        getActivity().getContentResolver().delete(DownloaderProvider.CONTENT_URI,
                                "url = ?",
                                new String[] {
                                    lesson.getUrl()
                                });
                        refresh();
                        mProcessing = false;
                    }
                };
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.course_vlist_download_remove_title)
                        .setMessage(R.string.course_vlist_download_remove)
                        .setPositiveButton(R.string.course_vlist_download_remove_yes, listener)
                        .setNegativeButton(R.string.course_vlist_download_remove_no, null).show();
                mProcessing = false;
                return;
            }
            if (StringUtils.isEmpty(lesson.getUrl())) {
                ToastUtils.showToast(getString(R.string.video_url_empty, lesson.number));
                mProcessing = false;
                return;
            }
            DownloaderService downloader = activity.getDownloader();
            if (downloader != null) {
                // Unlike the row title, this title uses lesson.number. The file is that title plus
                // ".mp4", in a folder named after the course under the downloader root.
                String title = getString(R.string.course_vlist_section, lesson.number);
                String filename = title + ".mp4";
                String path = DownloaderProvider.DOWLADER_ROOT + activity.mCourse.name + "/";
                downloader.toggleDownload(title, lesson.getUrl(), activity.mCourse.picture, filename, path, false,
                        activity.mCourse.id, lesson.number);
                // Status 1 is set locally so the bar shows immediately; later broadcasts for this
                // URL overwrite it.
                lesson.downloadStatus = 1;
                notifyDataSetChanged();
            }
            mProcessing = false;
        }
    }

    /**
     * Caches the row's child views so getView avoids repeated lookups.
     */
    public static class ViewHolder {
        public TextView title;
        public SeekBar progress;
        public View translated;

        public ViewHolder(View view) {
            title = (TextView)view.findViewById(R.id.title);
            progress = (SeekBar)view.findViewById(R.id.progress);
            // The seek bar is disabled so it only displays progress and cannot be dragged.
            progress.setEnabled(false);
            translated = view.findViewById(R.id.translated);
        }
    }
}
