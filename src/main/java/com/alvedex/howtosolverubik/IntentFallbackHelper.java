/*
 * Supplies fixed answers and a failure toast for the galleries' wallpaper path when no chooser can
 * take the photo.
 */
package com.alvedex.howtosolverubik;

import android.app.Activity;
import android.widget.Toast;

/**
 * What the galleries do where no app takes the ACTION_ATTACH_DATA chooser that sets a photo as
 * wallpaper.
 */
public class IntentFallbackHelper {

	/** Whether builds below API 9 offer the chooser too: they do not. */
	public static boolean supportsAttachData() {
		// A constant false, so any caller's pre-API-9 chooser branch never runs.
		return false;
	}

	/**
	 * Whether a message replaces setting the wallpaper straight through WallpaperManager. This app
	 * sets it straight, as it holds SET_WALLPAPER.
	 */
	public static boolean hasFallback() {
		return false;
	}

	/** Tells the user that the photo could not be set as wallpaper. */
	public static void showFallback(Activity activity) {
		// Shows the failed_to_set_wallpaper string for the long duration; it needs a live activity
		// as its context.
		Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	}
}
