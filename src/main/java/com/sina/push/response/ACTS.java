/*
 * Describes one action attached to a pushed message: a function name plus an ordered list of
 * string arguments, with action type codes kept as string constants. It is Parcelable so it can be
 * passed between components, and writeToParcel and CREATOR must handle the same fields in the same
 * order: the name first, then the list.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ACTS implements Parcelable{
	/**
	 * 功能名称 参数
	 */
	private String funName;
	
	/**
	 * 参数列表
	 */
	private List<String> args = new ArrayList<String>();
	
	/**
	 * 增加参数
	 * @param arg
	 */
	public void addArg(String arg){
		args.add(arg);
	}
	
	/**
	 * 增加参数列表
	 * @param args
	 */
	public void addAllArgs(List<String> args){
		this.args.addAll(args);
	}

	/**
	 * 获取参数列表
	 * @return
	 */
	public List<String> getArgs() {
		// Returns the live list rather than a copy, so callers that modify it change this object
		// and what it later writes to a parcel.
		return args;
	}

	/**
	 *  获取功能名称
	 * @return
	 */
	public String getFunName() {
		return funName;
	}

	/**
	 * 设置功能名称
	 * @param funName
	 */
	public void setFunName(String funName) {
		this.funName = funName;
	}
	
	/**
	 * http请求
	 */
	public static final String ACT_TYPE_HTML = "4";
	/**
	 * 系统规定行为
	 */
	public static final String ACT_TYPE_SPEC = "2";
	/**
	 * 应用市场地址
	 */
	public static final String ACT_TYPE_MARKET = "3";
	/**
	 * 启动方式
	 */
	public static final String ACT_TYPE_SCHEME = "5";
	/**
	 * 下载方式
	 */
	public static final String ACT_TYPE_DOWLOAD = "6";

	public static final Parcelable.Creator<ACTS> CREATOR = new Parcelable.Creator<ACTS>() {
		@Override
		public ACTS createFromParcel(Parcel source) {
			ACTS acts = new ACTS();
			// Reads must follow writeToParcel's order: the name string first, then the argument
			// list.
			acts.setFunName(source.readString());
			acts.addAllArgs(source.readArrayList(ArrayList.class.getClassLoader()));
			return acts;
		}

		@Override
		public ACTS[] newArray(int size) {
			return new ACTS[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(funName);
		dest.writeList(args);
	}
}
