/*
 * Holds one constant answer: setting a wallpaper is never turned off.
 */
package com.alvedex.howtosolverubik;

/** Whether this build of the app turns setting a photo as wallpaper off. */
public class WallpaperRestrictions {

	public static boolean isRestricted() {
		return false;
	}
}
