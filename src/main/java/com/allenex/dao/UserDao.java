package com.allenex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allenex.model.User;

/**
 * 在线登录成功的用户, 供离线登录校验
 */
public class UserDao {

	private static final String[] FIELDS = { "username", "password", "idcard", "realname" };

	private Context context;

	public UserDao(Context context) {
		this.context = context;
	}

	private static String[] values(User user) {
		return new String[] { nvl(user.getUserName()), nvl(user.getPassWord()), nvl(user.getIdCard()),
				nvl(user.getRealName()) };
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/** 保存用户及其这次登录的凭据, 同样的凭据只存一次 */
	public void inserUser(User user) {
		String[] v = values(user);
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			db.delete("user", "userid=? AND username=? AND password=? AND idcard=? AND realname=?",
					new String[] { String.valueOf(user.getUserID_m()), v[0], v[1], v[2], v[3] });
			ContentValues cv = new ContentValues();
			cv.put("userid", user.getUserID_m());
			for (int i = 0; i < FIELDS.length; i++) {
				cv.put(FIELDS[i], v[i]);
			}
			db.insert("user", null, cv);
		} finally {
			db.close();
		}
	}

	/**
	 * 按登录类型比对凭据(同登录框的字段): 1 用户名+密码, 2 身份证, 3 身份证+姓名, 4 身份证+密码,
	 * 5 用户名+身份证, 6 用户名+密码
	 *
	 * @return 用户ID, 没有则为 ""
	 */
	public String vaildUser(User user, int loginType) {
		int[] used;
		switch (loginType) {
		case 1:
		case 6:
			used = new int[] { 0, 1 };
			break;
		case 2:
			used = new int[] { 2 };
			break;
		case 3:
			used = new int[] { 2, 3 };
			break;
		case 4:
			used = new int[] { 2, 1 };
			break;
		case 5:
			used = new int[] { 0, 2 };
			break;
		default:
			return "";
		}
		String[] v = values(user);
		StringBuilder where = new StringBuilder();
		String[] args = new String[used.length];
		for (int i = 0; i < used.length; i++) {
			where.append(i == 0 ? "" : " AND ").append(FIELDS[used[i]]).append("=?");
			args[i] = v[used[i]];
		}
		String userId = "";
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		try {
			Cursor c = db.query("user", new String[] { "userid" }, where.toString(), args, null, null, "id DESC", "1");
			try {
				if (c.moveToFirst()) {
					userId = String.valueOf(c.getInt(0));
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return userId;
	}
}
