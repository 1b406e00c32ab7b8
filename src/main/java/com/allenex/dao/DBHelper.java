/*
 * Defines the local SQLite schema as a list of CREATE TABLE statements, run once when the database
 * file is first created. Every table carries an autoincrement id, and the DAOs order by it to
 * recover insertion order. toMinutes is shared with ModelDao for turning study-log seconds into
 * minutes.
 */
package com.allenex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库. 每次操作用 new DBHelper(context).getWritableDatabase() 打开, 用完即关闭,
 * 所以各线程各用自己的连接.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "allenex.db";
	private static final int VERSION = 1;

	/**
	 * IF NOT EXISTS lets each statement run without error against a table that already exists.
	 * year is TEXT in every table except download, where it is INTEGER.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, username TEXT, password TEXT, idcard TEXT, realname TEXT)",
			"CREATE TABLE IF NOT EXISTS area (id INTEGER PRIMARY KEY AUTOINCREMENT, areacode TEXT, areaname TEXT, logintype INTEGER, description TEXT, isleaf INTEGER, parentcode TEXT)",
			"CREATE TABLE IF NOT EXISTS reclass (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, areacode TEXT, year TEXT, reclassid INTEGER, reclassname TEXT, picurl TEXT, cwtotalminutes INTEGER, teachername TEXT, typename TEXT, cwnum INTEGER, listenedminutes INTEGER)",
			"CREATE TABLE IF NOT EXISTS courseware (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, areacode TEXT, year TEXT, reclassid INTEGER, cwid INTEGER, cwname TEXT, cwurl TEXT, cwvideourl TEXT, totalminutes INTEGER, listenedminutes INTEGER, localminutes INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS listenhistory (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, areacode TEXT, year TEXT, reclassid INTEGER, cwid INTEGER, lastlistentime TEXT, listenedmillisecond INTEGER)",
			"CREATE TABLE IF NOT EXISTS studylog (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, year TEXT, reclassid INTEGER, cwid INTEGER, listenedpos INTEGER, createdtime TEXT, lastupdatetime TEXT)",
			"CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, year INTEGER, reclassid INTEGER, cwid INTEGER, cwurl TEXT, videourl TEXT, picurl TEXT, areacode TEXT, percentage INTEGER, downloadstate INTEGER)",
			"CREATE TABLE IF NOT EXISTS downloader (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, year TEXT, reclassid INTEGER, cwid INTEGER, url TEXT, finished INTEGER)" };

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 学习记录秒数折成分钟: 1-59 秒算 1 分钟, 其余取整 */
	static int toMinutes(int seconds) {
		// Examples: 0 gives 0, 30 gives 1, 59 gives 1, 60 gives 1, and 125 gives 2 because integer
		// division drops the remainder. Negative input falls through to the division, so -30 gives
		// 0.
		return seconds > 0 && seconds < 60 ? 1 : seconds / 60;
	}
}
