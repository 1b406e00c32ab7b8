/*
 * Logs at info level only in debug builds; release builds drop the message.
 */
package com.allenex.util;

import android.util.Log;

import com.allenex.courseclient.pad.BuildConfig;

public class CommonUtils {

	/** 调试版才输出日志 */
	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
