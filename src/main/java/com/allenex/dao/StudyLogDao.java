package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 未同步的学习记录. 每条的 listenedpos 是这次播放的秒数, 查询返回的 listenedpos 是秒数之和.
 */
public class StudyLogDao {

	private Context context;

	public StudyLogDao(Context context) {
		this.context = context;
	}

	/** 存一条记录: userid, year, reclassid, cwid, listenedPos(秒), createdTime, lastUpdateTime */
	public void insertStudyLog(Map<String, String> params) {
		ContentValues cv = new ContentValues();
		cv.put("userid", params.get("userid"));
		cv.put("year", params.get("year"));
		cv.put("reclassid", params.get("reclassid"));
		cv.put("cwid", params.get("cwid"));
		cv.put("listenedpos", params.get("listenedPos"));
		cv.put("createdtime", params.get("createdTime"));
		cv.put("lastupdatetime", params.get("lastUpdateTime"));
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.insert("studylog", null, cv);
		} finally {
			db.close();
		}
	}

	/** 某讲的秒数: listenedpos, 没有记录则为空 */
	public Map<String, Integer> getStudyLogByCwId(int userId, String cwId) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		Integer sum = sum("userid=? AND cwid=?", new String[] { String.valueOf(userId), cwId });
		if (sum != null) {
			map.put("listenedpos", sum);
		}
		return map;
	}

	/** 某班级某讲的秒数: listenedpos, 没有记录则为空 */
	public Map<String, String> getStudyLogByReclassId(int userId, String reclassId, String cwId) {
		Map<String, String> map = new HashMap<String, String>();
		Integer sum = sum("userid=? AND reclassid=? AND cwid=?", new String[] { String.valueOf(userId), reclassId, cwId });
		if (sum != null) {
			map.put("listenedpos", String.valueOf(sum));
		}
		return map;
	}

	/** 某年度某班级某讲的秒数: cwId, listenedpos, 没有记录则为空 */
	public Map<String, String> getStudyLogByReclassId(int userId, String reclassId, String cwId, String year) {
		Map<String, String> map = new HashMap<String, String>();
		Integer sum = sum("userid=? AND reclassid=? AND cwid=? AND year=?", new String[] { String.valueOf(userId),
				reclassId, cwId, year });
		if (sum != null) {
			map.put("cwId", cwId);
			map.put("listenedpos", String.valueOf(sum));
		}
		return map;
	}

	/** 某年度某班级的秒数: listenedpos, 没有记录则为空 */
	public Map<String, String> getStudyLogListenedPosByReclassId(int userId, String reclassId, String year) {
		Map<String, String> map = new HashMap<String, String>();
		Integer sum = sum("userid=? AND reclassid=? AND year=?", new String[] { String.valueOf(userId), reclassId, year });
		if (sum != null) {
			map.put("listenedpos", String.valueOf(sum));
		}
		return map;
	}

	private Integer sum(String where, String[] args) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT COUNT(*), SUM(listenedpos) FROM studylog WHERE " + where, args);
			try {
				return c.moveToFirst() && c.getInt(0) > 0 ? Integer.valueOf(c.getInt(1)) : null;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/** 年度 -> 记录(id, cwid, createdTime, lastUpdateTime, listenedPos) */
	public Map<String, List<Map<String, String>>> getStudyLogByUserId(int userId) {
		Map<String, List<Map<String, String>>> years = new LinkedHashMap<String, List<Map<String, String>>>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("studylog", new String[] { "year", "id", "cwid", "createdtime", "lastupdatetime",
					"listenedpos" }, "userid=?", new String[] { String.valueOf(userId) }, null, null, "id");
			try {
				while (c.moveToNext()) {
					List<Map<String, String>> rows = years.get(c.getString(0));
					if (rows == null) {
						rows = new ArrayList<Map<String, String>>();
						years.put(c.getString(0), rows);
					}
					Map<String, String> row = new HashMap<String, String>();
					row.put("id", c.getString(1));
					row.put("cwid", c.getString(2));
					row.put("createdTime", c.getString(3));
					row.put("lastUpdateTime", c.getString(4));
					row.put("listenedPos", String.valueOf(c.getInt(5)));
					rows.add(row);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return years;
	}

	/** 每个年度一项: year, listenedpos(秒数之和折成的分钟, 学习记录页把总数显示为小时) */
	public List<Map<String, String>> getYearStudyLogByUserId(int userId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, Integer> e : getYearStudyLogMapByUserId(userId).entrySet()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("year", e.getKey());
			item.put("listenedpos", String.valueOf(DBHelper.toMinutes(e.getValue())));
			list.add(item);
		}
		return list;
	}

	/** 年度 -> 秒数之和 */
	public Map<String, Integer> getYearStudyLogMapByUserId(int userId) {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT year, SUM(listenedpos) FROM studylog WHERE userid=? GROUP BY year ORDER BY MIN(id)",
					new String[] { String.valueOf(userId) });
			try {
				while (c.moveToNext()) {
					map.put(c.getString(0), c.getInt(1));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return map;
	}

	public void deleteStudyLog(String id) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.delete("studylog", "id=?", new String[] { id });
		} finally {
			db.close();
		}
	}
}
