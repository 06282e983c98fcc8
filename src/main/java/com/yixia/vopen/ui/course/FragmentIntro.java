/*
 * Displays a course introduction from a POCourse passed through fragment arguments. instantiate
 * stores the course under "course", and onViewCreated reads it back to fill title, image, summary,
 * teacher, school, lesson counts and total clicks. Keeping the course in the arguments bundle lets
 * a system-recreated fragment find the same data.
 */
package com.yixia.vopen.ui.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.ui.base.volley.FragmentVolley;

public class FragmentIntro extends FragmentVolley {
    private POCourse mCourse;

    /**
     * Factory to use instead of the bare constructor; the course is stored with putSerializable,
     * so POCourse must be Serializable.
     */
    public static FragmentIntro instantiate(POCourse course) {
        FragmentIntro fragment = new FragmentIntro();
        Bundle bundle = new Bundle();
        bundle.putSerializable("course", course);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCourse = (POCourse)getArguments().getSerializable("course");
        // With a null course, the layout keeps its default content.
        if (mCourse != null) {
            ((TextView)view.findViewById(R.id.title)).setText(mCourse.name);
            // The picture URL is loaded into the icon through the base fragment's requestImage.
            requestImage(mCourse.picture, (ImageView)view.findViewById(R.id.icon));
            ((TextView)view.findViewById(R.id.summary)).setText(mCourse.brief);
            ((TextView)view.findViewById(R.id.teacher)).setText(getString(R.string.course_teacher, mCourse.teacher.name));
            // The organization string is used only when school is present and its is_organization
            // equals "1". Otherwise, including a null school, the school string is used; both
            // format school_name.
            if (mCourse.school != null && "1".equals(mCourse.school.is_organization)) {
                ((TextView)view.findViewById(R.id.school)).setText(getString(R.string.course_org, mCourse.school_name));
            } else {
                ((TextView)view.findViewById(R.id.school)).setText(getString(R.string.course_school, mCourse.school_name));
            }
            ((TextView)view.findViewById(R.id.translated)).setText(getString(R.string.course_translated,
                    mCourse.lesson_count, mCourse.translated_count));
            ((TextView)view.findViewById(R.id.total_click)).setText(getString(R.string.course_total_click,
                    mCourse.total_click));
        }
    }
}
