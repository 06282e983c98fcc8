/*
 * Lays out search-history keys as rows of labels, starting a new row when the next label would not
 * fit. refresh clears the view, estimates each label's width from its measured text and puts
 * labels left to right into horizontal rows with a 30-pixel gap between them. Each label's id is
 * its list index, and all labels share the caller's click listener.
 */
package com.yixia.vopen.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.po.POSearchHistory;
import com.yixia.vopen.utils.ConvertToUtils;
import com.yixia.vopen.utils.DeviceUtils;

import java.util.List;

public class SearchingView extends LinearLayout {

	private static final int KEYS_TEXT_SPACE = 30;
	private static final int TEXT_SIZE = 16;

	public SearchingView(Context context) {
		super(context);
		init();
	}

	public SearchingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

	}

	public void refresh(List<POSearchHistory> keys,View.OnClickListener listener) {
		removeAllViews();
		// The usable row width is the screen width minus 30 dp.
		int w = DeviceUtils.getScreenWidth(getContext())- ConvertToUtils.dipToPX(getContext(), KEYS_TEXT_SPACE);
		LinearLayout row = buildRow(getContext());
		int row_width = 0;
		int i = 0;
		int len = keys.size();
		for (;i<len;i++) {
			POSearchHistory key = keys.get(i);
			TextView text = buildCol(getContext(),i, key.key,listener);
			// text width plus the horizontal padding of the label
			float col = text.getPaint().measureText(key.key) + 40;
			// Wrap rule, e.g. with w = 1000, row_width = 700 and a 300-wide label: 700 + 30 + 300
			// = 1030 > 1000, so the current row is added and the label starts a new one.
			if (row_width + KEYS_TEXT_SPACE + col > w) {
				addView(row);
				row = buildRow(getContext());
				row_width = 0;
			}
			// The first label in a row gets no left margin; later ones get a 30-pixel left margin,
			// which is also counted in row_width.
			if(row_width == 0){
				row_width += col;
				row.addView(text);
			}else{
				LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(KEYS_TEXT_SPACE, 0, 0, 0);
				row_width += (KEYS_TEXT_SPACE + col);
				row.addView(text,lp);
			}
			// The row being filled is only added here, after the last key, so an empty list leaves
			// the view empty.
			if (i == len - 1){
				addView(row);
				break;
			}
		}
	}

	private TextView buildCol(Context context,int id, String key,View.OnClickListener listener) {
		TextView text = new TextView(context);
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setTextSize(TEXT_SIZE);
		text.setId(id);
		text.setPadding(20, 10, 20, 10);
		text.setText(key);
		text.setOnClickListener(listener);
		text.setBackgroundColor(context.getResources().getColor(R.color.search_history_text_bg));
		text.setTextColor(Color.WHITE);
		text.setSingleLine(true);
		return text;
	}
	
	private LinearLayout buildRow(Context context){
		LinearLayout row = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 8, 0, 8);
		row.setLayoutParams(lp);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}
	
}
