/*
 * Formats the current time with a 24-hour pattern, creating a new formatter on every call.
 */
package com.allenex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** 当前时间, 如 2014-03-05 14:20:00 */
	public static String getCurrDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
