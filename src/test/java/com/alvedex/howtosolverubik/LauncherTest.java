/*
 * Checks the launcher with Robolectric in two ways. One test follows a tap from a list row through
 * the started intent to the gallery's toolbar title. The other uses a gallery subclass whose only
 * parent name is undeclared to show that Up stays hidden and Home does nothing.
 */
package com.alvedex.howtosolverubik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheSixGalleriesAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = launcher.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, list.getAdapter().getCount());
		// Row 3 holds the fourth title, Gallery77904's "Middle Layer".
		assertEquals("Middle Layer", list.getAdapter().getItem(3));
		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Gallery77904.class.getName(), started.getComponent().getClassName());
		// The gallery is built from the intent the launcher started, as the system would build it.
		Gallery77904 gallery = Robolectric.buildActivity(Gallery77904.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Middle Layer", gallery.getSupportActionBar().getTitle());
	}

	/** A gallery whose parent this app does not declare. */
	public static class OrphanGallery extends Gallery77901 {
		@Override
		public String[] getParentClassNamesArray() {
			// No activity of this name is declared, so getParentIntent returns null and Up stays
			// off.
			return new String[] { "com.alvedex.howtosolverubik.Missing" };
		}
	}

	@Test
	public void noUpWhereTheParentIsNotAnActivityOfTheApp() {
		OrphanGallery gallery = Robolectric.setupActivity(OrphanGallery.class);
		assertFalse((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		// Home falls through to the default handling: nothing is started and the gallery is not
		// finished.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertFalse(gallery.isFinishing());
	}
}
