/*
 * Three-tab ranking of courses by weekly, monthly and all-time clicks, built on a tab base class
 * that asks getTabCount for the number of tabs and getFragment for each page. Each tab is a
 * FragmentPlayer that keeps its index in its arguments. That index picks both the order_by column
 * in the request URL and the click count shown in every row, so tab 1 sorts by and displays
 * month_click. The paging base class issues the requests, loadData turns each response into
 * courses and a total, and tapping a row opens the course screen.
 */
package com.yixia.vopen.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.po.POCourse;
import com.yixia.vopen.ui.HomeActivity;
import com.yixia.vopen.ui.base.fragment.FragmentTabs;
import com.yixia.vopen.ui.base.volley.FragmentVolleyPage;
import com.yixia.vopen.ui.course.CourseActivity;
import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;
import com.yixia.vopen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTop extends FragmentTabs {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        bindMenuToggle(v);
        titleRight.setVisibility(View.INVISIBLE);
        titleText.setText(R.string.menu_play_top);
    }

    @Override
    protected Fragment getFragment(int position) {
        return FragmentPlayer.instantiation(position);
    }

    @Override
    protected int getTabCount() {
        // Tabs 0 to 2 map to week, month and total clicks; any other index falls through to the
        // weekly default.
        return 3;
    }

    @Override
    protected void onTabSelected(int position) {
        super.onTabSelected(position);
        // As on the home slider, only the first tab allows full-screen dragging of the sliding
        // menu; the other tabs turn it off.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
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

    public static final class FragmentPlayer extends FragmentVolleyPage<POCourse> implements AdapterView.OnItemClickListener {
        private int tabIndex;

        public static FragmentPlayer instantiation(int position) {
            FragmentPlayer fragment = new FragmentPlayer();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_top_view, container, false);
        }

        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            // tabIndex is set from the arguments before refresh() below, since getRequestUrl and
            // getView both read it.
            tabIndex = getArguments().getInt("position");
            mListView.setOnItemClickListener(this);

            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                mNoData.setVisibility(View.VISIBLE);
            } else {
                refresh();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row
            // hands its holder back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_top, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            POCourse po = getItem(position);
            // The rank is position + 1, so the first row shows 1; positions 0 to 2 get the
            // top-three colour and every later row gets the other one.
            holder.top.setText(position + 1 + "");
            holder.title.setText(po.name);
            switch (tabIndex) {
                case 1:
                    holder.count.setText(po.month_click + "");
                    break;
                case 2:
                    holder.count.setText(po.total_click + "");
                    break;
                default:
                    holder.count.setText(po.week_click + "");
                    break;
            }
            if (position < 3) {
                holder.top.setBackgroundResource(R.color.top_list_item_1);
            } else {
                holder.top.setBackgroundResource(R.color.top_list_item_4);
            }
            return convertView;
        }

        public static class ViewHolder {
            public TextView top;
            public TextView title;
            public TextView count;

            public ViewHolder(View convertView) {
                top = (TextView) convertView.findViewById(R.id.top);
                title = (TextView) convertView.findViewById(R.id.title);
                count = (TextView) convertView.findViewById(R.id.count);
            }
        }

        @Override
        protected String getRequestUrl() {
            String order_by = null;
            switch (tabIndex) {
                case 1:
                    order_by = "month_click";
                    break;
                case 2:
                    order_by = "total_click";
                    break;
                default:
                    order_by = "week_click";
                    break;
            }
            // "%20DESC" is an encoded space, so tab 0 asks for order_by=week_click DESC;
            // BaseApi.getPager appends the paging parameters for the current page and page size.
            return "http://courses.example/opencourse/get_courses?order_by=" + order_by + "%20DESC" + BaseApi.getPager(mPage, mPageCount);
        }


        @Override
        protected List<POCourse> loadData(JSONObject response) {
            ArrayList<POCourse> list = new ArrayList<POCourse>();
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                // mCount takes the server's "total" field, or 0 if it is absent; a response
                // without "data" or "courses" yields an empty list rather than null.
                mCount = data.optInt("total");
                JSONArray courses = data.optJSONArray("courses");
                if (courses != null) {
                    final int count = courses.length();
                    for (int i = 0; i < count; i++) {
                        list.add(new POCourse(courses.optJSONObject(i)));
                    }
                }
            }
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), CourseActivity.class);
            // The course id and name are read from the clicked row's item and passed as "courseid"
            // and "title".
            intent.putExtra("courseid", getItem(position).id);
            intent.putExtra("title", getItem(position).name);
            startActivity(intent);
        }
    }

}
