/*
 * Stores one download row per user, year, class and lecture, tracking its progress and state, and
 * reads rows back as DownloadFile objects or string maps. insert looks for an existing row with
 * that key before adding one, so the id it writes back points at a single row. updatePercentage
 * and deleteDownloadFile then address that id. getPercentageAndFileNum pairs this table's progress
 * with the count of finished files that DownloaderDao keeps in the downloader table.
 */
package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.DownloadFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 讲次的下载记录: percentage 小于 100 为下载中, 100 为已下载; downloadState 同 DownloadFile
 */
public class DownloadDao {

	/**
	 * query reads each field by its index in this array, so adding a column in the middle shifts
	 * every later index. getAllDownloadMap uses these names as its map keys.
	 */
	private static final String[] COLUMNS = { "id", "userid", "year", "reclassid", "cwid", "cwurl", "videourl", "picurl",
			"areacode", "percentage", "downloadstate" };

	private Context context;

	public DownloadDao(Context context) {
		this.context = context;
	}

	/** 存下载记录并把行号填回 downloadFile; 同一用户同一讲已有记录时沿用那一条 */
	public void insert(DownloadFile downloadFile) {
		String[] key = { String.valueOf(downloadFile.getUserid()), String.valueOf(downloadFile.getYear()),
				String.valueOf(downloadFile.getReclassid()), String.valueOf(downloadFile.getCwid()) };
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("download", new String[] { "id" }, "userid=? AND year=? AND reclassid=? AND cwid=?", key,
					null, null, null);
			try {
				// An existing row wins: its id is written back, and none of the new URLs, progress
				// or state is stored. The inner finally still closes the cursor, and the outer one
				// closes the database.
				if (c.moveToFirst()) {
					downloadFile.setId(c.getInt(0));
					return;
				}
			} finally {
				c.close();
			}
			ContentValues cv = new ContentValues();
			cv.put("userid", downloadFile.getUserid());
			cv.put("year", downloadFile.getYear());
			cv.put("reclassid", downloadFile.getReclassid());
			cv.put("cwid", downloadFile.getCwid());
			cv.put("cwurl", downloadFile.getCwurl());
			cv.put("videourl", downloadFile.getVideourl());
			cv.put("picurl", downloadFile.getPicurl());
			cv.put("areacode", downloadFile.getAreacode());
			cv.put("percentage", downloadFile.getPercentage());
			cv.put("downloadstate", downloadFile.getDownloadState());
			// insert returns the new row id as a long, or -1 on failure, and that value is stored
			// as the id. The cast assumes ids fit in an int.
			downloadFile.setId((int) db.insert("download", null, cv));
		} finally {
			db.close();
		}
	}

	/** 存课程的班级和讲次(同 ModelDao.insertReclass) */
	public void insertReclass(Course course, String areaCode) {
		// Delegates entirely; ModelDao opens its own connection and transaction.
		new ModelDao(context).insertReclass(course, areaCode);
	}

	public List<DownloadFile> getAllDownloads(int userId) {
		return query("userid=?", new String[] { String.valueOf(userId) });
	}

	public List<DownloadFile> getAllDownloads(int userId, String year, int reclassId) {
		return query("userid=? AND year=? AND reclassid=?", new String[] { String.valueOf(userId), year,
				String.valueOf(reclassId) });
	}

	/** 行号对应的下载记录, 没有则为 null */
	public DownloadFile getDownloadFile(int id) {
		List<DownloadFile> list = query("id=?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Shared reader for the three lookups above. Rows come back in id order, oldest download
	 * first, and the result is an empty list rather than null when nothing matches.
	 */
	private List<DownloadFile> query(String where, String[] args) {
		List<DownloadFile> list = new ArrayList<DownloadFile>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("download", COLUMNS, where, args, null, null, "id");
			try {
				while (c.moveToNext()) {
					DownloadFile f = new DownloadFile(context);
					f.setId(c.getInt(0));
					f.setUserid(c.getInt(1));
					f.setYear(c.getInt(2));
					f.setReclassid(c.getInt(3));
					f.setCwid(c.getInt(4));
					f.setCwurl(c.getString(5));
					f.setVideourl(c.getString(6));
					f.setPicurl(c.getString(7));
					f.setAreacode(c.getString(8));
					f.setPercentage(c.getInt(9));
					f.setDownloadState(c.getInt(10));
					list.add(f);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return list;
	}

	/** 某班级进度不低于 minPercentage 的下载记录, 每条一个 Map(键同列名, 如 "cwid") */
	public List<Map<String, String>> getAllDownloadMap(int userId, String year, int reclassId, int minPercentage) {
		// Values are kept as the cursor's strings, so numbers arrive as text such as "57". A
		// minPercentage of 100 returns only finished downloads.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("download", COLUMNS, "userid=? AND year=? AND reclassid=? AND percentage>=?", new String[] {
					String.valueOf(userId), year, String.valueOf(reclassId), String.valueOf(minPercentage) }, null, null,
					"id");
			try {
				while (c.moveToNext()) {
					Map<String, String> row = new HashMap<String, String>();
					for (int i = 0; i < COLUMNS.length; i++) {
						row.put(COLUMNS[i], c.getString(i));
					}
					list.add(row);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return list;
	}

	/** 某讲的下载进度 percentage 和已下载的文件数 fileNum; 没有下载记录则为空 */
	public Map<String, Integer> getPercentageAndFileNum(int userId, int year, int cwId) {
		// The map is empty only when no download row matches. Otherwise both keys are set, with
		// fileNum 0 if no file has finished.
		Map<String, Integer> map = new HashMap<String, Integer>();
		String[] args = { String.valueOf(userId), String.valueOf(year), String.valueOf(cwId) };
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// reclassid is not in the filter, so if the lecture appears under several classes, the
			// highest progress among them is reported.
			Cursor c = db.query("download", new String[] { "percentage" }, "userid=? AND year=? AND cwid=?", args, null,
					null, "percentage DESC", "1");
			try {
				if (!c.moveToFirst()) {
					return map;
				}
				map.put("percentage", c.getInt(0));
			} finally {
				c.close();
			}
			// Reuses args, so the downloader count filters on the same user, year and lecture.
			// COUNT(*) always yields one row, so moveToFirst always finds one.
			c = db.rawQuery("SELECT COUNT(*) FROM downloader WHERE userid=? AND year=? AND cwid=? AND finished=1", args);
			try {
				c.moveToFirst();
				map.put("fileNum", c.getInt(0));
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return map;
	}

	/** 该讲是否已下载完成 */
	public boolean hasDownloadFinish(int year, int reclassId, int userId, CourseWare cw) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM download WHERE userid=? AND year=? AND reclassid=? AND cwid=?"
					+ " AND percentage>=100", new String[] { String.valueOf(userId), String.valueOf(year),
					String.valueOf(reclassId), String.valueOf(cw.getCwId()) });
			try {
				// True as soon as any matching row has reached 100 percent.
				return c.moveToFirst() && c.getInt(0) > 0;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/** 下载引擎记进度和状态 */
	public void updatePercentage(int id, int percentage, int downloadState) {
		// Only progress and state change; the row's key and URLs stay as insert wrote them. An
		// unknown id updates nothing.
		ContentValues cv = new ContentValues();
		cv.put("percentage", percentage);
		cv.put("downloadstate", downloadState);
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.update("download", cv, "id=?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	public void deleteDownloadFile(int id) {
		// Removes only the download row; the per-file rows in downloader are not touched here.
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.delete("download", "id=?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}
}
