package com.yixia.vdownloader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.yixia.vdownloader.VDownloaderConfigHelper;
import com.yixia.vopen.db.DbHelper;

import java.io.File;

/**
 * 下载记录 (videos 表，与 DaoDownload 同一个数据库)。状态 0 完成，1 下载中，2 暂停，3 失败
 */
public class DownloaderProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://" + VDownloaderConfigHelper.AUTHORITY + "/" + DbHelper.TABLE_VIDEOS);

	/** 下载根目录，以 / 结尾 */
	public static final String DOWLADER_ROOT = Environment.getExternalStorageDirectory().getPath() + "/VOpen/";

	public static void ensureDownloaderRoot() {
		new File(DOWLADER_ROOT).mkdirs();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase getDatabase() {
		return DbHelper.getHelper(getContext()).getWritableDatabase();
	}

	/** CONTENT_URI/# 时加上 _id 条件 */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		String id = "_id=" + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// sortOrder 原样传入，如 "_id limit 1"
		return getDatabase().query(DbHelper.TABLE_VIDEOS, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// 未给出 status 时用表的默认值 2 (暂停)
		ContentValues v = new ContentValues(values);
		long now = System.currentTimeMillis();
		v.put("created_time", now);
		v.put("updated_time", now);
		return ContentUris.withAppendedId(CONTENT_URI, getDatabase().insert(DbHelper.TABLE_VIDEOS, null, v));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// 开始下载时 DownloaderService 会传入空的 values
		if (values == null || values.size() == 0)
			return 0;
		ContentValues v = new ContentValues(values);
		v.put("updated_time", System.currentTimeMillis());
		return getDatabase().update(DbHelper.TABLE_VIDEOS, v, where(uri, selection), selectionArgs);
	}

	/** 删除记录，同时删除下载的文件和断点续传的 .obj 文件 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
		while (cursor.moveToNext()) {
			String data = cursor.getString(0);
			if (data != null) {
				new File(data).delete();
				new File(data + ".obj").delete();
			}
		}
		cursor.close();
		return getDatabase().delete(DbHelper.TABLE_VIDEOS, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
