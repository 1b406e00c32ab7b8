/*
 * Finishes the activity on a second back press within two seconds of the first, keeping the last
 * press time in one static field shared by all activities.
 */
package com.allenex.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 两秒内连按两次返回键退出
 */
public class DoubleBack {

	private static long lastBackTime;

	/** @return 返回键为 true(已处理), 其他键为 false */
	public static boolean doubleBackHanlder(Activity activity, int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (now - lastBackTime > 2000) {
			lastBackTime = now;
			Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		} else {
			lastBackTime = 0;
			activity.finish();
		}
		return true;
	}
}
