package io.vov.vitamio;

import android.app.Activity;

/**
 * Stands in for Vitamio's LibsChecker (the Vitamio engine is not served by any registry). The
 * stand-in MediaPlayer plays through the platform player, so there are no native libraries to check.
 */
public class LibsChecker {

	/**
	 * This stub always returns true, unlike Vitamio, which returns false and starts its own setup
	 * screen until its native libraries are ready.
	 */
	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
