/*
 * Builds a page from its arguments and renders it when the view is created; the holder then
 * toggles its caption through setCaptionVisible. The arguments are the only state that lasts.
 * captionPanel exists only between onCreateView and onDestroyView, and tracker exists only on the
 * instance that newInstance returns.
 */
package com.alvedex.howtosolverubik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a gallery: the photo asset, loaded through Glide, under its title and caption. The
 * caption's visibility is kept in the arguments, so it outlives the view and the activity.
 */
public class PhotoViewerFragment extends Fragment {

	private static final String ASSET_PATH = "assetPath";
	private static final String TITLE = "title";
	private static final String CAPTION = "caption";
	private static final String CAPTION_VISIBLE = "captionVisible";

	/**
	 * Set only by newInstance and never put in the arguments, so a fragment that the system
	 * recreates has null here and skips the photo report.
	 */
	private AnalyticsTracker tracker;
	/**
	 * Null while no view exists; in that state setCaptionVisible only records the flag.
	 */
	private View captionPanel;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionVisible, AnalyticsTracker tracker) {
		Bundle args = new Bundle();
		args.putString(ASSET_PATH, assetPath);
		args.putString(TITLE, title);
		args.putString(CAPTION, caption);
		args.putBoolean(CAPTION_VISIBLE, captionVisible);
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		fragment.setArguments(args);
		// Stored in a field rather than the Bundle because AnalyticsTracker is neither Parcelable
		// nor Serializable.
		fragment.tracker = tracker;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		ImageView photo = view.findViewById(R.id.photo);
		((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
		((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
		captionPanel = view.findViewById(R.id.caption_panel);
		// Reads the stored flag, so a view rebuilt after a toggle or recreation starts in the last
		// state that was asked for.
		captionPanel.setVisibility(args.getBoolean(CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);
		// A long press on the photo opens the activity's context menu.
		registerForContextMenu(photo);
		Glide.with(this).load("file:///android_asset/" + args.getString(ASSET_PATH)).into(photo);
		if (tracker != null) {
			tracker.trackPhoto(args.getString(ASSET_PATH));
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference stops setCaptionVisible from acting on a panel whose view has
		// been destroyed.
		captionPanel = null;
	}

	/** Shows or hides the caption, fading it only when animate is true. */
	public void setCaptionVisible(boolean visible, boolean animate) {
		// Written before any early return, so the state is kept even when no view exists and is
		// applied by the next onCreateView.
		getArguments().putBoolean(CAPTION_VISIBLE, visible);
		// Does nothing when the panel already matches, so repeated calls never replay the fade.
		if (captionPanel == null || (captionPanel.getVisibility() == View.VISIBLE) == visible) {
			return;
		}
		if (animate) {
			captionPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					visible ? android.R.anim.fade_in : android.R.anim.fade_out));
		}
		captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
