/*
 * Describes the displayed content of a pushed message: a numeric type, title and content templates
 * with their argument lists, and reminder settings such as badge, sound, icon, a vibrate flag and
 * a launch image. It is Parcelable. writeToParcel and CREATOR walk the same sequence of fifteen
 * values, with the scalar fields first and the two argument lists last, so adding or reordering a
 * field must change both in step. getTitle is the only value the class computes.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MPS implements Parcelable {
	/**
	 * 消息类型
	 */
	private int type;
	/**
	 * 标题模板参数
	 */
	private List<String> titleArgs = new ArrayList<String>();
	/**
	 * 内容模板参数
	 */
	private List<String> contentArgs = new ArrayList<String>();
	/**
	 * 消息文本描述
	 */
	private String desc;
	/**
	 * 消息数据
	 */
	private String data;
	/**
	 * 消息文本转语音（tts）
	 */
	private String tts;
	/**
	 * 消息提醒，应用图标右上角角标显示数值
	 */
	private String badge;
	/**
	 * 消息提醒，提示音
	 */
	private String sound;
	/**
	 * 消息提醒，icon
	 */
	private String icon;
	/**
	 * 消息提醒，是否振动
	 */
	private int vibrate;
	/**
	 * 消息提醒，启动图片
	 */
	private String launchImage;
	/**
	 * 消息显示
	 */
	private String display;
	/**
	 * 消息标题内容格式 (模板)
	 */
	private String titleFormat;
	/**
	 * 消息内容文本格式 (模板)
	 */
	private String contentFormat;
	/**
	 * 消息内容按钮信息 (模板)
	 */
	private String actButton;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Both argument lists are created empty and never reassigned, so their getters never return
	 * null.
	 */
	public void addTitleArg(String arg) {
		titleArgs.add(arg);
	}

	public void addAllTitleArgs(List<String> args) {
		titleArgs.addAll(args);
	}

	/**
	 * Returns the live list; CREATOR relies on this to fill the list in place.
	 */
	public List<String> getTitleArgs() {
		return titleArgs;
	}

	/** 显示的标题：没有参数的模板即标题本身 */
	public String getTitle() {
		// With no arguments this returns titleFormat, or null if that is unset. Otherwise the
		// array is spread as format arguments and %1$s takes only the first one, so args ["A","B"]
		// give "A" and titleFormat is not used.
		return titleArgs.isEmpty() ? titleFormat : String.format("%1$s", titleArgs.toArray());
	}

	public void addContentArg(String arg) {
		contentArgs.add(arg);
	}

	public void addAllContentArgs(List<String> args) {
		contentArgs.addAll(args);
	}

	public List<String> getContentArgs() {
		return contentArgs;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTts() {
		return tts;
	}

	public void setTts(String tts) {
		this.tts = tts;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * vibrate is an int flag; the code here only stores and parcels it, giving no meaning to its
	 * values.
	 */
	public int getVibrate() {
		return vibrate;
	}

	public void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public String getLaunchImage() {
		return launchImage;
	}

	public void setLaunchImage(String launchImage) {
		this.launchImage = launchImage;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getTitleFormat() {
		return titleFormat;
	}

	public void setTitleFormat(String titleFormat) {
		this.titleFormat = titleFormat;
	}

	public String getContentFormat() {
		return contentFormat;
	}

	public void setContentFormat(String contentFormat) {
		this.contentFormat = contentFormat;
	}

	/**
	 * 普通消息
	 */
	public static final int TYPE_NORMAL = 0;
	/**
	 * HTML消息
	 */
	public static final int TYPE_HTML = 1;
	/**
	 * 文本格式
	 */
	public static final int TYPE_TEXT_FORMAT = 10;
	/**
	 * 图片文件地址
	 */
	public static final int TYPE_IMAGE_URL = 21;
	/**
	 * 图片二进制流
	 */
	public static final int TYPE_IMAGE_BIN = 22;
	/**
	 * 声音文件地址
	 */
	public static final int TYPE_AUDIO_URL = 31;
	/**
	 * 声音二进制流
	 */
	public static final int TYPE_AUDIO_BIN = 32;
	/**
	 * 文本转换成音频格式
	 */
	public static final int TYPE_AUDIO_TTS = 33;
	/**
	 * 视频文件地址
	 */
	public static final int TYPE_VIDEO_URL = 41;
	/**
	 * 视频二进制流
	 */
	public static final int TYPE_VIDEO_BIN = 42;
	/**
	 * 附件文件地址
	 */
	public static final int TYPE_FILE_URL = 51;
	/**
	 * 附件二进制流
	 */
	public static final int TYPE_FILE_BIN = 52;

	/**
	 * 正常格式
	 */
	public static final String TITLEFORMAT_TYPE_NORMAL = "normal";

	/**
	 * Reads in exactly writeToParcel's order. type and vibrate are ints, and every other value is
	 * a string until the two lists.
	 */
	public static final Parcelable.Creator<MPS> CREATOR = new Parcelable.Creator<MPS>() {
		@Override
		public MPS createFromParcel(Parcel source) {
			MPS mps = new MPS();
			mps.setType(source.readInt());
			mps.setContentFormat(source.readString());
			mps.setTitleFormat(source.readString());
			mps.setDesc(source.readString());
			mps.setData(source.readString());
			mps.setTts(source.readString());
			mps.setBadge(source.readString());
			mps.setSound(source.readString());
			mps.setIcon(source.readString());
			mps.setVibrate(source.readInt());
			mps.setLaunchImage(source.readString());
			mps.setDisplay(source.readString());
			mps.setActButton(source.readString());

			// Fills the object's own lists in place through their live getters, contents first and
			// titles second, matching the write side.
			source.readStringList(mps.getContentArgs());
			source.readStringList(mps.getTitleArgs());
			return mps;
		}

		@Override
		public MPS[] newArray(int size) {
			return new MPS[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order defines the parcel layout that CREATOR reads: type, contentFormat,
		// titleFormat, desc, data, tts, badge, sound, icon, vibrate, launchImage, display,
		// actButton, then contentArgs and titleArgs.
		dest.writeInt(type);
		dest.writeString(contentFormat);
		dest.writeString(titleFormat);
		dest.writeString(desc);
		dest.writeString(data);
		dest.writeString(tts);
		dest.writeString(badge);
		dest.writeString(sound);
		dest.writeString(icon);
		dest.writeInt(vibrate);
		dest.writeString(launchImage);
		dest.writeString(display);
		dest.writeString(actButton);
		dest.writeStringList(contentArgs);
		dest.writeStringList(titleArgs);
	}

	/**
	 * actButton is the thirteenth value in the parcel layout, although its accessors come last in
	 * the class.
	 */
	public String getActButton() {
		return actButton;
	}

	public void setActButton(String actButton) {
		this.actButton = actButton;
	}
}
