/*
 * Lists the lessons of the course shown by CourseActivity, fetched as JSON from a paged endpoint,
 * and keeps the chosen lesson in sync with that activity. loadData parses data.courses into
 * POCourseLesson objects, records the total and picks the starting lesson from the activity's
 * 1-based courseIndex or from mLessonIndex. checkPosition, run on each resume, then moves the
 * selection to the lesson stored in play history for the course. Tapping a row makes it current,
 * resets the player position and reopens the player. When loading completes, onComplate starts
 * auto-play if the preference allows it.
 */
package com.yixia.vopen.ui.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.db.DbHelper;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.po.POPlayerHistory;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentVList extends FragmentVolleyPage<POCourseLesson> implements AdapterView.OnItemClickListener {
    /**
     * 0-based index of the current lesson, shared by getView, loadData, checkPosition and
     * onItemClick.
     */
    private int mLessonIndex = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_download, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mListView.setOnItemClickListener(this);
    
        refresh();
    }

    public static class ViewHolder {

        public TextView title;
        public View translated;

        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.title);
            translated = v.findViewById(R.id.translated);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_vlist, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        POCourseLesson lesson = getItem(position);
        // Rows are labelled by their 1-based number only, so row 0 shows section 1.
        holder.title.setText(getString(R.string.course_vlist_section, position + 1));
        holder.translated.setVisibility(View.GONE);
        
        // The background is cleared in the other branch because a recycled row may still carry the
        // highlight.
        if(position == mLessonIndex)
            holder.title.setBackgroundResource(R.drawable.download_background);
        else
            holder.title.setBackgroundDrawable(null);

        return convertView;
    }
    @Override
    protected String getRequestUrl() {
        // A page size of 1000 fetches every lesson in one request; it is set before getPager
        // builds the query.
        mPageCount=1000;
        return "http://platform.example/opencourse/get_lessons?course_id=" + ((CourseActivity)getActivity()).courseid + BaseApi.getPager(mPage, mPageCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPosition();
    }
    
    // 根据播放历史定位当前课时
    private void checkPosition(){
        // Does nothing until lessons are loaded, for example on the first resume before the
        // request returns.
        if (getActivity() == null || mObjects == null || mObjects.size() <= 0)
            return;
        CourseActivity activity = ((CourseActivity)getActivity());
        DbHelper<POPlayerHistory> db = new DbHelper<POPlayerHistory>();
        POPlayerHistory history = db.query(POPlayerHistory.class, "courseid", activity.courseid);
        if(history != null){
            // History stores a 1-based index: 3 becomes 2, and 0 or any value past the end falls
            // back to the first lesson.
            mLessonIndex = history.courseIndex - 1;
            if(mLessonIndex < 0 || mLessonIndex >= getCount())
                mLessonIndex = 0;
            ((CourseActivity)getActivity()).mCourseLesson = getItem(mLessonIndex);
            // Redraws the rows so the highlight moves to the restored lesson.
            notifyDataSetChanged();
        }
    }

    @Override
    protected List<POCourseLesson> loadData(JSONObject json) {
        ArrayList<POCourseLesson> list = new ArrayList<POCourseLesson>();
        JSONObject data = json.optJSONObject("data");
        if (data != null) {

            // Total count from the server response.
            mCount = data.optInt("total");
            JSONArray array = data.optJSONArray("courses");
            if (array != null) {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    list.add(new POCourseLesson(array.optJSONObject(i)));
                }
            }
        }
        
        if (list.size() > 0) {
            // Without an activity the list is returned without choosing a lesson.
            if (getActivity() == null)
                return list;

            CourseActivity activity = (CourseActivity) getActivity();
            // courseIndex -1 means no lesson was requested, so the current mLessonIndex is kept (0
            // at first).
            if(activity.courseIndex == -1){
                activity.mCourseLesson = list.get(mLessonIndex);
            } else {
                // courseIndex is 1-based: with 3 lessons, courseIndex 5 gives 4, which is out of
                // range, so 0 is used.
                mLessonIndex = activity.courseIndex - 1;
                if(mLessonIndex < 0 || mLessonIndex >= list.size())
                    mLessonIndex = 0;
                activity.mCourseLesson = list.get(mLessonIndex);
            }
        }
        return list;
    }

    @Override
    protected void onComplate() {
        super.onComplate();
        if(PreferenceUtils.getBoolean(PreferenceKeys.COURSE_AUTO_PLAY, PreferenceKeys.COURSE_AUTO_PLAY_DEFAULT)){
            // Skips auto-play when the fragment is detached or its activity is closing.
            if(getActivity() == null || getActivity().isFinishing())
                return;
            
            ((CourseActivity)getActivity()).autoPlay();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CourseActivity activity = ((CourseActivity)getActivity());
        if(activity != null){
            mLessonIndex = position;
            activity.mCourseLesson = getItem(position);
            // The new lesson starts from the beginning rather than the previous lesson's position.
            activity.mCoursePlayerPosition = 0;
            activity.reOpen(getItem(position));
            // Redraws rows so the highlight follows the tapped lesson.
            notifyDataSetChanged();
        }
    }

}
