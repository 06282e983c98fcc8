/*
 * Shows a vertical list of text items, read from a string-array resource, in a focusable
 * PopupWindow. The constructor builds one TextView per entry through buildText and wraps them in
 * the LinearLayout from buildRootView. A tap on any item closes the popup and then hands the
 * tapped view to the caller's listener, whose getTag() holds that item's index as an Integer.
 */
package com.yixia.vopen.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.sina.eduvideo.R;
import com.yixia.vopen.utils.ConvertToUtils;

public class MenuPopupWindow {

	private PopupWindow mPopupWindow;
	private LinearLayout mRootView;
	private OnClickListener mOnClickListener;
	private Context mContext;
	private int mWidth;
	
	public MenuPopupWindow(Context ctx, int resId, int selectIndex,OnClickListener listener){
		this.mContext = ctx;
		this.mWidth = ConvertToUtils.dipToPX(mContext, 150);
		this.mOnClickListener = listener;
		
		mRootView = buildRootView();
		String[] menus = ctx.getResources().getStringArray(resId);
		int size = menus.length;
		// Each entry's position becomes its tag; a selectIndex outside the array, such as -1,
		// simply marks no item.
		for (int i = 0; i < size; i++) {
			TextView text = buildText(i,menus[i],i == selectIndex);
			mRootView.addView(text);
		}
		mPopupWindow = new PopupWindow(mRootView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Together with the two calls below, this lets a touch outside the list close the popup.
		mPopupWindow.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.transparent));
        mPopupWindow.setFocusable(true);  
        mPopupWindow.setOutsideTouchable(true);  
	}
	
	public void setOnDismissListener(OnDismissListener listener){
		if(mPopupWindow != null){
			mPopupWindow.setOnDismissListener(listener);
		}
	}
	
	public void showAsDropDown(View view){
		Rect bounds = new Rect();  
        view.getGlobalVisibleRect(bounds);  
		// The popup is centred horizontally with its top at the anchor's top edge as reported by
		// getGlobalVisibleRect, so it covers the anchor rather than hanging below it.
		mPopupWindow.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL,0, bounds.top);  
	}
	
	public void dismiss(){
		mPopupWindow.dismiss();
	}
	
	private LinearLayout buildRootView(){
		LinearLayout root = new LinearLayout(mContext);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(lp);
		root.setOrientation(LinearLayout.VERTICAL);
		return root;
	}
	
	private TextView buildText(int index,String text,boolean selected){
		TextView view = new TextView(mContext);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setTextSize(18);
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		view.setTag(index);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the listener runs, so the caller need not close
				// it.
				MenuPopupWindow.this.dismiss();
				if(mOnClickListener != null){
					mOnClickListener.onClick(v);
				}
			}
		});
		// The selected item shows the right-hand drawable and gets 10 px more left padding than
		// the others.
		if(selected){
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ted_type_up, 0);
			view.setPadding(10, 0, 15, 0);
		}else{
			view.setPadding(0, 0, 15, 0);
		}
		view.setBackgroundResource(R.drawable.ted_type_item_bg);
		view.setTextColor(Color.BLACK);
		return view;
	}
}
