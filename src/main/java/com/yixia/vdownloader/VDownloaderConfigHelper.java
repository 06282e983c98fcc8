/*
 * Copies the download settings out of VDownloaderConfig into its own static fields once, when the
 * class is first initialized, looking each field up by name. The config class is named only as a
 * string, so other code reads these fields instead of referring to it directly.
 */
package com.yixia.vdownloader;

import android.util.Log;

public final class VDownloaderConfigHelper {

	public static String AUTHORITY;

	public static String NOTIFICATION_CONTENT_TITLE;

	public static String NOTIFICATION_CONTENT_TEXT ;

	public static int NOTIFICATION_ICON;

	public static Class<?> NOTIFICATION_CLASS;

	public static String PACKAGE_NAME;

	// Values are read reflectively from VDownloaderConfig
	static {
		Class<?> mConfigClass;
		try {
			mConfigClass = Class
					.forName("com.yixia.vdownloader.VDownloaderConfig");
			// The fields are static, so this instance is only the argument that Field.get needs;
			// VDownloaderConfig's default public constructor makes newInstance succeed.
			Object o = mConfigClass.newInstance();
			AUTHORITY = mConfigClass.getDeclaredField("AUTHORITY").get(o)
					.toString();
			PACKAGE_NAME = mConfigClass.getDeclaredField("PACKAGE_NAME").get(o)
					.toString();
			NOTIFICATION_CONTENT_TITLE = mConfigClass.getDeclaredField("NOTIFICATION_CONTENT_TITLE").get(o).toString();
			NOTIFICATION_CONTENT_TEXT = mConfigClass.getDeclaredField("NOTIFICATION_CONTENT_TEXT").get(o).toString();
			NOTIFICATION_ICON = mConfigClass.getDeclaredField(
					"NOTIFICATION_ICON").getInt(o);
			NOTIFICATION_CLASS = (Class<?>) mConfigClass.getDeclaredField(
					"NOTIFICATION_CLASS").get(o);
			Log.i("VDownloaderConfigHelper", "AUTHORITY: " + AUTHORITY);
			Log.i("VDownloaderConfigHelper", "PACKAGE_NAME: " + PACKAGE_NAME);
			Log.i("VDownloaderConfigHelper", "NOTIFICATION_ICON: "
					+ NOTIFICATION_ICON);
			Log.i("VDownloaderConfigHelper", "NOTIFICATION_CLASS: "
					+ NOTIFICATION_CLASS);

		} catch (ClassNotFoundException e) {
			// Each failure is only printed; fields not yet assigned keep their defaults, null or
			// 0.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	};

}
