/*
 * Base for push-message dialogs. The constructor reads the packet's MPS part once and fills the
 * protected fields that subclasses read in onBuildDialog(): button layout and label, title, body
 * text and icon resource. getActionIntent() turns the packet's first ACTS entry into an Intent for
 * a subclass to launch.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

/**提供生成dialog的功能
 *
 */
public abstract class ADialogBuilder {
	/**查看*/
	protected final static String  VIEW = "查看";
	/**关闭*/
	protected final static String  CLOSE = "关闭";
	/**单按钮对应的类型*/
	public static final int DIALOG_TYPE_ONE_BUTTON = 1;
	/**双按钮对应的类型*/
	public static final int DIALOF_TYPE_TWO_BUTTON = 2;
	
	/**
	 * 0 means no icon was found; the constructor then falls back to the app icon.
	 */
	protected int mIconResId; 
	protected String mTitle, mContent;
	protected Context mContext;
	protected PushDataPacket mPacket;
	
	protected int mBtnType;
	protected String mBtnName;
	
	public ADialogBuilder(Context context, PushDataPacket packet)
	{
		
		mTitle = "";
		mContent = "";
		mIconResId = 0;
		mContext = context;
		mPacket = packet;
		
		MPS mps = mPacket.getMPS();
		
		String btnName = mps.getActButton();
	
		mBtnType = DIALOF_TYPE_TWO_BUTTON;
		mBtnName = VIEW;
		
		// Null button text gives two buttons with the action labelled VIEW, an empty string gives
		// a single OK button, and any other text becomes the action button's label in a two-button
		// dialog.
		if (btnName == null) {
			
			mBtnType = DIALOF_TYPE_TWO_BUTTON;
			mBtnName = VIEW;
		}
		else if (btnName.equals("")) {
			
			mBtnType = DIALOG_TYPE_ONE_BUTTON;
			mBtnName = "OK";
		}
		else {
		
			mBtnType = DIALOF_TYPE_TWO_BUTTON;
			mBtnName = btnName;
		}
		
		int type = mps.getType();
		
		mTitle = mps.getTitle();
		
		// Normal messages show the data field as body text; other types use desc instead, because
		// for images the data field holds the URL that ImageDialogBuilder loads.
		if(type == MPS.TYPE_NORMAL) {
			mContent = mps.getData();
		} else {
			mContent = mps.getDesc();
		}
		
		String icon = mps.getIcon();
		if(!TextUtils.isEmpty(icon)) {
			// The icon name is cut at its first dot, e.g. "logo.png" becomes "logo", and is then
			// looked up as <package>:drawable/logo in this app's resources.
			if(icon.contains(".")) {
				icon = icon.substring(0, icon.indexOf("."));
			}
			mIconResId = context.getResources().getIdentifier(new StringBuilder(String.valueOf(context.getPackageName())).append(":drawable/").append(icon).toString(), null, null);
		}
		if(mIconResId == 0) {
			mIconResId = context.getApplicationInfo().icon;
		}
	}
	
	/**生成Dialog，各个集成的类实现,做判断
	 * @return
	 */
	public abstract AlertDialog onBuildDialog();
	

	/**提供该方法给子类
	 * @return
	 */
	protected Intent getActionIntent() {
		Intent intent = null; 
		try {
			// Any failure, such as an empty ACTS list or too few args, is caught and yields null;
			// an unrecognised function name also leaves the intent null.
			ACTS acts = mPacket.getACTS().get(0);
			if(acts != null) {
				String funname = acts.getFunName();
				if(ACTS.ACT_TYPE_SPEC.equals(funname)) {
					String packageName = acts.getArgs().get(0);
					String activity = acts.getArgs().get(1);
					intent = new Intent();
					intent.setClassName(packageName,activity);
					intent.putExtras(mPacket.getExtra());
				}else if(ACTS.ACT_TYPE_MARKET.equals(funname)) {
					String packageName = acts.getArgs().get(0);
					if(packageName == null || packageName.length() == 0) {
						packageName = mContext.getPackageName();
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				}else if(ACTS.ACT_TYPE_HTML.equals(funname)) {
					String url = acts.getArgs().get(0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			intent = null;
		}
		return intent;

	}

	
}
