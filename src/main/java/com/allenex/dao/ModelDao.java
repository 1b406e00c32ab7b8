/*
 * Saves and reloads the current user's courses for one area. Classes go in the reclass table and
 * their lectures in courseware, each row tagged with user, area and year. getCourse rebuilds the
 * Course, ReClass and CourseWare hierarchy from those rows in insertion order, and readCw is the
 * column reader it shares with ReclassDao. Listen history keeps one row per user, year and
 * lecture, replaced on each save and read newest first.
 */
package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allenex.model.Course;
import com.allenex.model.CourseWare;
import com.allenex.model.ListenHistory;
import com.allenex.model.ReClass;
import com.allenex.model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 课程(班级、讲次)和听课历史
 */
public class ModelDao {

	private Context context;

	public ModelDao(Context context) {
		this.context = context;
	}

	/**
	 * 存当前用户一个年度的班级和讲次. 讲次的本地分钟(localminutes)从未同步的学习记录算起,
	 * 之后由 ReclassDao.updateCwListenedTime 累加.
	 */
	public void insertReclass(Course course, String areaCode) {
		// The user comes from the User singleton, not from the course, so it must be set before
		// saving. Rows are only appended here; clearing earlier rows for this user and area is
		// left to deleteReclass and deleteCoureseWare.
		String userId = String.valueOf(User.getInstance().getUserID_m());
		String year = String.valueOf(course.getYear());
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// One transaction covers every class and lecture, so a failure leaves none of this
			// course saved.
			db.beginTransaction();
			try {
				for (ReClass r : course.getReclasses()) {
					ContentValues cv = new ContentValues();
					cv.put("userid", userId);
					cv.put("areacode", areaCode);
					cv.put("year", year);
					cv.put("reclassid", r.getReclassId());
					cv.put("reclassname", r.getReclassName());
					cv.put("picurl", r.getPicUrl());
					cv.put("cwtotalminutes", r.getCwTotalMinutes());
					cv.put("teachername", r.getTeacherName());
					cv.put("typename", r.getTypeName());
					cv.put("cwnum", r.getCwNum());
					cv.put("listenedminutes", r.getListenedMinutes());
					db.insert("reclass", null, cv);
					for (CourseWare cw : r.getCws()) {
						cv = new ContentValues();
						cv.put("userid", userId);
						cv.put("areacode", areaCode);
						cv.put("year", year);
						cv.put("reclassid", r.getReclassId());
						cv.put("cwid", cw.getCwId());
						cv.put("cwname", cw.getCwName());
						cv.put("cwurl", cw.getCwUrl());
						cv.put("cwvideourl", cw.getCwVideoUrl());
						cv.put("totalminutes", cw.getTotalMinutes());
						cv.put("listenedminutes", cw.getListenedMinutes());
						// An aggregate query always yields one row. It sums listenedpos over this
						// user's study logs for the lecture in this year; for example, 150 becomes
						// 2 local minutes through toMinutes.
						Cursor c = db.rawQuery("SELECT SUM(listenedpos) FROM studylog WHERE userid=? AND year=? AND cwid=?",
								new String[] { userId, year, String.valueOf(cw.getCwId()) });
						try {
							cv.put("localminutes", c.moveToFirst() ? DBHelper.toMinutes(c.getInt(0)) : 0);
						} finally {
							c.close();
						}
						db.insert("courseware", null, cv);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	public void deleteReclass(int userId, String areaCode) {
		delete("reclass", "userid=? AND areacode=?", new String[] { String.valueOf(userId), areaCode });
	}

	public void deleteCoureseWare(int userId, String areaCode) {
		delete("courseware", "userid=? AND areacode=?", new String[] { String.valueOf(userId), areaCode });
	}

	/**
	 * Returns the number of rows removed, which deleteAllYearHistory turns into its boolean
	 * result.
	 */
	private int delete(String table, String where, String[] args) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			return db.delete(table, where, args);
		} finally {
			db.close();
		}
	}

	/** 离线时的课程: 按年度分组, 次序同存入时 */
	public List<Course> getCourse(String areaCode, int userId) {
		// LinkedHashMaps keep the first-seen order of years and classes. Classes are keyed by year
		// plus class id, for example "2014_37", so the same class id under two years stays as two
		// entries.
		String[] args = { String.valueOf(userId), areaCode };
		Map<String, Course> years = new LinkedHashMap<String, Course>();
		Map<String, ReClass> reclasses = new LinkedHashMap<String, ReClass>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("reclass", new String[] { "year", "reclassid", "reclassname", "picurl", "cwtotalminutes",
					"teachername", "typename", "cwnum", "listenedminutes" }, "userid=? AND areacode=?", args, null, null,
					"id");
			try {
				while (c.moveToNext()) {
					Course course = years.get(c.getString(0));
					if (course == null) {
						course = new Course();
						// The stored year text must be a decimal integer, or parseInt throws
						// NumberFormatException.
						course.setYear(Integer.parseInt(c.getString(0)));
						years.put(c.getString(0), course);
					}
					ReClass r = new ReClass();
					r.setReclassId(c.getInt(1));
					r.setReclassName(c.getString(2));
					r.setPicUrl(c.getString(3));
					r.setCwTotalMinutes(c.getInt(4));
					r.setTeacherName(c.getString(5));
					r.setTypeName(c.getString(6));
					r.setCwNum(c.getInt(7));
					r.setListenedMinutes(c.getInt(8));
					// Each class is appended to its year's course in id order and registered so
					// the lecture rows below can find it.
					course.getReclasses().add(r);
					reclasses.put(c.getString(0) + "_" + r.getReclassId(), r);
				}
			} finally {
				c.close();
			}
			c = db.query("courseware", new String[] { "year", "reclassid", "cwid", "cwname", "cwurl", "cwvideourl",
					"totalminutes", "listenedminutes" }, "userid=? AND areacode=?", args, null, null, "id");
			try {
				while (c.moveToNext()) {
					// Lecture rows whose class was not loaded are dropped rather than creating a
					// class.
					ReClass r = reclasses.get(c.getString(0) + "_" + c.getInt(1));
					if (r != null) {
						r.getCws().add(readCw(c, 2));
					}
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return new ArrayList<Course>(years.values());
	}

	/** cwid, cwname, cwurl, cwvideourl, totalminutes, listenedminutes from column 'from' on */
	static CourseWare readCw(Cursor c, int from) {
		CourseWare cw = new CourseWare();
		cw.setCwId(c.getInt(from));
		cw.setCwName(c.getString(from + 1));
		cw.setCwUrl(c.getString(from + 2));
		cw.setCwVideoUrl(c.getString(from + 3));
		cw.setTotalMinutes(c.getInt(from + 4));
		cw.setListenedMinutes(c.getInt(from + 5));
		return cw;
	}

	/** 一讲只留最近一次的听课历史 */
	public void insertListenHistory(ListenHistory history) {
		ContentValues cv = new ContentValues();
		cv.put("userid", history.getUserId());
		cv.put("areacode", history.getAreaCode());
		cv.put("year", history.getYear());
		cv.put("reclassid", history.getReclassId());
		cv.put("cwid", history.getCwId());
		cv.put("lastlistentime", history.getLastListenTime());
		cv.put("listenedmillisecond", history.getListenedMillisecond());
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// Deleting before inserting keeps one row per user, year and lecture, and the new row
			// gets the highest id, which the id DESC ordering below treats as the most recent.
			// areacode and reclassid are not part of this key.
			db.delete("listenhistory", "userid=? AND year=? AND cwid=?", new String[] {
					String.valueOf(history.getUserId()), history.getYear(), String.valueOf(history.getCwId()) });
			db.insert("listenhistory", null, cv);
		} finally {
			db.close();
		}
	}

	/** 用户的听课历史, 最新的在前 */
	public List<ListenHistory> getListenHistorys(int userId) {
		return getListenHistorys("userid=?", new String[] { String.valueOf(userId) });
	}

	/** 用户某年度的听课历史, 最新的在前 */
	public List<ListenHistory> getListenHistorys(int userId, String year) {
		return getListenHistorys("userid=? AND year=?", new String[] { String.valueOf(userId), year });
	}

	/**
	 * Shared reader for both overloads: newest first by id, and an empty list when nothing
	 * matches.
	 */
	private List<ListenHistory> getListenHistorys(String where, String[] args) {
		List<ListenHistory> list = new ArrayList<ListenHistory>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("listenhistory", new String[] { "areacode", "year", "reclassid", "cwid", "userid",
					"lastlistentime", "listenedmillisecond" }, where, args, null, null, "id DESC");
			try {
				while (c.moveToNext()) {
					ListenHistory h = new ListenHistory();
					h.setAreaCode(c.getString(0));
					h.setYear(c.getString(1));
					h.setReclassId(c.getInt(2));
					h.setCwId(c.getInt(3));
					h.setUserId(c.getInt(4));
					h.setLastListenTime(c.getString(5));
					h.setListenedMillisecond(c.getInt(6));
					list.add(h);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return list;
	}

	/** 删除用户某年度的全部听课历史, 删了记录则为 true */
	public boolean deleteAllYearHistory(int userId, String year) {
		return delete("listenhistory", "userid=? AND year=?", new String[] { String.valueOf(userId), year }) > 0;
	}
}
