/*
 * Wraps logging so that info messages are written only when the generated BuildConfig.DEBUG flag
 * is true, which keeps release builds silent.
 */
package com.allenex.courseclient.utils;

import android.util.Log;

import com.allenex.courseclient.pad.BuildConfig;

public class CommonUtils {

	/** 调试版才输出日志 */
	public static boolean logEnabled() {
		return BuildConfig.DEBUG;
	}

	public static void log_i(String tag, String msg) {
		if (logEnabled()) {
			Log.i(tag, msg);
		}
	}
}
