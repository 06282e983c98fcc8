/*
 * Base for handlers of a single push packet, driven in the order onPreExecute, onExecute,
 * onPostExecute. The static getActionIntent() builds the Intent a tapped message should launch
 * from the packet's first ACTS entry. When that fails it falls back to the host app's launch
 * intent, and it tags the result with extras carrying the app id and message id. The Context lives
 * in a static field, so each new instance replaces the one used by the static helpers.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.PreferenceUtil;

public abstract class APacketProcess {
	
	/**
	 * Static and shared: the static helpers below use the Context from the most recently
	 * constructed instance, so one must have been created before they are called.
	 */
	protected static Context mContext;
	protected PushDataPacket mPacket;
	
	/** 第一个EXECUTE之前调用，初始化变量和参数*/
	public abstract void onPreExecute();
	/** 每一次的EXECUTE，执行服务类请求*/
	public abstract void onExecute();
	/** 最后一个EXECUTE之后的收尾工作*/
	public abstract void onPostExecute();
	
	public APacketProcess(Context context, PushDataPacket packet)
	{
		mContext = context;
		mPacket = packet;
	}
	
	public static Intent getActionIntent(PushDataPacket packet) {
		Intent intent = buildActionIntent(packet);
		if(intent != null && packet !=null) {
			// Both extra keys end with the app id from PreferenceUtil, so each app gets its own
			// keys; the first flags the launch as coming from a push message, the second carries
			// the message id.
			intent.putExtra("key.notification.from.sina.mps."+PreferenceUtil.getInstance(mContext).getAppId(), true); 
			intent.putExtra("key.notification.data.from.sina.mps."+PreferenceUtil.getInstance(mContext).getAppId(), packet.getMsgID()); 
		}	
		return  intent;
	}
	
	private static Intent buildActionIntent(PushDataPacket packet) {
		Intent intent = null; 
		try {
			ACTS acts = null;
			// An empty ACTS list leaves acts null and goes straight to the launch-intent fallback.
			if(packet.getACTS().size() > 0) {
				acts = packet.getACTS().get(0);
			}
			if(acts != null) {
				String funname = acts.getFunName();
				if(ACTS.ACT_TYPE_SPEC.equals(funname)) {
					String packageName = acts.getArgs().get(0);
					String activity = acts.getArgs().get(1);
					intent = new Intent();
					intent.setClassName(packageName,activity);
					intent.putExtras(packet.getExtra());
				}else if(ACTS.ACT_TYPE_MARKET.equals(funname)) {
					String packageName = acts.getArgs().get(0);
					if(packageName == null || packageName.length() == 0) {
						packageName = PreferenceUtil.getInstance(mContext).getPackageName();
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				}else if(ACTS.ACT_TYPE_HTML.equals(funname)) {
					String url = acts.getArgs().get(0);
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}else if(ACTS.ACT_TYPE_DOWLOAD.equals(funname)) {
					intent = new Intent();
				}else if(ACTS.ACT_TYPE_SCHEME.equals(funname)) {
					intent = new Intent(Intent.ACTION_VIEW);
					String url = acts.getArgs().get(0);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// NEW_TASK lets this intent start from a non-activity Context; the other
					// branches leave flags to the caller, and the dialog builders add it before
					// starting.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				if(intent != null) return intent;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for an unknown function name, a thrown exception (e.g. missing args) or no ACTS
		// entry; falls back to the launch intent of PreferenceUtil's package name and stays null
		// if that lookup fails.
		if(intent == null) {
			try {
				final PackageManager packageManager = mContext.getPackageManager();
				intent = packageManager.getLaunchIntentForPackage(PreferenceUtil.getInstance(mContext).getPackageName());
			} catch (Exception e) {
				// ignore
			}
		}
		return intent;
	}
	
	
}
