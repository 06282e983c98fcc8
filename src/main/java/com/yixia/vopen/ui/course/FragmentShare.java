/*
 * Shows a list of share targets read from a string array resource and pairs each row with an icon
 * by its position. Tapping a row takes the current course and lesson from the hosting
 * CourseActivity and builds a share text capped near 140 characters. It then loads the course
 * picture through Volley's ImageLoader and, once a bitmap arrives, sends picture and text through
 * ShareUtils to the target picked by row index. ShareUtils is built in onCreate and also receives
 * onActivityResult so a Weibo authorization can finish. Row order in the share_list array must
 * match SHARE_ICONS and switch cases 0 to 2.
 */
package com.yixia.vopen.ui.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sina.eduvideo.R;
import com.weibo.sdk.android.demo.ShareUtils;
import com.yixia.vopen.VOpenApplication;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.po.POCourseLesson;
import com.yixia.vopen.ui.base.fragment.FragmentList;
import com.yixia.vopen.ui.base.volley.BitmapCache;
import com.yixia.vopen.utils.ToastUtils;

import java.util.Arrays;
import java.util.List;

public class FragmentShare extends FragmentList<String> implements AdapterView.OnItemClickListener{
    /**
     * Indexed directly by list position in getView, so share_list must have at most three entries
     * or getView throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] SHARE_ICONS = {
            R.drawable.ic_share_sina,
            R.drawable.ic_share_weixin,
            R.drawable.ic_share_py
    };

    private ShareUtils mShareUtils;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShareUtils = new ShareUtils(getActivity(), "YOUR_WEIBO_APP_KEY", "http://open.example", "YOUR_WECHAT_APP_ID");
    }
    
    // 微博分享的授权回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Guarded because mShareUtils is only assigned in onCreate; the result goes to ShareUtils
      // before the superclass sees it.
      if (mShareUtils!=null)
          mShareUtils.authorizeCallBack(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_share, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        
        // The fragment itself handles row taps; see onItemClick.
        mListView.setOnItemClickListener(this);
        
        refresh();
    }

    public static class ViewHolder {

        public TextView title;
        public ImageView icon;
        
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.title);
            icon = (ImageView) v.findViewById(R.id.icon);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Reuses recycled rows and keeps their child views in a ViewHolder tag, so findViewById
        // runs only once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_course_share, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        holder.icon.setImageResource(SHARE_ICONS[position]);
        holder.title.setText(getItem(position));
        return convertView;
    }

    @Override
    protected List<String> loadData() {
        return Arrays.asList(getResources().getStringArray(R.array.share_list));
    }
    
    
    // 限制在140字以内，超出部分截断并以"......"结尾
    private String buildContent(String header, String brief, String footer){
        // Room left for the brief after header and footer. Example: header 10 and footer 50
        // characters leave 80; a 100-character brief becomes its first 74 characters plus
        // "......", giving 80. A null brief is treated as empty.
        int length = 140 - header.length() - footer.length();
        if(brief == null || brief.length() <= length){
            return header + (brief == null ? "" : brief) + footer;
        }else{
            // Math.max keeps substring from throwing when header plus footer already exceed 140;
            // the result is then longer than 140.
            return header + brief.substring(0, Math.max(0, length - 6)) + "......" + footer;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The click can arrive after the fragment is detached, when getActivity() is null.
        if (getActivity() == null)
            return;

        // The casts require the host activity to be a CourseActivity.
        POCourse course = ((CourseActivity)getActivity()).mCourse;
        final POCourseLesson lesson = ((CourseActivity)getActivity()).mCourseLesson;

        if (course == null || lesson == null){
            return;
        } else {
        	final String title="【"+course.name+"】";
        	// The footer carries the lesson URL, so a longer URL leaves less room for the brief.
        	final String content=buildContent("#公开课推荐# 『", course.brief, "』《"+course.school_name+ ": "+ course.name+"》"+"(分享自 @示例账号)"+lesson.boke_url);
            ImageLoader imageLoader=new ImageLoader(VOpenApplication.getRequestQueue(), new BitmapCache(getActivity()));
            if (imageLoader != null) {
                imageLoader.get(course.picture, new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a load failure only a toast is shown and nothing is shared.
                        ToastUtils.showToast(R.string.maybe_know_load_failed);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley may first call onResponse immediately with a null bitmap when the
                        // image is not cached, then again with the bitmap, so this check makes the
                        // share happen once.
                        if (response.getBitmap() != null) {
                            // position is the tapped row, captured as final for this callback.
                            switch (position) {
                                case 0://新浪微博
                                    mShareUtils.sendSinaWeiboTextAndPic(content, response.getBitmap());
                                    break;
                                case 1://微信
                                    // WeChat receives the lesson URL wrapped in a play page, while
                                    // Moments below gets the raw boke_url.
                                    mShareUtils.sendWXPic(title, content, "http://dp.example/dpool/video/pad/play.php?url=" + lesson.boke_url, response.getBitmap());
                                    break;
                                case 2://朋友圈
                                    mShareUtils.sendWXPicForFriends(title, content, lesson.boke_url, response.getBitmap());
                                    break;
                            }

                        }
                    }
                });
            }
        }
    }
}
