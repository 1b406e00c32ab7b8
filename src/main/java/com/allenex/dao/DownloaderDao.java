/*
 * Records each file of a lecture once it has finished downloading, keyed by user, year, class and
 * lecture. It reads the finished URLs back so a resumed download can skip them. All three
 * operations share the WHERE key and the args helper, which binds the four values as strings in
 * the same order.
 */
package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * 下载引擎的文件记录: 一讲中每个已下载完的文件(视频分段, 讲义页)一行, 续传时跳过
 */
public class DownloaderDao {

	private static final String WHERE = "userid=? AND year=? AND reclassid=? AND cwid=?";

	private Context context;

	public DownloaderDao(Context context) {
		this.context = context;
	}

	public void insert(int userId, int year, int reclassId, int cwId, String url) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userId);
		// year is written as text to match the TEXT column, and queries bind it as a string too,
		// so both sides compare as text.
		cv.put("year", String.valueOf(year));
		cv.put("reclassid", reclassId);
		cv.put("cwid", cwId);
		cv.put("url", url);
		cv.put("finished", 1);
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.insert("downloader", null, cv);
		} finally {
			db.close();
		}
	}

	/** 该讲已下载完的文件地址 */
	public Set<String> getFinishedUrls(int userId, int year, int reclassId, int cwId) {
		Set<String> urls = new HashSet<String>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("downloader", new String[] { "url" }, WHERE + " AND finished=1", args(userId, year,
					reclassId, cwId), null, null, null);
			try {
				while (c.moveToNext()) {
					urls.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return urls;
	}

	/**
	 * Removes every file row of the lecture, finished or not, so a later resume has nothing to
	 * skip.
	 */
	public void delete(int userId, int year, int reclassId, int cwId) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.delete("downloader", WHERE, args(userId, year, reclassId, cwId));
		} finally {
			db.close();
		}
	}

	private static String[] args(int userId, int year, int reclassId, int cwId) {
		return new String[] { String.valueOf(userId), String.valueOf(year), String.valueOf(reclassId),
				String.valueOf(cwId) };
	}
}
