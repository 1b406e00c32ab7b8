/*
 * Reads display metrics from an activity's default display: it caches width and height in static
 * fields, converts dp to pixels and estimates the screen diagonal in inches.
 */
package com.allenex.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class LayoutManager {

	public static class ScreenConstant {
		public static int displayWidth;
		public static int displayHeight;
	}

	/** 把当前屏幕的宽高(像素)填入 ScreenConstant */
	public static void getScreenConstant(Activity activity) {
		DisplayMetrics dm = metrics(activity);
		ScreenConstant.displayWidth = dm.widthPixels;
		ScreenConstant.displayHeight = dm.heightPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 11 dp at density 1.5
		// gives 16.5 + 0.5, which is 17.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 屏幕对角线英寸数(四舍五入) */
	public static int getScreenSize(Activity activity) {
		DisplayMetrics dm = metrics(activity);
		// Pixels divided by dots per inch give inches per side, e.g. 1280×800 at 160 dpi is 8×5
		// in, and sqrt(89) ≈ 9.43 rounds to 9.
		double w = dm.widthPixels / dm.xdpi;
		double h = dm.heightPixels / dm.ydpi;
		return (int) Math.round(Math.sqrt(w * w + h * h));
	}

	private static DisplayMetrics metrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
