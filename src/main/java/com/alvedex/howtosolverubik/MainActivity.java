/*
 * Builds the launcher list from two parallel arrays: onCreate turns the string ids into row
 * titles, and a tap uses the row's position to pick the gallery class that is started.
 */
package com.alvedex.howtosolverubik;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher, and the galleries' parent: lists the six galleries by title and opens the one tapped. */
public class MainActivity extends ListActivity {

	/**
	 * Index-aligned with TITLES: row i shows TITLES[i] and opens GALLERIES[i], so reordering or
	 * adding a gallery means changing both arrays.
	 */
	private static final Class<?>[] GALLERIES = { Gallery77901.class, Gallery77902.class, Gallery77903.class,
			Gallery77904.class, Gallery77905.class, Gallery77906.class };
	private static final int[] TITLES = { R.string.Gallery77901_activity_title, R.string.Gallery77902_activity_title,
			R.string.Gallery77903_activity_title, R.string.Gallery77904_activity_title,
			R.string.Gallery77905_activity_title, R.string.Gallery77906_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is sized from TITLES, so TITLES alone decides how many rows appear.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// position is the row index; for example, row 3 opens Gallery77904, which LauncherTest
		// checks is titled "Middle Layer".
		startActivity(new Intent(this, GALLERIES[position]));
	}
}
