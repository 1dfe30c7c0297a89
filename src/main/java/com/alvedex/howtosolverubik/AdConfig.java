/*
 * Stand-in for the ad network's configuration, which is not rebuilt here: it only names the
 * placements that the screens ask AdLoader for.
 */
package com.alvedex.howtosolverubik;

public class AdConfig {

	/**
	 * CONTENT is the only placement; AdLoader writes its enum name into the banner's text.
	 */
	public enum AdPlacements {
		CONTENT
	}
}
