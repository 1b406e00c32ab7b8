/*
 * Answers the class and lecture views from the locally stored reclass and courseware rows. The
 * info queries share one SELECT whose columns line up with INFO_KEYS and return per-class maps
 * keyed by class id in row order. The pair queries return id-to-name maps, and the minute lookups
 * take the newest matching lecture row. updateCwListenedTime adds to a lecture's localminutes,
 * which the info query sums into the class total.
 */
package com.allenex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allenex.model.CourseWare;
import com.allenex.model.User;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本地存的班级和讲次. 班级进度(listenedMinutes) = 服务器已听分钟 + 各讲本地累加的分钟;
 * 讲次的 listenedMinutes 只是服务器的值, 本地学习记录由调用者另加.
 */
public class ReclassDao {

	/**
	 * The correlated subquery sums localminutes over the class's own lectures, matched on user,
	 * area, year and class. IFNULL turns a class with no lecture rows into +0. For example, 40
	 * server minutes plus lectures at 3 and 5 gives 48.
	 */
	private static final String INFO = "SELECT r.reclassid, r.reclassname, r.cwnum, r.cwtotalminutes, r.typename, r.teachername,"
			+ " r.listenedminutes + IFNULL((SELECT SUM(w.localminutes) FROM courseware w WHERE w.userid=r.userid"
			+ " AND w.areacode=r.areacode AND w.year=r.year AND w.reclassid=r.reclassid), 0), r.picurl FROM reclass r WHERE ";
	/**
	 * Names for the eight selected columns in the same order; the seventh is the summed minutes.
	 */
	private static final String[] INFO_KEYS = { "reclassId", "reclassName", "cwNum", "cwTotalMinutes", "typeName",
			"teacherName", "listenedMinutes", "picUrl" };

	private Context context;

	public ReclassDao(Context context) {
		this.context = context;
	}

	/** 讲次ID -> 讲次名称 */
	public Map<String, String> getAllCwName() {
		return pairs("SELECT cwid, cwname FROM courseware ORDER BY id", null);
	}

	/** 班级ID -> 班级名称 */
	public Map<String, String> getAllReclassName() {
		return pairs("SELECT reclassid, reclassname FROM reclass ORDER BY id", null);
	}

	/** 讲次ID -> 所在班级的类型 */
	public Map<String, String> getAllReclassType() {
		return pairs("SELECT w.cwid, r.typename FROM courseware w JOIN reclass r ON w.userid=r.userid AND w.areacode=r.areacode"
				+ " AND w.year=r.year AND w.reclassid=r.reclassid ORDER BY w.id", null);
	}

	/**
	 * A later row replaces an earlier one with the same first column, and the queries are ordered
	 * by id, so for an id present several times the newest row's value wins.
	 */
	private Map<String, String> pairs(String sql, String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.rawQuery(sql, args);
			try {
				while (c.moveToNext()) {
					map.put(c.getString(0), c.getString(1));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return map;
	}

	/** 当前用户某年度各班级信息: 班级ID -> 信息 */
	public Map<String, Map<String, String>> getAllReclassInfo(String year) {
		return infos("r.userid=? AND r.year=?", new String[] { String.valueOf(User.getInstance().getUserID_m()), year });
	}

	/** 当前用户某年度某班级的信息, 没有则为空 */
	public Map<String, String> getReclassInfo(String year, int reclassId) {
		Map<String, Map<String, String>> infos = infos("r.userid=? AND r.year=? AND r.reclassid=?", new String[] {
				String.valueOf(User.getInstance().getUserID_m()), year, String.valueOf(reclassId) });
		// The class id is both the first column and the map key, so the lookup uses its string
		// form.
		Map<String, String> info = infos.get(String.valueOf(reclassId));
		return info == null ? new HashMap<String, String>() : info;
	}

	/** 某年度各班级进度: 班级ID -> listenedMinutes, cwTotalMinutes 等 */
	public Map<String, Map<String, String>> getReclassProgressByYear(int userId, String areaCode, String year) {
		return infos("r.userid=? AND r.areacode=? AND r.year=?", new String[] { String.valueOf(userId), areaCode, year });
	}

	private Map<String, Map<String, String>> infos(String where, String[] args) {
		Map<String, Map<String, String>> infos = new LinkedHashMap<String, Map<String, String>>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// Rows are read in id order into a LinkedHashMap, which keeps that order. A class id
			// seen twice keeps its first position but takes the later row's values.
			Cursor c = db.rawQuery(INFO + where + " ORDER BY r.id", args);
			try {
				while (c.moveToNext()) {
					Map<String, String> info = new HashMap<String, String>();
					for (int i = 0; i < INFO_KEYS.length; i++) {
						info.put(INFO_KEYS[i], c.getString(i));
					}
					infos.put(c.getString(0), info);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return infos;
	}

	/** 用户的某讲, 没有则为 null */
	public CourseWare getCwById(int userId, int cwId) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// Ordering by id descending with a limit of 1 picks the most recently stored copy when
			// the same lecture was saved more than once.
			Cursor c = db.query("courseware", new String[] { "cwid", "cwname", "cwurl", "cwvideourl", "totalminutes",
					"listenedminutes" }, "userid=? AND cwid=?", new String[] { String.valueOf(userId), String.valueOf(cwId) },
					null, null, "id DESC", "1");
			try {
				return c.moveToFirst() ? ModelDao.readCw(c, 0) : null;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/** 某讲(服务器记的)已听分钟和总分钟: listenedMinutes, cwTotalMinutes, 没有存则都为 0 */
	public Map<String, String> getCwListMinsInfo(int userId, String cwId) {
		return minsInfo("userid=? AND cwid=?", new String[] { String.valueOf(userId), cwId });
	}

	public Map<String, String> getCwListMinsInfo(int userId, String cwId, String year) {
		return minsInfo("userid=? AND cwid=? AND year=?", new String[] { String.valueOf(userId), cwId, year });
	}

	/**
	 * Both keys start at "0", so callers get the same map shape whether or not a row exists.
	 */
	private Map<String, String> minsInfo(String where, String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("listenedMinutes", "0");
		map.put("cwTotalMinutes", "0");
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("courseware", new String[] { "listenedminutes", "totalminutes" }, where, args, null, null,
					"id DESC", "1");
			try {
				if (c.moveToFirst()) {
					map.put("listenedMinutes", String.valueOf(c.getInt(0)));
					map.put("cwTotalMinutes", String.valueOf(c.getInt(1)));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return map;
	}

	/** 给用户某班级的某讲累加本地听课分钟(班级进度随之增加) */
	public void updateCwListenedTime(int userId, String reclassId, String cwId, int minutes) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			// Adds to every matching row whatever its year and area, and a negative minutes value
			// subtracts. If no row matches, nothing changes.
			db.execSQL("UPDATE courseware SET localminutes = localminutes + ? WHERE userid=? AND reclassid=? AND cwid=?",
					new Object[] { minutes, userId, reclassId, cwId });
		} finally {
			db.close();
		}
	}
}
