/*
 * Collects preference key names and two default values used with them; the class is final and
 * holds only constants.
 */
package com.yixia.vopen.preference;

/**
 *         一些配置的key放这里好了
 */
public final class PreferenceKeys {

	public static final String GUIDELINE = "guideline";// 引导运行过了
	
	public static final String MENU_NEWS_TED = "menu_news_ted";// ted新广告		
	public static final String MENU_NEWS_DOWNLOAD = "menu_news_download";// 下载新广告
			
	public static final String COURSE_AUTO_PLAY = "course_auto_play";// 课程正在自动播放
	public static final boolean COURSE_AUTO_PLAY_DEFAULT = true;// 课程自动播放默认值
	
	public static final String TED_ORDER_BY = "ted_order_by";// ted排序
	/**
	 * The default sort field for the TED list has the same name as the modified_at key that
	 * POCourse parses.
	 */
	public static final String TED_ORDER_BY_DEFAULT = "modified_at";//ted默认排序

}
