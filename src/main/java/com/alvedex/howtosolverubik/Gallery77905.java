/*
 * Shows a swipeable set of photos from the app's assets in a ViewPager, one PhotoViewerFragment
 * per page, with a caption toggle, sharing and a set-as-wallpaper action. Pages come from a string
 * array of file names: the adapter builds each fragment from parallel arrays of files, titles and
 * captions, and getPhotoAssetPath maps a position to the asset path used by sharing and the
 * wallpaper code. Caption visibility is kept in captionsShown, saved under "CaptionState", and
 * pushed to live pages through applyCaptionState and the adapter's weak references. Setting a
 * wallpaper goes from checkWritePermission (directly, or through onRequestPermissionsResult) to
 * setAsWallpaper, which copies the photo to Pictures, gets a MediaStore Uri and opens an
 * ACTION_ATTACH_DATA chooser, falling back to WallpaperManager. wallpaperPending and the
 * wallpaper-changed receiver work together to show a success toast after a direct write.
 */
package com.alvedex.howtosolverubik;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery77905 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int pendingPosition = -1;
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Starts true and is cleared by the constructor when WallpaperRestrictions reports a
	 * restriction; it decides whether wallpaper menu entries exist and whether setAsWallpaper does
	 * anything.
	 */
	private boolean wallpaperAllowed = true;
	private boolean shareAllowed = true;
	private boolean captionsAllowed = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears
	 * ACTION_WALLPAPER_CHANGED while this activity exists.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set to 2 just before each permission request and matched by case 2 in
	 * onRequestPermissionsResult.
	 */
	private int storagePermissionRequestCode;
	private AdHolder adHolder = null;
	/**
	 * Set true just before a direct WallpaperManager write so that the next wallpaper-changed
	 * broadcast shows one success toast; it is cleared by the receiver or when the write throws
	 * IOException.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Shared by all pages: new fragments get it through getItem, and live ones through
	 * applyCaptionState or the loop in onOptionsItemSelected.
	 */
	private boolean captionsShown;
	private AnalyticsTracker tracker = null;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Runs before onCreate, so the wallpaper restriction is checked once per instance;
	 * captionsShown takes this default until onCreate or onRestoreInstanceState replaces it.
	 */
	public Gallery77905() {
		wallpaperAllowed = !WallpaperRestrictions.isRestricted();

		captionsShown = captionsAllowed;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * While dragging, both the page at position and the one sliding in at position + 1 can be on
	 * screen; on the last page position + 1 is out of range and applyCaptionState ignores it.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Apply the caption state to the current page and the next one.
		applyCaptionState(position, captionsShown, false);
		applyCaptionState(position + 1, captionsShown, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Reset the pager's stored page state.
		pager.savedPageState = null;

		// Initialize or hide the caption for the new page.
		applyCaptionState(position, captionsShown, false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group ids match those added in onCreateContextMenu: 1 starts the wallpaper flow and 3
	 * shares the current photo; other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = pager.getCurrentItem();

		if (index != -1) {
			boolean handled = true;

			switch (item.getGroupId()) {
			case 1:
				if (wallpaperAllowed) {
					checkWritePermission();
				}
				break;

			case 2:
				// No action for this group.
				break;

			case 3:
				if (shareAllowed) {
					Intent shareIntent = createShareIntent(index);

					// createShareIntent returns null when sharing is off or the position has no
					// asset path, so nothing is started in that case.
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}

			return handled;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Copying the photo into the public Pictures folder needs WRITE_EXTERNAL_STORAGE. If it is
	 * already granted, the current page is set as wallpaper at once; otherwise a request goes out,
	 * preceded by an explanation dialog when the system says a rationale should be shown. After a
	 * request, onRequestPermissionsResult uses whatever page is current when the answer arrives.
	 */
	private void checkWritePermission() {
		storagePermissionRequestCode = 2;

		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String msgToShow = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener() {
						@Override
							public final void onClick(DialogInterface dialog, int which) {

							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									// Only the OK button asks for the permission; Cancel just
									// closes the dialog and nothing further happens.
									ActivityCompat.requestPermissions(
											Gallery77905.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											storagePermissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									//do nothing, just dismiss the dialog
									break;
							}
						}
					};

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(msgToShow)
						.setPositiveButton(android.R.string.ok, dialogListener)
						.setNegativeButton(android.R.string.cancel, dialogListener)
						.create()
						.show();

			} else {

				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						storagePermissionRequestCode);
			}

		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Caption state and the tracker are set up before the adapter is created because getItem
	 * passes both to each new fragment. The receiver registered here is unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery77905_activity_title);

		if (savedInstanceState != null) {
			captionsShown =
					savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsAllowed;
		}

		tracker = AnalyticsTracker.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.
				ACTION_WALLPAPER_CHANGED);

		registerReceiver(wallpaperChangeReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts a 20 dp gap between pages to pixels for the current screen, for example 40 px
		// at a display density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (hasIndexExtra) {
			Intent intent = getIntent();
			Bundle intentExtras = intent.getExtras();

			int index = -1;

			if (intentExtras != null) {
				index = intentExtras
						.getInt("index_position", -1);
			}

			if (index != -1) {
				// Passing false jumps straight to the requested page without the scroll animation.
				pager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this,
				findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacements.CONTENT);
	}

	/**
	 * Only allowed actions are added, and the group ids here are the ones onContextItemSelected
	 * switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// The group IDs are matched in onContextItemSelected.
		if (wallpaperAllowed) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}

		if (shareAllowed) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Inflated items that are not allowed are removed; the share item is added in code with id
	 * R.id.share, which onOptionsItemSelected handles, and is always shown as a toolbar action
	 * with its own icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsAllowed) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperAllowed) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareAllowed) {
			MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string
					.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.captions:
			captionsShown = !captionsShown;

			// Apply the caption state to the current page immediately.
			int currentPageIndex = pager.getCurrentItem();
			// Only the visible page animates the change. Other loaded pages are updated without
			// animation.
			applyCaptionState(currentPageIndex, captionsShown, true);

			// Update the other loaded pages with the new caption state.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				// fragmentRefs only has entries for positions the adapter has instantiated, and a
				// cleared or collected reference gives null; such a page gets the current
				// captionsShown from getItem when it is recreated.
				PhotoViewerFragment fragment = null;
				WeakReference<Fragment> weakRef =
						pagerAdapter.fragmentRefs.get(i);

				if (weakRef != null) {
					fragment = (PhotoViewerFragment) weakRef.get();
				}

				if (i != currentPageIndex && fragment != null) {
					fragment.setCaptionVisible(captionsShown,
							false);
				}
			}
			break;

		case R.id.set_as_wallpaper:
			checkWritePermission();
			break;

		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Request code 2 is the storage request from checkWritePermission. An empty grantResults
	 * array, as when the request is interrupted, or a denial leaves the wallpaper unset with no
	 * message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case 2 :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsWallpaper(pager.getCurrentItem());

				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
	}

	/**
	 * The flag is read before calling super, and a bundle without the key gives true.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsShown =
					savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Written after super so the caption flag travels in the same bundle that onCreate and
	 * onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (bundle != null) {
			bundle.putBoolean("CaptionState",
					captionsShown);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * instantiateItem returns the fragment already attached at that position or creates one
	 * through getItem, and it records it in fragmentRefs. Indexes outside 0 to getCount() - 1 are
	 * ignored. The captionsShown parameter hides the field of the same name.
	 */
	private void applyCaptionState(
			int fragmentIndex,
			boolean captionsShown,
			boolean animate) {
		if (fragmentIndex >= 0 && fragmentIndex <
				pagerAdapter.getCount()) {

			PhotoViewerFragment fragment =
					(PhotoViewerFragment) pagerAdapter
					.instantiateItem(pager, fragmentIndex);

			if (fragment != null) {
				fragment.setCaptionVisible(
						captionsShown,
						animate);
			}
		}
	}

	/**
	 * Returns a file Uri for a copy of the photo in the app's Pictures folder, or null when the
	 * position has no asset path or the copy fails.
	 */
	private Uri copyPhotoToPictures(int position, boolean isWallpaper) {

		// Return a file Uri pointing to a copy of the specified photo in the
		// Pictures folder on external storage.

		File photoFile = null;

		// An empty path means the position is out of range or its array entry is empty, and the
		// method then returns null.
		String photoAssetPath = getPhotoAssetPath(position);

		if (photoAssetPath != "") {

			Uri photoAssetFileUri = Uri.parse(photoAssetPath);

			if (photoAssetFileUri != null) {

				String fileNameBase;
				String fileNameExtension;

				// The last path segment is the bare file name; for a wallpaper copy of a name such
				// as "cube.png" the target becomes "wallpaper" plus ".png".
				String originalFileName = photoAssetFileUri.getLastPathSegment();

				fileNameExtension =
						originalFileName.substring(originalFileName.lastIndexOf("."));

				if (isWallpaper) {

					if (originalFileName != null && !"".equals(originalFileName)) {

						fileNameExtension =
								originalFileName.substring(originalFileName.lastIndexOf("."));
						fileNameBase = "wallpaper";

					} else {

						fileNameBase = "wallpaper";
						fileNameExtension = ".jpg";
					}

				} else {

					if (originalFileName != null && !"".equals(originalFileName)) {

						fileNameBase = originalFileName;

					} else {
						fileNameBase = "image";
						fileNameExtension = ".jpg";
					}
				}

				File picturesDir;

				// Builds on API 8 and above use the public Pictures directory; older builds build
				// a Pictures path under the storage root. Both point to the same app subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "How to Solve Rubik Cube");
				} else {
					picturesDir = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator +
							"How to Solve Rubik Cube");
				}

				if (!picturesDir.exists()) {
					picturesDir.mkdirs();
				}

				String photoUriFilePath = picturesDir.getAbsolutePath();

				if (photoUriFilePath != null) {

					photoUriFilePath = uniqueFileUri(photoUriFilePath, fileNameBase, fileNameExtension);
				}

				Uri photoUri = null;

				if (photoUriFilePath != null) {
					photoUri = Uri.parse(photoUriFilePath);
					if (photoUri != null) {
						photoFile = new File(photoUri.getPath());
					}
				}

				if (photoFile != null) {
					try {
						// The copy is followed by a media scanner request for the new file so that
						// it gets indexed in MediaStore, where setAsWallpaper looks it up.
						copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), photoFile);

						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								photoUri));

					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}

				return photoUri;
			}
		}

		return null;
	}

	private static String uniqueFileUri(String dirPath, String baseFileName, String fileNameExtension) {
		String fileNameExtended;
		int attempt = 0;

		fileNameExtended = baseFileName + fileNameExtension;

		File testFile = new File(dirPath, fileNameExtended);
		while (testFile.exists()) {
			attempt++;
			fileNameExtended = baseFileName + attempt + fileNameExtension;
			testFile = new File(dirPath, fileNameExtended);
		}

		return "file://" + dirPath + File.separator + fileNameExtended;
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1. Both streams are closed in finally, and
	 * closing the buffered output writes out its last chunk. Any IOException is printed and
	 * rethrown to the caller.
	 */
	private static void copyAssetToFile(
			AssetFileDescriptor sourceFileDescriptor,
			File targetFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;

		try
		{
			byte[] buf = new byte[8192];

			in = new BufferedInputStream(sourceFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(targetFile));

			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {

			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * The photo is shared through a content Uri made of the app's FileAssetProvider authority and
	 * the asset path, wrapped in a chooser. The result is null when sharing is off or the position
	 * has no asset path.
	 */
	private Intent createShareIntent(int position) {
		String photoAssetPath;
		Intent shareIntent = null;

		if (shareAllowed) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			photoAssetPath = getPhotoAssetPath(position);

			if (photoAssetPath != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
						"content://com.alvedex.howtosolverubik.provider.FileAssetProvider" +
						"/" + photoAssetPath));
			} else {
				shareIntent = null;
			}
		}

		if (shareIntent != null) {
			shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}

		return shareIntent;
	}

	/**
	 * Gives "" for a position outside the photo array or for an empty entry; otherwise it prefixes
	 * the gallery asset folder to the file name.
	 */
	private String getPhotoAssetPath(int position) {
		Resources resources = getResources();

		String[] photoFiles = resources.getStringArray(R.array.Gallery77905_photo_files);

		String photoAssetPath = "";

		if (position >= 0 && position < photoFiles.length) {

			String photoFileName = photoFiles[position];

			if (!"".equals(photoFileName)) {

				photoAssetPath = "Gallery77905/gallery_554694_421413_77905/" + photoFileName;
			}
		}

		return photoAssetPath;
	}

	/**
	 * On API 9 and above, or when IntentFallbackHelper supports attach data, the photo is copied
	 * to Pictures, a MediaStore content Uri is found or created for the copy, and a "set as"
	 * chooser is opened. If no activity can handle the chooser, either the fallback helper is
	 * shown or the asset is written directly with WallpaperManager. Other builds always take the
	 * direct WallpaperManager path.
	 */
	private void setAsWallpaper(int position) {

		if (wallpaperAllowed) {

			String photoAssetPath;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || IntentFallbackHelper.supportsAttachData()) {

				// Get a Uri for the specified photo and start the wallpaper
				// setter activity.

				if (wallpaperAllowed) {

					photoAssetPath = getPhotoAssetPath(position);

					if (photoAssetPath != "") {

						Uri wallpaperCopyFileUri = copyPhotoToPictures(position, true);
						// A null Uri means the asset path was empty or copying failed, so the user
						// gets a failure toast and nothing else runs.
						if (wallpaperCopyFileUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}

						File wallpaperCopyFile = new File(wallpaperCopyFileUri.getPath());

						String absoluteFilePath = wallpaperCopyFile.getAbsolutePath();

						Uri contentUri = null;

						// Looks up the copy by its absolute path in the DATA column. A row found
						// with id 42 gives EXTERNAL_CONTENT_URI with "/42" appended; if there is
						// no row but the file exists, a new row is inserted and its Uri is used.
						String[] projection = new String[] {MediaStore.Images.Media._ID};
						String selection = MediaStore.Images.Media.DATA + "=? ";
						String[] selectionArgs = new String[] {absoluteFilePath};

						Cursor wallpaperCursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projection,
								selection,
								selectionArgs,
								null);

						if (wallpaperCursor != null && wallpaperCursor.moveToFirst()) {

							int wallpaperId = wallpaperCursor.getInt(wallpaperCursor.
									getColumnIndex(MediaStore.MediaColumns._ID));

							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(wallpaperId));

						} else if (wallpaperCopyFile.exists()) {

							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absoluteFilePath);

							contentUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									values);
						}
						// The cursor is closed after both the lookup and the insert have run,
						// whichever path was taken.
						if (wallpaperCursor != null) {
							wallpaperCursor.close();
						}

						if (contentUri != null) {

							Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							wallpaperIntent.setDataAndType(contentUri, "image/*");
							wallpaperIntent.putExtra("mimeType", "image/*");

							Intent wallpaperChooser = Intent.createChooser(wallpaperIntent,
									getString(R.string.set_as_chooser_title));

							// The flag starts the chooser as a new task.
							wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try {
								startActivity(wallpaperChooser);
							} catch (ActivityNotFoundException e) {
								if (IntentFallbackHelper.hasFallback()) {
									IntentFallbackHelper.showFallback(this);
								} else {
									try {
										if (photoAssetPath != "") {

											try {
												// The flag is raised before setStream so that the
												// ACTION_WALLPAPER_CHANGED broadcast caused by the
												// write finds it set.
												wallpaperPending = true;

												WallpaperManager wpm = WallpaperManager.getInstance(this);

												InputStream stream =
														this.getResources().getAssets().open(photoAssetPath);

												try {
													wpm.setStream(stream);
												} finally {
													stream.close();
												}

											} catch (IOException ex) {

												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e2) {
										//do nothing
									}
								}
							}
						}
					}
				}
			} else {
				photoAssetPath = getPhotoAssetPath(position);

				if (photoAssetPath != "") {

					try {
						// Set the wallpaper directly from the asset stream.
						wallpaperPending = true;

						WallpaperManager wpm = WallpaperManager.getInstance(this);

						InputStream stream =
								this.getResources().getAssets().open(photoAssetPath);

						try {
							wpm.setStream(stream);
						} finally {
							stream.close();
						}

					} catch (IOException ex) {

						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter creates page fragments through getItem and destroys those far from
	 * the current page, keeping only their saved state. fragmentRefs maps each position to a weak
	 * reference so the activity can reach live fragments without keeping them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs =
				new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Clears the reference to the destroyed fragment; the map entry stays and is replaced on
		 * the next instantiateItem for that position.
		 */
		@Override
		public void destroyItem(ViewGroup container,
				int position, Object object) {
			super.destroyItem(container, position, object);

			WeakReference<Fragment> fragRef =
					fragmentRefs.get(position);

			if (fragRef != null) {
				fragRef.clear();
			}
		}

		/**
		 * The count is read from the resource array on each call, so it always matches
		 * getPhotoAssetPath's bounds.
		 */
		@Override
		public int getCount() {
			return getResources().getStringArray(
					R.array.Gallery77905_photo_files).length;
		}

		/**
		 * The title and caption arrays are indexed with the same position as the file array, so
		 * they must be at least as long as it or this throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		public Fragment getItem(int position) {
			PhotoViewerFragment fragment = null;

			Resources resources = getResources();

			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery77905_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery77905_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery77905_photo_captions);

				if (photoFiles != null && photoTitles != null && photoCaptions != null) {

					String photoAssetPath =
							"Gallery77905/gallery_554694_421413_77905" +
							"/" + photoFiles[position];

					fragment = PhotoViewerFragment.newInstance(photoAssetPath,
							photoTitles[position],
							photoCaptions[position],
							captionsShown,
							tracker);
				}
			}

			return fragment;
		}

		/**
		 * Any earlier reference for this position is cleared and replaced, so the map holds at
		 * most one fragment per position.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object returnVal = super.instantiateItem(container, position);

			if (returnVal != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) returnVal;

				WeakReference<Fragment> fragRef = fragmentRefs.get(position);

				if (fragRef != null) {
					fragRef.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return returnVal;
		}

	}

	/**
	 * Shows the success toast only when this activity itself has just written the wallpaper, then
	 * resets the flag so later wallpaper changes made elsewhere show nothing.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
