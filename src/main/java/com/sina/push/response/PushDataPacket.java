/*
 * Carries one pushed message between components: its id, app id, the MPS display content, a list
 * of ACTS actions, a Bundle of string extras and the source JSON text. It is Parcelable. It writes
 * srcJson, msgID, app id, actions, MPS and extras in that order, and CREATOR reads them back in
 * the same order.
 */
package com.sina.push.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PushDataPacket implements Parcelable{
	private String msgID;
	private int mAppID;
	private MPS mMPS;
	private ArrayList<ACTS> mACTS = new ArrayList<ACTS>();
	private Bundle mExtra = new Bundle();
	private String srcJson;
	
	public boolean isHandleByApp(){
		// True only when the extra under KEY_HANDLE_BY_APP is the string "1"; a missing key or "0"
		// gives false.
		String flag = mExtra.getString(KEY_HANDLE_BY_APP);
		return flag != null && flag.equals("1");
	}

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public int getAppID() {
		return mAppID;
	}
	
	public void setAppID(int appId) {
		this.mAppID = appId;
	}

	public MPS getMPS() {
		return mMPS;
	}

	/**
	 * Takes a Parcelable so CREATOR can pass readParcelable's result straight in; a value that is
	 * not an MPS fails the cast.
	 */
	public void setMPS(Parcelable parcelable) {
		this.mMPS = (MPS) parcelable;
	}

	public ArrayList<ACTS> getACTS() {
		return mACTS;
	}

	public void addActs(ACTS acts) {
		mACTS.add(acts);
	}
	
	public void setACTS(ArrayList<ACTS> arrayList) {
		mACTS = arrayList;
	}
	
	public Bundle getExtra(){
		return mExtra;
	}
	
	public void putExtra(String key, String data){
		mExtra.putString(key, data);
	}
	
	/**
	 * Merges into the existing Bundle instead of replacing it, so earlier keys survive unless they
	 * are overwritten.
	 */
	public void setExtra(Bundle bundle){
		mExtra.putAll(bundle);
	}
	
	public String getSrcJson(){
		return srcJson;
	}
	
	public void setSrcJson(String str){
		srcJson = str;
	}
	
	public static final String KEY_HANDLE_BY_APP = "handle_by_app";
	
	public static final Parcelable.Creator<PushDataPacket> CREATOR = new Parcelable.Creator<PushDataPacket>() {
		@Override
		public PushDataPacket createFromParcel(Parcel source) {
			PushDataPacket packet = new PushDataPacket();
			packet.setSrcJson(source.readString());
			packet.setMsgID(source.readString());
			packet.setAppID(source.readInt());
			// Fills the packet's initially empty action list in place.
			source.readTypedList(packet.getACTS(), ACTS.CREATOR);
			packet.setMPS(source.readParcelable(MPS.class.getClassLoader()));
			packet.setExtra(source.readBundle());
			return packet;
		}
		@Override
		public PushDataPacket[] newArray(int size) {
			return new PushDataPacket[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(srcJson);
		dest.writeString(msgID);
		dest.writeInt(mAppID);
		dest.writeTypedList(mACTS);
		dest.writeParcelable(mMPS, 0);
		dest.writeBundle(mExtra);
	}
}
