/*
 * Answers connectivity questions from the active network reported by ConnectivityManager, treating
 * a missing service or no active network as not connected, and reads the per-user 3G notice switch
 * from preferences.
 */
package com.allenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allenex.model.User;

public class NetWorkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 是否有可用的网络连接 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前是否通过移动数据(2G/3G)连接 */
	public static boolean is3G(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** 当前用户是否打开了 3G 提醒(设置里的开关, 未设置时为关) */
	public static boolean is3GNotifyOpend(Context context) {
		// The key starts with the current user id, so each user on the device keeps a separate
		// switch.
		return context.getSharedPreferences("3gnotify", Context.MODE_PRIVATE).getBoolean(
				User.getInstance().getUserID_m() + "_3gnotify", false);
	}
}
