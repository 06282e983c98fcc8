/*
 * A Parcelable record of a push service's state, app id, providing package name, action and
 * creation time, passed between processes. writeToParcel and CREATOR must keep the same field
 * order, and equality and hash code depend only on the package name.
 */
package com.sina.push.service;

import android.os.Parcel;
import android.os.Parcelable;

/**封装向服务仓库汇报的bean**/
public class PushServiceInfo implements Parcelable {
	/**服务状态实体**/
	private SinaPushService.ServiceState mState;
	/**服务启动的appid**/
	private String mAppId;
	/**提供服务的应用包名**/
	private String mAppPackageName;
	/**消息接收者**/
	private String mAction;
	//服务创建时间
	private long createTime;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The state is written as its enum ordinal, and CREATOR indexes values() with it, so both
		// sides need the same ServiceState declaration order.
		dest.writeInt(mState.ordinal());
		dest.writeString(mAppId);
		dest.writeString(mAppPackageName);
		dest.writeString(mAction);
		dest.writeLong(createTime);
	}
	public static final Parcelable.Creator<PushServiceInfo> CREATOR = new Parcelable.Creator<PushServiceInfo>() {
		@Override
		public PushServiceInfo createFromParcel(Parcel source) {
			PushServiceInfo info = new PushServiceInfo();
			info.setState(SinaPushService.ServiceState.values()[source.readInt()]);
			info.setAppId(source.readString());
			info.setAppPackageName(source.readString());
			info.setAction(source.readString());
			info.setCreateTime(source.readLong());
			return info;
		}

		@Override
		public PushServiceInfo[] newArray(int size) {
			return new PushServiceInfo[size];
		}
	};
	
	public SinaPushService.ServiceState getState() {
		return mState;
	}
	public void setState(SinaPushService.ServiceState mState) {
		this.mState = mState;
	}
	public String getAppId() {
		return mAppId;
	}
	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}
	public String getAction() {
		return mAction;
	}
	public void setAction(String mAction) {
		this.mAction = mAction;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public String getAppPackageName() {
		return mAppPackageName;
	}
	public void setAppPackageName(String mAppPackageName) {
		this.mAppPackageName = mAppPackageName;
	}

	@Override
	public boolean equals(Object o) {
		// Only package names are compared, so two infos from one package are equal even when their
		// app ids or states differ, and two null names count as equal.
		if(o!=null && o instanceof PushServiceInfo){
			String otherPackageName = ((PushServiceInfo) o).getAppPackageName();
			return mAppPackageName != null ? mAppPackageName.equals(otherPackageName) : otherPackageName == null;
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Uses the same single field as equals, with 0 for a null name, so hash-based collections
		// stay consistent with equals.
		return mAppPackageName != null ? mAppPackageName.hashCode() : 0;
	}
}
