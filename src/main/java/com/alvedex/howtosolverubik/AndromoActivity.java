/*
 * Gives every screen the same start-up order: the subclass sets its layout, the Toolbar becomes
 * the action bar if enabled, Up is shown when the screen allows it, and the visit is logged. Each
 * subclass answers the abstract questions below, and Up depends on three of them.
 * getParentClassNamesArray feeds getParentIntent. getParentIntent in turn decides both whether
 * NavigationHelper sees a reachable parent and where a Home press goes. Because the Up button and
 * the Home handler both use that one lookup, a parent that fails to resolve leaves Up hidden and
 * makes a Home press fall through to the default handling.
 */
package com.alvedex.howtosolverubik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar, offers Up
 * to the parent activity and reports the screen to the analytics tracker.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether Up can reach a screen's parent: the activity's theme must be of the given
	 * style ("material" themes carry colorPrimary) and one of its parent class names must be an
	 * activity that this app declares.
	 */
	public static class NavigationHelper {
		public boolean isParentReachable(AndromoActivity activity, String style) {
			// Themes of any style other than "material" pass without a check; a material theme
			// passes only if resolveAttribute finds colorPrimary in it.
			boolean styleMatches = !"material".equals(style)
					|| activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
			return styleMatches && activity.getParentIntent() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup below, because R.id.toolbar is searched for in the
		// layout that this call sets.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
			// Up is shown only on screens that say they are detail screens and whose parent is
			// reachable; otherwise the arrow stays hidden.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
		}
		// The concrete subclass's simple name is reported, so each gallery is logged under its own
		// class name.
		AnalyticsTracker.getInstance(this).trackScreen(getClass().getSimpleName(), getActivityTypeForAnalytics());
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The first parent class name that this app declares as an activity, as an intent; else null. */
	Intent getParentIntent() {
		// Names are tried in array order and the first one that resolves wins, so later names
		// serve as fallbacks; an empty array gives null.
		for (String className : getParentClassNamesArray()) {
			Intent parent = new Intent().setClassName(this, className);
			// resolveActivity returns null for a class that the package does not declare, which is
			// what LauncherTest's OrphanGallery relies on.
			if (getPackageManager().resolveActivity(parent, 0) != null) {
				return parent;
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Home item looks up a parent; any other item, or Home with no resolvable parent,
		// goes to the default handling and returns its result.
		Intent parent = item.getItemId() == android.R.id.home ? getParentIntent() : null;
		if (parent == null) {
			return super.onOptionsItemSelected(item);
		}
		// CLEAR_TOP brings back an existing parent in the task and drops the screens above it
		// instead of stacking a new copy; finish() also closes this screen.
		startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}
}
