/*
 * Caches a tree of Area nodes in the flat area table and rebuilds it. savaAreas replaces the whole
 * table in one transaction, writing each node before its children and storing the parent's code in
 * parentcode. getAreas reads the rows back by id and then links each one to its parent by code.
 */
package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allenex.model.Area;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地区列表缓存(离线时使用)
 */
public class AreaDao {

	private Context context;

	public AreaDao(Context context) {
		this.context = context;
	}

	/** 用新的地区树替换缓存 */
	public void savaAreas(List<Area> areas) {
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				// Clearing and refilling inside the transaction means a failure midway rolls back
				// to the previous cache instead of leaving it half-written.
				db.delete("area", null, null);
				insert(db, areas, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	private void insert(SQLiteDatabase db, List<Area> areas, String parentCode) {
		if (areas == null) {
			return;
		}
		for (Area a : areas) {
			ContentValues cv = new ContentValues();
			cv.put("areacode", a.getAreaCode());
			cv.put("areaname", a.getAreaName());
			cv.put("logintype", a.getLoginType());
			cv.put("description", a.getDescription());
			cv.put("isleaf", a.isLeaf() ? 1 : 0);
			cv.put("parentcode", parentCode);
			db.insert("area", null, cv);
			// The recursion is depth-first, so each subtree gets consecutive ids after its parent
			// and reading by id restores sibling order. A null child list ends the recursion.
			insert(db, a.getChlidrens(), a.getAreaCode());
		}
	}

	/** 从缓存重建地区树, 次序同保存时 */
	public List<Area> getAreas() {
		List<Area> roots = new ArrayList<Area>();
		Map<String, Area> byCode = new HashMap<String, Area>();
		List<String> parents = new ArrayList<String>();
		List<Area> all = new ArrayList<Area>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("area", new String[] { "areacode", "areaname", "logintype", "description", "isleaf",
					"parentcode" }, null, null, null, null, "id");
			try {
				while (c.moveToNext()) {
					Area a = new Area();
					a.setAreaCode(c.getString(0));
					a.setAreaName(c.getString(1));
					a.setLoginType(c.getInt(2));
					a.setDescription(c.getString(3));
					a.setLeaf(c.getInt(4) == 1);
					byCode.put(a.getAreaCode(), a);
					all.add(a);
					parents.add(c.getString(5));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		// Linking waits until every row is loaded, so a parent is found in byCode whatever the row
		// order. A row whose parent code is null or unknown becomes a root. With duplicate area
		// codes, only the last row read serves as the parent.
		for (int i = 0; i < all.size(); i++) {
			Area parent = parents.get(i) == null ? null : byCode.get(parents.get(i));
			if (parent == null) {
				roots.add(all.get(i));
			} else {
				parent.getChlidrens().add(all.get(i));
			}
		}
		return roots;
	}
}

