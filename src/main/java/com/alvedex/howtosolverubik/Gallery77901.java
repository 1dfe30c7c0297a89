/*
 * Shows a swipeable pager of photos that are bundled as assets, one viewer fragment per page, and
 * offers menu actions to toggle captions, share the current photo or set it as wallpaper. Pages
 * come from three resource string arrays (files, titles, captions) indexed by position, and
 * getPhotoPath and getItem both prefix the file name with one fixed asset folder. Caption
 * visibility lives in captionsVisible, is kept across recreation under "CaptionState", and reaches
 * fragments through the adapter's weak-reference map. Setting a wallpaper runs
 * checkStoragePermission, then setAsWallpaper, then exportImageUri; WallpaperReceiver then
 * confirms success while wallpaperPending is set.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class Gallery77901 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	
	/**
	 * Only when true does onCreate move the pager to the "index_position" intent extra; while
	 * false that extra is ignored.
	 */
	private boolean readIndexExtra = false;
	
	int pendingIndex = -1;
	
	/**
	 * Fixed when the activity is constructed; it gates the wallpaper menu item, the context menu
	 * entry and all of setAsWallpaper.
	 */
	private boolean wallpaperAllowed = !WallpaperRestrictions.isRestricted();
	private boolean shareAllowed = true;
	/**
	 * Besides seeding captionsVisible, a false value also removes the captions item in
	 * onCreateOptionsMenu.
	 */
	private boolean captionsAllowed = true; // Set to false to disable captions on all photos. Set to true to enable it on all photos.
	
	/**
	 * Final so that the same instance registered in onCreate is the one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	private AdHolder adHolder = null;
	
	/**
	 * Set just before WallpaperManager.setStream and cleared on failure, so WallpaperReceiver
	 * toasts only for a wallpaper change this activity started.
	 */
	private boolean wallpaperPending = false;
	
	/**
	 * Current caption state shared by every page; it is flipped by the captions menu item and read
	 * whenever a page is created, scrolled or selected.
	 */
	private boolean captionsVisible = captionsAllowed;
	
	/**
	 * Assigned in onCreate before the adapter is attached, so every fragment built by getItem
	 * receives a non-null tracker.
	 */
	private AnalyticsTracker tracker = null;
	
	/**
	 * Static, so one helper serves every instance; it is only used by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	/**
	 * Receives ACTION_WALLPAPER_CHANGED; any change that arrives while no set is pending is
	 * ignored.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Builds one PhotoViewerFragment per photo and remembers live pages in photoFragments, so the
	 * captions menu can reach them without keeping them from being collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			
			WeakReference<Fragment> weakFragment = photoFragments.get(position);
			if (weakFragment != null) {
				weakFragment.clear();
			}
		}

		@Override
		public final int getCount() {
			// Reread on every call, so the length of the files array alone sets the page count;
			// getItem indexes the titles and captions arrays at the same position, so each needs
			// at least this many entries.
			String[] photoFiles = getResources().getStringArray(R.array.Gallery77901_photo_files);
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position) {
			// Stays null if resources or any of the three arrays are unavailable.
			Fragment fragment = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Gallery77901_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery77901_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery77901_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Same prefix as getPhotoPath, but without its range or empty-name checks.
					String path = "Gallery77901/gallery_554694_421413_77901/" + photoFiles[position];
					fragment = PhotoViewerFragment.newInstance(path, photoTitles[position], photoCaptions[position], captionsVisible, tracker);
				}
			}
			return fragment;
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The base class returns an already-added fragment for this position, or creates one
			// through getItem; the old weak reference is cleared before being replaced.
			Object fragment = super.instantiateItem(container, position);
			if (fragment != null) {
				PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
				WeakReference<Fragment> weakFragment = photoFragments.get(position);
				if (weakFragment != null) {
					weakFragment.clear();
				}
				photoFragments.put(position, new WeakReference<Fragment>(photoFragment));
			}
			return fragment;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery77901_activity_title);
		
		if (savedInstanceState != null) {
			// Falls back to true when the bundle lacks the key; captionsAllowed only applies on a
			// fresh start.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else {
			captionsVisible = captionsAllowed;
		}
		
		tracker = AnalyticsTracker.getInstance(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver lives for the whole activity,
		// not just while it is visible.
		registerReceiver(wallpaperReceiver, filter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 20 dp to pixels for the gap between pages; at density 2.0, applyDimension gives
		// 40.0, so the margin is 40 px.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (readIndexExtra) {
			int index = -1;
	        Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	        	index = extras.getInt("index_position", -1);
	        }
	        
	        // -1 means no extra was supplied, so the pager stays on the page it already shows.
	        if (index != -1) {
	        	pager.setCurrentItem(index, false);
	        }
		}
		
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacements.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Must mirror the registration in onCreate, since a receiver left registered outlives the
		// destroyed activity.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The bounds check lets onPageScrolled pass position + 1 from the last page: with 5 photos at
	 * position 4, index 5 is simply skipped. Otherwise instantiateItem yields the existing
	 * fragment or builds a new one.
	 */
	private void applyCaptionState(int position, boolean toVisible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position); 
			if (fragment != null) {
				fragment.setCaptionVisible(toVisible, animate);
			}
		}
	}
	
	/**
	 * Streams the asset in 8 KB chunks until read returns -1, writing exactly the bytes read each
	 * time. Errors are printed and rethrown to the caller, and both streams are closed in finally,
	 * which also flushes the buffered output.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			byte[] buffer = new byte[8192];

			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

			while (true) {
				int read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}

				outputStream.write(buffer, 0, read);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	private static String uniqueFileUrl(String dirUrl, String filename, String ext) {
		String baseName = filename;
		File file = new File(dirUrl, baseName + ext);
		int which = 0;
		while (file.exists()) {
			baseName = filename + String.valueOf(++which);
			file = new File(dirUrl, baseName + ext);
		}
		
		return "file://" + dirUrl + File.separator + baseName + ext;
	}
	
	/**
	 * Copies the photo asset at position into the public Pictures folder under a unique name and
	 * asks the media scanner to index it. Returns null when the position has no photo or the copy
	 * fails; otherwise the target file URI.
	 */
	private Uri exportImageUri(int position, boolean wallpaperOnly) {
		// In wallpaper mode the copy is named "wallpaper" plus the source extension, so cube.jpg
		// becomes wallpaper.jpg, or wallpaper1.jpg if that exists. Otherwise the source file name
		// is kept.
		File destFile = null;
		Uri uri = null;
		
		String srcPhotoFile = getPhotoPath(position);
		if (srcPhotoFile != "") {
			Uri srcUri = Uri.parse(srcPhotoFile);
			if (srcUri != null) {
				File destDir;
				String filename = srcUri.getLastPathSegment();
				String ext = filename.substring(filename.lastIndexOf("."));
				
				if (wallpaperOnly) {
					if ((filename == null) || ("".equals(filename))) {
						filename = "wallpaper";
						ext = ".jpg";
					}
					else {
						ext = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					}
				}
				else {
					if ((filename == null) || ("".equals(filename))) {
						filename = "image";
						ext = ".jpg";
					}
				}
				
				// Newer platforms ask for the public Pictures directory; older ones build the same
				// folder by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "How to Solve Rubik Cube");
				}
				else {
					destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Solve Rubik Cube");
				}
				
			    // Creates the whole folder chain if it is missing, so that FileOutputStream in
			    // copyAssetToFile can open the target file.
			    if (!destDir.exists()) {
			    	destDir.mkdirs();
			    }
			    
			    // Generate a unique filename.
				String destUrl = destDir.getAbsolutePath();
				if (destUrl != null) {
					destUrl = uniqueFileUrl(destUrl, filename, ext);
				}
				if (destUrl != null) {
					uri = Uri.parse(destUrl);
					if (uri != null) {
						destFile = new File(uri.getPath());
					}
				}
				if (destFile != null) {
					try {
						// AssetManager.openFd only works for assets stored uncompressed in the
						// package; otherwise it throws, and this method returns null.
						copyAssetToFile(getResources().getAssets().openFd(srcPhotoFile), destFile);
						// The scan lets the media store index the copy, which setAsWallpaper then
						// looks up by its path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return uri;
	}
	
	static final int STORAGE_PERMISSION_REQUEST_CODE = 2;
	private int permissionRequestCode;
	private void checkStoragePermission() {
		// Stored in a field so the rationale dialog's listener can reuse the same code when it
		// requests the permission.
		permissionRequestCode = STORAGE_PERMISSION_REQUEST_CODE;
		
		// With the permission already granted, the wallpaper flow starts at once for the visible
		// page.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pager.getCurrentItem());
		}
		else {
			// When Android suggests a rationale, a dialog asks first, and only OK requests the
			// permission; Cancel just closes the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery77901.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST_CODE);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_CODE: {
				// Only the first result is checked because exactly one permission is requested; a
				// denial or an empty result does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	private void setAsWallpaper(int position) {
		if (wallpaperAllowed) {
			// On Gingerbread and later, or when the helper reports ACTION_ATTACH_DATA support, the
			// photo is exported and offered to a "set as" chooser. Otherwise the else branch
			// streams the asset straight into WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || IntentFallbackHelper.supportsAttachData()) {
				if (wallpaperAllowed) {
					Uri uri = null;
					
					File srcFile = null;
					String srcPath = getPhotoPath(position);
					if (srcPath != "") {
						// wallpaperAllowed is true inside this branch, so the export always uses
						// the "wallpaper" file name.
						Uri exportUri = exportImageUri(position, wallpaperAllowed);
						if (exportUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						srcFile = new File(exportUri.getPath());
					}
					
					if (srcFile != null) {
						// Insert image to Android Media Gallery.
						String photoPath = srcFile.getAbsolutePath();
						// Looks for an existing media row whose DATA column equals the exported
						// file's absolute path; a row with _ID 42 gives EXTERNAL_CONTENT_URI/42.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { photoPath }, null);
						if (cursor != null && cursor.moveToFirst()) {
			                int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			                int id = cursor.getInt(idIndex);
			                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else if (srcFile.exists()) {
			                ContentValues values = new ContentValues();
			                values.put(MediaStore.Images.Media.DATA, photoPath);
			                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						
						if (uri != null) {
							// ACTION_ATTACH_DATA with an image type lets the user pick an app to
							// apply the photo. NEW_TASK starts that app in its own task.
							Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setIntent.setDataAndType(uri, "image/*");
							setIntent.putExtra("mimeType", "image/*");
							
							Intent chooserIntent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							try {
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException e) {
								// When no app can take the chooser, the helper's fallback is shown
								// if there is one. Otherwise the wallpaper is set directly from
								// the asset, not from the exported copy.
								if (IntentFallbackHelper.hasFallback()) {
									IntentFallbackHelper.showFallback(this);
								}
								else {
									try {
										if (srcPath != "") {
											try {
												// Raised before setStream, so the WALLPAPER_CHANGED
												// broadcast that follows finds it set and shows the
												// success toast.
												wallpaperPending = true;
												InputStream resourceStream = getResources().getAssets().open(srcPath);
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												try {
													wallpaperManager.setStream(resourceStream);
												} finally {
													resourceStream.close();
												}
											}
											catch (IOException e1) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException e1) {
										// Ignored.
									}
								}
							}
						}
					}
				}
			}
			else {
				// On older platforms there is no chooser; the asset stream is written directly as
				// the wallpaper.
				String photoFile = getPhotoPath(position);
				if (photoFile != "") {
					try {
						wallpaperPending = true;
						InputStream resourceStream = getResources().getAssets().open(photoFile);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						try {
							wallpaperManager.setStream(resourceStream);
						} finally {
							resourceStream.close();
						}
					}
					catch (IOException e) {
						// Cleared on failure, so a later unrelated wallpaper change shows no
						// success toast.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			// Items the activity forbids are removed from the inflated menu rather than hidden, so
			// onOptionsItemSelected never sees them.
			if (!captionsAllowed) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperAllowed) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
			
		}

		if (shareAllowed) {
			// Share is added in code, not inflated, and is always shown as a toolbar icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		
		if (shareAllowed) {
			if (shareAllowed) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					Uri uri = Uri.parse("content://" + "com.alvedex.howtosolverubik.provider.FileAssetProvider" + "/" + photoPath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				else {
					shareIntent = null;
				}
		    }
			
			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		
		return shareIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.captions:
				// The visible page animates to the new state; other live pages switch instantly
				// through their weak references, and pages without a live fragment pick the state
				// up when created or scrolled to.
				captionsVisible = !captionsVisible;
				int currentItem = pager.getCurrentItem();
				applyCaptionState(currentItem, captionsVisible, true);
				for (int ctr=0; ctr < pagerAdapter.getCount(); ctr++) {
					WeakReference<Fragment> weakFragment = pagerAdapter.photoFragments.get(ctr);
					PhotoViewerFragment fragment = (PhotoViewerFragment)(weakFragment != null ? weakFragment.get() : null);
					if (ctr != currentItem) {
						if (fragment != null) {
							fragment.setCaptionVisible(captionsVisible, false);
						}
					}
				}
				break;
			case R.id.share:
				// Shares the page currently shown in the pager.
				Intent intent = createShareIntent(pager.getCurrentItem());
				startActivity(intent);
				break;
			case R.id.set_as_wallpaper: {
				// Goes through the permission check, which calls setAsWallpaper once write access
				// is available.
				checkStoragePermission();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
			
		return result;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1) {
			// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is never added here and is consumed without action.
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperAllowed) {
						checkStoragePermission();
					}
					break;
				case 2:
					break;
				case 3:
					if (shareAllowed) {
						Intent intent = createShareIntent(currentItem);
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
			
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		// Entries are added by group id only, with Menu.NONE as item id, so onContextItemSelected
		// tells them apart by getGroupId.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		if (wallpaperAllowed) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareAllowed) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Not used.
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both pages that can be on screen, the current one and the next, get the
		// current caption state without animation.
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState((position + 1), captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.savedPageState = null;
		// Reapplies the caption state, so a page created while the state was different shows the
		// current state once selected.
		applyCaptionState(position, captionsVisible, false);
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
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private String getPhotoPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery77901_photo_files);
		// Out-of-range positions and blank entries give "", and callers treat that value as
		// meaning no photo. For example, position 2 holding "c.png" gives
		// "Gallery77901/gallery_554694_421413_77901/c.png".
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			return "Gallery77901/gallery_554694_421413_77901/" + photoFiles[position];
		}
		else {
			return "";
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a resource array rather than from code.
        String[] parentClassArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassArray;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the "material" style name.
        return navigationHelper.isParentReachable(this, "material");
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
        	// Saved under the same key that onCreate and onRestoreInstanceState read, each with a
        	// default of true.
        	savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	// Read before the super call, so captionsVisible already holds the saved value while
        	// the base class restores the view hierarchy.
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
	
}
