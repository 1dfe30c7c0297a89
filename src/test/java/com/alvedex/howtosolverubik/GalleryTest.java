/*
 * Runs every test once for each of the six gallery classes, each time on a fresh gallery started
 * through Robolectric with a fresh Glide. Each test acts on the gallery from outside, through menu
 * clicks, pager moves or permission results, and then checks the started intents, files under
 * Pictures, toasts, dialogs and visible pages. Expected titles, captions and file names come from
 * resource arrays named after the gallery class, so one test body fits all six. Pages are found
 * among the pager's live children by title, so only pages the pager currently holds can be
 * checked. The main looper has to be idled after each action before posted work takes effect.
 */
package com.alvedex.howtosolverubik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each of the six galleries, as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * The name pattern "{0}" labels each run with its gallery class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries() {
		// The same six classes, in the same order, that MainActivity lists.
		return Arrays.asList(new Object[][] { { Gallery77901.class }, { Gallery77902.class }, { Gallery77903.class },
				{ Gallery77904.class }, { Gallery77905.class }, { Gallery77906.class } });
	}

	private final Class<? extends AndromoActivity> galleryClass;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity gallery;

	public GalleryTest(Class<? extends AndromoActivity> galleryClass) {
		this.galleryClass = galleryClass;
	}

	@Before
	public void openGallery() throws Exception {
		// Robolectric empties the main looper between tests, dropping any load that Glide's
		// singleton finishes after its test; each test starts a fresh Glide, as a new process does.
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
		// setup() creates, starts and resumes the activity and makes its window visible, so the
		// pager has laid out its pages before any test looks at them.
		controller = Robolectric.buildActivity(galleryClass).setup();
		gallery = controller.get();
		// Runs posted work, such as pager layout and fragment transactions, before any test step.
		idle();
	}

	@Test
	public void showsItsOwnTitleInTheToolbar() {
		String name = galleryClass.getSimpleName();
		// The resource name comes from the class; for example, Gallery77904 looks up
		// Gallery77904_activity_title.
		int titleId = gallery.getResources().getIdentifier(name + "_activity_title", "string", gallery.getPackageName());
		assertEquals(gallery.getString(titleId), gallery.getSupportActionBar().getTitle());
	}

	@Test
	public void upOpensTheLauncher() {
		// Up must already be enabled, which means the gallery is a detail screen whose parent
		// resolves.
		assertTrue((gallery.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		// Only the started intent's target is checked here; whether the gallery finishes is not.
		assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensOnItsFirstPhotoWithItsTitleAndCaption() throws Exception {
		assertEquals(0, pager().getCurrentItem());
		// The pager starts on item 0, and that page's caption comes from the gallery's captions
		// array.
		assertEquals(array("captions")[0], ((TextView) page(0).findViewById(R.id.caption)).getText().toString());
		assertTrue(captionShown(0));
		// The photo arrives through Glide, decoded as GlideConfiguration asks.
		ImageView photo = page(0).findViewById(R.id.photo);
		// Polls up to 200 times at 20 ms each, about 4 seconds, because Glide decodes off the main
		// thread and delivers the result through the main looper.
		for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		// The bitmap's config shows which decode format Glide used; ARGB_8888 is expected.
		assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) photo.getDrawable()).getBitmap().getConfig());
	}

	@Test
	public void swipingShowsTheNextPhotoInTheCurrentCaptionState() {
		// Captions are hidden before the swipe, so page 1 has to arrive hidden too; this shows a
		// new page takes the current state, not the visible default.
		shadowOf(gallery).clickMenuItem(R.id.captions);
		pager().setCurrentItem(1);
		idle();
		assertEquals(1, pager().getCurrentItem());
		assertEquals(array("captions")[1], ((TextView) page(1).findViewById(R.id.caption)).getText().toString());
		assertFalse(captionShown(1));
	}

	@Test
	public void captionsItemHidesThenShowsCaptionsOnEveryLivePage() {
		// Pages 0 and 1 are both live because the pager keeps the current page's neighbour; pages
		// further away are not checked.
		shadowOf(gallery).clickMenuItem(R.id.captions);
		idle();
		assertFalse(captionShown(0));
		assertFalse(captionShown(1));
		shadowOf(gallery).clickMenuItem(R.id.captions);
		idle();
		assertTrue(captionShown(0));
		assertTrue(captionShown(1));
	}

	@Test
	public void captionStateSurvivesRecreation() {
		shadowOf(gallery).clickMenuItem(R.id.captions);
		// recreate() destroys and rebuilds the activity, so the hidden state has to come back from
		// the fragments' saved arguments.
		controller.recreate();
		// After recreate the controller holds a new instance, so the field has to be refreshed.
		gallery = controller.get();
		idle();
		assertFalse(captionShown(0));
		shadowOf(gallery).clickMenuItem(R.id.captions);
		idle();
		assertTrue(captionShown(0));
	}

	@Test
	public void setAsWallpaperCopiesThePhotoUnderAFreshNameAndStartsTheChooser() throws IOException {
		// With the permission granted up front, the menu click goes straight to the copy and the
		// chooser.
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
		assertAttachDataChooser(shadowOf(gallery).getNextStartedActivity());
		// A second click must not overwrite the first file: it writes wallpaper1.jpg, and both
		// files hold photo 0's bytes.
		shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
		assertArrayEquals(assetBytes(0), Files.readAllBytes(picture("wallpaper.jpg").toPath()));
		assertArrayEquals(assetBytes(0), Files.readAllBytes(picture("wallpaper1.jpg").toPath()));
	}

	@Test
	public void setAsWallpaperAsksForStorageAndAGrantCarriesOnWithTheCurrentPhoto() throws IOException {
		shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
		// Without the permission, the click only requests it, with request code 2, and writes
		// nothing.
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
		assertFalse(picture("wallpaper.jpg").exists());
		// Moving to photo 1 before the grant checks that the copy uses the photo that is current
		// when the grant arrives, not the one current at the click.
		pager().setCurrentItem(1);
		// The result is delivered by hand under the same code 2 that the request used.
		gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(assetBytes(1), Files.readAllBytes(picture("wallpaper.jpg").toPath()));
		assertAttachDataChooser(shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void rationaleDialogOkAsksForStorage() {
		// When a rationale is due, the click first opens a dialog and requests nothing until the
		// dialog's positive button is pressed.
		shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
		idle();
		assertEquals(null, shadowOf(gallery).getLastRequestedPermission());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	@Test
	public void withoutAChooserTheWallpaperIsSetDirectly() {
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// checkActivities(true) makes Robolectric refuse to start intents that no declared
		// activity handles, which drives the gallery to set the bitmap through WallpaperManager.
		shadowOf(gallery.getApplication()).checkActivities(true);
		shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
		// A non-null FLAG_SYSTEM bitmap means the photo reached the system wallpaper.
		assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// The test sends WALLPAPER_CHANGED itself, and the success toast has to follow once the
		// looper runs.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareStartsAChooserWhoseStreamIsThePhoto() throws IOException {
		shadowOf(gallery).clickMenuItem(R.id.share);
		// Sharing needs no storage permission; the stream is read back and has to match asset 0
		// byte for byte.
		assertSharesPhoto(0, shadowOf(gallery).getNextStartedActivity());
	}

	@Test
	public void contextMenuOffersWallpaperAndShareAndRunsEach() throws IOException {
		shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The menu is built by hand and filled through the photo's createContextMenu, which
		// reaches the activity because the fragment registered the photo.
		ContextMenu menu = new ContextMenuBuilder(gallery);
		page(0).findViewById(R.id.photo).createContextMenu(menu);
		// Exactly two items, wallpaper first and share second; the steps below pick them by index,
		// so the order matters.
		assertEquals(2, menu.size());
		assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), menu.getItem(0).getTitle());
		assertEquals(gallery.getString(R.string.photo_context_menu_share), menu.getItem(1).getTitle());
		// A true result shows the activity handled the item itself.
		assertTrue(gallery.onContextItemSelected(menu.getItem(0)));
		assertAttachDataChooser(shadowOf(gallery).getNextStartedActivity());
		assertTrue(gallery.onContextItemSelected(menu.getItem(1)));
		assertSharesPhoto(0, shadowOf(gallery).getNextStartedActivity());
	}

	private void assertAttachDataChooser(Intent started) {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		// The chooser carries the real request as its EXTRA_INTENT.
		Intent attach = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/*", attach.getType());
	}

	private void assertSharesPhoto(int index, Intent started) throws IOException {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Opens EXTRA_STREAM through the content resolver, as a receiving app would, and compares
		// it byte for byte with the asset.
		assertArrayEquals(assetBytes(index), readAll(gallery.getContentResolver().openInputStream(stream)));
	}

	private PhotoViewPager pager() {
		return gallery.findViewById(R.id.pager);
	}

	private String[] array(String kind) {
		Resources res = gallery.getResources();
		return res.getStringArray(res.getIdentifier(galleryClass.getSimpleName() + "_photo_" + kind, "array", gallery.getPackageName()));
	}

	/** The live page that shows the photo at index, found by its title. */
	private View page(int index) {
		String title = array("titles")[index];
		// Children are in no fixed order, so each is matched by title; if two photos shared a
		// title, the first matching child would be returned.
		for (int i = 0; i < pager().getChildCount(); i++) {
			View child = pager().getChildAt(i);
			if (title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
				return child;
			}
		}
		// fail throws an AssertionError, so the null below is never actually returned.
		fail("no live page for photo " + index);
		return null;
	}

	private boolean captionShown(int index) {
		return page(index).findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
	}

	private File picture(String name) {
		// Wallpaper copies are expected in the "How to Solve Rubik Cube" folder under the public
		// Pictures directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "How to Solve Rubik Cube/" + name);
	}

	private byte[] assetBytes(int index) throws IOException {
		String name = galleryClass.getSimpleName();
		// substring(7) drops "Gallery" from the class name; for example, Gallery77901 gives
		// Gallery77901/gallery_554694_421413_77901/ followed by the file name from the files
		// array.
		return readAll(gallery.getAssets().open(name + "/gallery_554694_421413_" + name.substring(7) + "/" + array("files")[index]));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void idle() {
		// Runs everything queued on the main looper now, since posted work otherwise waits in
		// Robolectric's paused looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
