/*
 * Stand-in for the ad network, which is not rebuilt here: instead of an ad it puts a plain
 * placeholder banner into the layout that a screen gives it, and fetches nothing.
 */
package com.alvedex.howtosolverubik;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLoader {

	/**
	 * Adds a new view on every call and removes nothing first, so two calls for one layout leave
	 * two banners.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacements placement) {
		TextView banner = new TextView(activity);
		// The enum name is spliced into the text; for example, CONTENT gives "Ad placeholder
		// (CONTENT)".
		banner.setText("Ad placeholder (" + placement + ")");
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		banner.setGravity(Gravity.CENTER);
		// setPadding takes pixels, not dp, so the banner's height changes with screen density.
		banner.setPadding(0, 24, 0, 24);
		adLayout.addView(banner);
	}
}
