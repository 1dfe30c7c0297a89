/*
 * A ViewPager that adds only a public field for page state, plus the constructor needed for
 * inflation from a layout.
 */
package com.alvedex.howtosolverubik;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The galleries' pager (R.id.pager in photo_main). */
public class PhotoViewPager extends ViewPager {

	/** Page state kept for the pager; each gallery clears it when a page is selected. */
	public Parcelable savedPageState;

	/**
	 * The two-argument constructor is the one the layout inflater calls for the pager in
	 * photo_main.
	 */
	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
