/*
 * Builds a text-only dialog from the base-class fields. In the two-button form the action button
 * launches the intent from APacketProcess.getActionIntent and the close button only dismisses.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

public class NormalDialogBuilder extends ADialogBuilder
{
	protected AlertDialog.Builder mBuilder;

	public NormalDialogBuilder(Context context, PushDataPacket packet)
	{
		super(context, packet);	
		
		mBuilder = new AlertDialog.Builder(mContext);
	}
	@Override
	public AlertDialog onBuildDialog()
	{
		AlertDialog dialog = null;
		try {	
			// Two-button dialogs are not cancelable, so the user must pick a button; the
			// single-button form keeps the default, and its only button just closes.
			if (DIALOF_TYPE_TWO_BUTTON == mBtnType) {
				// 创建带有双button的dialog 
				mBuilder.setTitle(mTitle)
				.setMessage(mContent)
				.setCancelable(false)
				.setPositiveButton(mBtnName, new DialogInterface.OnClickListener() {								
					public void onClick(DialogInterface dialog, int id) {
						// The intent is built at click time, so it uses APacketProcess's current
						// static Context and the settings PreferenceUtil holds at that moment.
						excuteAct(APacketProcess.getActionIntent(mPacket));
					}
				})
				.setNegativeButton(ADialogBuilder.CLOSE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				if(mIconResId != 0) {
					mBuilder.setIcon(mContext.getResources().getDrawable(mIconResId));
				}
			}
			else {	
				// 创建带有单button的dialog 
				mBuilder.setTitle(mTitle)
				.setMessage(mContent)			
				.setNegativeButton(mBtnName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				if(mIconResId != 0) {
					mBuilder.setIcon(mContext.getResources().getDrawable(mIconResId));
				}
			}
			dialog = mBuilder.create();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}
	
	/**执行ACT，根据参数进行跳转
	 * @param intent
	 */
	private void excuteAct(final Intent intent) {

		// A null intent, e.g. when no launch intent exists for the package, makes the click do
		// nothing; a missing target activity is logged instead of propagating.
		if (intent == null) return;
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}catch (ActivityNotFoundException e) {
			LogUtil.error(e.getMessage());
		}
	
	}
}
