/*
 * Singleton wrapper around a SQLite database holding cached push messages and a key/value
 * preference table. The nested helper creates both tables, seeds three preference rows and
 * rebuilds everything when the version rises. Message inserts are capped by deleting the oldest
 * cached row after each insert. Preference values are read and updated by key. The data methods
 * print failures and return a default (false, -1 or an empty string) instead of throwing.
 */
package com.sina.push.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.connection.SwitchTagManager.ConnectionType;
import com.sina.push.response.PushMsgPacket;

public class SinaPushDB {

	private DataBaseHelper dbHelper;
	private static final String KEY = "key";
	private static final String VALUE = "value";
	public static final String KEY_AID = "key.aid";
	public static final String KEY_CONNECTION_TYPE = "key.connection.type";
	public static final String KEY_NEED_REPORT_AID = "key.need.report.aid";
	
	private static SinaPushDB instance;
	/**
	 * Raising this number runs onUpgrade on existing installs, which drops both tables.
	 */
	private static final int VERSION = 2;
	private static final String DATABASE_NAME = "sinapush.db";
	private static final String TABLENAME_PUSHDATA = "pushdata";
	private static final String TABLENAME_PREFERENCE = "sinapush_preference";
	
	private static final int MAX_MSG_NUM = 100;
	
	private SinaPushDB(Context context)
	{
		dbHelper = new DataBaseHelper(context);
	}
	
	/**
	 * The first caller's Context builds the helper; later contexts are ignored.
	 */
	public static synchronized SinaPushDB getInstance(Context ctx){
		if(instance == null){
			instance = new SinaPushDB(ctx);
		}
		return instance;
	}
	private class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String create_table_sql_pushdata = "create table if not exists pushdata (msgid text,msgdata text,cachetime text)";
			db.execSQL(create_table_sql_pushdata);
			String create_table_sql_preference = "create table if not exists sinapush_preference(key text,value text);";
			db.execSQL(create_table_sql_preference);
			// These rows must exist, because updateValueByKey only updates and never inserts, so a
			// key not seeded here can never be stored.
			insertPreference(db, KEY_AID, "");
			insertPreference(db, KEY_NEED_REPORT_AID, "1");
			// The value is stored as text through String.valueOf, so readers must parse it back.
			insertPreference(db, KEY_CONNECTION_TYPE, String.valueOf(ConnectionType.SOCKETCONNECTION_OPEN));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 升级策略：
			// 1. 如果新版本号大于数据库旧版本号，drop数据表后重新建立
			// 2. 其它情况不做处理
			if(newVersion > oldVersion){
				db.execSQL("DROP TABLE IF EXISTS pushdata");
				db.execSQL("DROP TABLE IF EXISTS sinapush_preference");
				onCreate(db);
			}
		}

	}
	
	/**
	 * 插入数据到数据库
	 * @param pushMsgPacket 推送的数据包
	 */
	public void insertPushData(PushMsgPacket pushMsgPacket){
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			// The table has no unique constraint, so inserting the same msgid twice stores two
			// rows.
			values.put("msgid", pushMsgPacket.getMsgID());
			values.put("msgdata", pushMsgPacket.getMsgData());
			// insertPushDataWithLimit orders by this millisecond timestamp to find the oldest row.
			values.put("cachetime", System.currentTimeMillis());
			db = dbHelper.getWritableDatabase();
			db.insert(TABLENAME_PUSHDATA, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeDB(db);
		}
	}
	/**
	 * 根据msgid判断数据库中是否存在某条消息，存在返回true，否则false
	 * @param msgid
	 * @return
	 */
	public boolean isMsgExist(String msgid){
		boolean result = false;
		String sql;
		Cursor curosr = null;
		SQLiteDatabase db = null;
		// Starting at -1 means a missing row or an exception leaves the result false.
		int count = -1;
		try {
			sql = "select count(*) from " + TABLENAME_PUSHDATA + "  where msgid = ?";
			db = dbHelper.getWritableDatabase();
			curosr = db.rawQuery(sql, new String[] {msgid});
			if(curosr.moveToFirst()){
				count = curosr.getInt(0);
			}
			
			if (count > 0) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCurosr(curosr);
			closeDB(db);
		}
		return result;
	}
	/**
	 * 插入数据到数据库
	 * @param pushMsgPacket 推送的数据包
	 */
	public void insertPushDataWithLimit(PushMsgPacket pushMsgPacket){
		SQLiteDatabase db = null;
		Cursor curosr = null;
		try {
			//先保存数据
			insertPushData(pushMsgPacket);

			//如果数据量大于100条，则删除一条时间最久的消息，保证最多保存100条消息
			if(getCount(TABLENAME_PUSHDATA) > MAX_MSG_NUM){
				db = dbHelper.getReadableDatabase();
				//获取时间最久的消息
			  curosr = db.query(TABLENAME_PUSHDATA, null, null, null, null, null, "cachetime asc", "0,1");
				String msgid="";
				if(curosr.moveToFirst()){
					msgid = curosr.getString(0);
				}
				LogUtil.debug("insertPushDataWithLimit");
				if (!TextUtils.isEmpty(msgid)) {
					// Deleting by msgid removes every row that shares that id, which can be more
					// than one.
					dbHelper.getWritableDatabase().delete(TABLENAME_PUSHDATA, "msgid=?", new String[] {msgid});
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCurosr(curosr);
			closeDB(db);
		}
	}
	/**
	 * 获取指定表中的数据的总条目
	 * @param tablename
	 * @return
	 */
	public int getCount(String tablename){
		Cursor curosr = null;
		SQLiteDatabase db = null;
		int count;
		try {
			// The table name is spliced into the SQL text; an unknown table raises SQLException
			// and yields -1, while other exception types propagate.
			String sql = "select count(*) from " + tablename;
			db = dbHelper.getWritableDatabase();
			curosr = db.rawQuery(sql, null);
			count = 0;
			if(curosr.moveToFirst()){
				count = curosr.getInt(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally{
			closeCurosr(curosr);
			closeDB(db);
		}
		return count;
	}
	
	/**
	 * 清空表中数据
	 * @param tablename
	 */
	public void clearTable(String tablename){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			// A null where clause deletes every row.
			db.delete(tablename, null, null);
			LogUtil.debug("SinaPushDB.clearTable: clear table successful");
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeDB(db);
		}
	}
	
	
	/**
	 * 插入数据到用户配置表(引导AID，连接类型等信息)
	 * @param db
	 * @param key
	 * @param value
	 */
	private void insertPreference(SQLiteDatabase db,String key,String value){
		try {
			ContentValues values = new ContentValues();
			values.put(KEY, key);
			values.put(VALUE, value);
			// This takes the database being created from onCreate rather than reopening it through
			// the helper.
			db.insert(TABLENAME_PREFERENCE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更新用户配置表中的信息
	 * @param key
	 * @param value
	 */
	public void updateValueByKey(String key,String value){
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(VALUE, value);
			// If no row matches the key, nothing changes. ""+key turns a null key into the string
			// "null".
			db.update(TABLENAME_PREFERENCE, values, KEY+"=?", new String[]{""+key});
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeDB(db);
		}
	}
	/**
	 * 根据key值，获取value
	 * @param key
	 * @return
	 */
	public String getValueByKey(String key){
		LogUtil.debug("SinaPushDB -> getValueByKey");
		String value="";
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.query(TABLENAME_PREFERENCE, null, KEY+"=?", new String[]{""+key}, null, null, null);
			// A missing key returns "", the same as the seeded empty AID, so callers cannot tell
			// the two apart.
			if(cursor.getCount() == 0){
				return value;
			}
			if(cursor.moveToFirst()){
				int valueIndex = cursor.getColumnIndex(VALUE);
				value = cursor.getString(valueIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCurosr(cursor);
			closeDB(db);
		}
		return value;
	}
	private void closeCurosr(Cursor cursor){
		try {
			// The null check covers a query that failed before the cursor was assigned.
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void closeDB(SQLiteDatabase db){
		
	}
	
}
