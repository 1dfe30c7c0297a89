/*
 * Shows a swipeable gallery of photos bundled as app assets, described by three parallel string
 * arrays of file names, titles and captions that share one index per photo. PhotoPagerAdapter
 * builds one PhotoViewerFragment per page and keeps weak references to them, so the caption toggle
 * can reach pages that are still alive. The wallpaper action first obtains storage permission,
 * then copies the asset into a public pictures folder, registers it with MediaStore and offers an
 * ACTION_ATTACH_DATA chooser, writing through WallpaperManager when no chooser is available.
 * Sharing sends a content URI built from the asset path, and caption visibility survives
 * recreation under the "CaptionState" key.
 */
package com.alvedex.howtosolverubik;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class Gallery77903 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper serves every instance of this activity; here it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager photoPager;
	int pendingPosition = -1;
	/**
	 * onCreate reads the "index_position" extra only when this is true.
	 */
	private boolean hasIndexPosition = false;
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper menu entries and
	 * setAsWallpaper.
	 */
	private boolean wallpaperEnabled = !WallpaperRestrictions.isRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	/**
	 * Set to 2 by requestStoragePermission and matched by case 2 in onRequestPermissionsResult.
	 */
	private int storagePermissionRequestCode;
	/**
	 * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private AdHolder adHolder = null;
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure, or by the receiver
	 * once it has announced success; the receiver shows its toast only while this is true.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Overwritten in onCreate from saved state or the default, before any page fragment is built.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	/**
	 * Obtained in onCreate and handed to every fragment the adapter creates, so it stays null
	 * until then.
	 */
	private AnalyticsTracker tracker = null;

	private Uri copyPhotoToPictures(int position, boolean isWallpaper) {

		File picturesDirectory = null;
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null) {

				String fileName = photoUri.getLastPathSegment();
				// The extension keeps its dot and starts at the last dot, so "cube.side.jpg" gives
				// ".jpg".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));
				
				if (isWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileExt = ".jpg";
					} else {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				// Get the directory for the user's public pictures directory.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

					// From FROYO on, the platform's public pictures directory is used; older
					// builds spell out the same Pictures folder under external storage.
					picturesDirectory = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "How to Solve Rubik Cube");
				} else {
					picturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
											File.separator + "How to Solve Rubik Cube");
				}

				// Creates the folder, and any missing parents, on first use.
				if (!picturesDirectory.exists()) {
					picturesDirectory.mkdirs();
				}

				if (picturesDirectory != null) {
					File targetFile = null;
					String fileUri = null;
					String parentPath = picturesDirectory.getAbsolutePath();
					Uri resultUri = null;
					
					if (parentPath != null) {
						// Picks a name no existing file in the folder uses, so earlier copies are
						// never overwritten.
						fileUri = uniqueFileUri(parentPath, fileName, fileExt);
					}
					if (fileUri != null) {
						resultUri = Uri.parse(fileUri);
						if (resultUri != null) {
							targetFile = new File(resultUri.getPath());
						}
					}
					
					if (targetFile != null) {
						try {
							// openFd throws for assets stored compressed in the package; any
							// IOException from it or from the copy makes this method return null.
							AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
							copyAsset(afd, targetFile);
							// Asks the media scanner to index the new file so other apps and
							// MediaStore can see it.
							Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
							sendBroadcast(scanIntent);
							return resultUri;
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
					return resultUri;
				}
			}
		}
		return null;
	}
	
	private static String uniqueFileUri(String path, String name, String ext) {
		
		File test = null;
		int index = 0;
		String testName = name + ext;
		
		test = new File(path, testName);
		
		while (test.exists()) {			
			index++;
			testName = name + index + ext;
			test = new File(path, testName);
		}
		
		return "file://" + path + File.separator + testName;		
	}

	/**
	 * Entry point for the wallpaper action from both menus. With permission already granted it
	 * calls setAsWallpaper at once; otherwise it asks, after a rationale dialog when the system
	 * suggests one. The grant then arrives asynchronously in onRequestPermissionsResult, which
	 * continues the action.
	 */
	private void requestStoragePermission() {

		storagePermissionRequestCode = 2;
		
		// For M+ devices running Marshmallow or later, permission to access the device external storage
		// must be obtained through a runtime permission request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String permissionRationale = getString(R.string.file_save_permission_request);

				// One listener serves both buttons; only the positive button starts the request,
				// and cancel just closes the dialog with no further action.
				DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User accepted the permission requested.
								// Now, make the request behind the scenes.
								ActivityCompat.requestPermissions(Gallery77903.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										storagePermissionRequestCode);
								break;

							default:
								break;
						}
					}
				};

				// Show the user a rationale for the permission request.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage(permissionRationale);
				dialogBuilder.setPositiveButton(android.R.string.ok, permissionRequestListener);
				dialogBuilder.setNegativeButton(android.R.string.cancel, permissionRequestListener);

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();

			} else {
				// Explain nothing, simply make the request behind the scenes.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}

		} else {
			// Permission has already been granted. Simply proceed.
			setAsWallpaper(photoPager.getCurrentItem());
		}
	}

	/**
	 * Streams the asset into dst in 8192-byte chunks, closing both streams in finally. Failures
	 * are logged and rethrown so copyPhotoToPictures can return null.
	 */
	private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
	    BufferedInputStream inputStream = null;
	    BufferedOutputStream outputStream = null;
	    try {
	        byte[] buf = new byte[8192];
	        int len;
	        inputStream = new BufferedInputStream(src.createInputStream());
	        outputStream = new BufferedOutputStream(new FileOutputStream(dst));
	        // read returns -1 at the end, and a read may fill only part of the buffer, so exactly
	        // len bytes are written each time.
	        while ((len = inputStream.read(buf)) != -1) {
	            outputStream.write(buf, 0, len);
	        }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	throw e;
	    } finally {
	        try {
		        if (inputStream != null) inputStream.close();
		        if (outputStream != null) outputStream.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	throw e;
	        }
	    }
	}

	/**
	 * Listens for ACTION_WALLPAPER_CHANGED; it toasts once for each pending set from this activity
	 * and then clears the flag.
	 */
	private class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Only one permission is requested, so only the first grant result is checked; a denial ends
	 * the action silently. Other request codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 2:
				// User's response to our request for permission to write to the device external storage.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(photoPager.getCurrentItem());
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Builds an ACTION_SEND for image/jpeg whose stream is the asset path appended to the app's
	 * asset provider authority, wrapped in a chooser. It returns null when sharing is off or the
	 * position has no photo.
	 */
	private Intent createShareIntent(int position) {

		Intent shareIntent = null;

		if (shareEnabled) {

			if (shareEnabled) {

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.alvedex.howtosolverubik.provider.FileAssetProvider/" + photoPath));
				} else {
					shareIntent = null;
				}
			}
		}

		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		else {
			return null;
		}
	}

	// Returns the asset path of the photo at the given position, or "" if there is none.
	private String getPhotoPath(int position) {
		// Out-of-range positions and empty array entries give "". Otherwise, position 0 holding
		// "a.jpg" gives the gallery folder prefix followed by "a.jpg".
		String[] photoPaths = getResources().getStringArray(R.array.Gallery77903_photo_files);
		if (position >= 0 && position < photoPaths.length && !"".equals(photoPaths[position])) {
			return "Gallery77903/gallery_554694_421413_77903/" + photoPaths[position];
		}
		return "";
	}

	/**
	 * instantiateItem hands back the adapter's fragment for index, creating one through getItem if
	 * needed. Indices outside the page count are ignored, so onPageScrolled passing pos + 1 on the
	 * last page does nothing.
	 */
	private void setCaptionVisibleAt(int index, boolean isVisible, boolean animate) {

		// Get the fragment to act on.
		if (index >= 0 && index < pagerAdapter.getCount()) {

			PhotoViewerFragment targetFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, index);
			if (targetFragment != null) {
				targetFragment.setCaptionVisible(isVisible, animate);
			}
		}
	}

	/**
	 * Creates and discards page fragments on demand and records the latest fragment for each
	 * position, so the caption toggle can update pages that are already built.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position. Weak references do not keep destroyed fragments alive, and
		 * destroyItem clears the entry's referent without removing the key.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		}

		@Override
		public Fragment getItem(int position) {

			String photoPath = null;
			String photoTitle = null;
			String photoCaption = null;
			PhotoViewerFragment photoFragment = null;

			Resources res = getResources();
			if (res != null) {

				String[] photoPaths = res.getStringArray(R.array.Gallery77903_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery77903_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery77903_photo_captions);

				if (photoPaths != null && photoTitles != null && photoCaptions != null) {

					photoPath = "Gallery77903/gallery_554694_421413_77903/" + photoPaths[position];
					photoTitle = photoTitles[position];
					photoCaption = photoCaptions[position];
					// The current caption state is passed in at creation, so pages built after a
					// toggle already match it.
					photoFragment = PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionsVisible, tracker);
				}
			}
			return photoFragment;
		}

		@Override
		public int getCount() {
			Resources res = getResources();
			return res.getStringArray(R.array.Gallery77903_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The base class either returns the fragment it already holds or builds a new one via
			// getItem; any older reference for this position is cleared before it is replaced.
			Object item = super.instantiateItem(container, position);

			if (item != null) {

				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> savedFragmentRef = fragmentRefs.get(position);
				if (savedFragmentRef != null) {
					savedFragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// After this, the map's reference for the position yields null until the page is
			// instantiated again.
			super.destroyItem(container, position, object);

			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
  	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Label this activity reports to the base class for analytics.
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Return array of class names of any parent activity
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() {
		// Delegates the check to the shared helper, passing "material".
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * Caption state and the tracker are set before the adapter exists, because getItem passes both
	 * to each fragment it creates. The wallpaper receiver is registered here and released in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title.
		setToolbarTitle(R.string.Gallery77903_activity_title);

		// Captions state.
		if (savedInstanceState != null) {
			// A missing key falls back to showing captions.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabledByDefault;
		}

		tracker = AnalyticsTracker.getInstance(this);

		// We register a broadcast receiver that allows the user know that the device wallpaper was changed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		// Instantiate the page adapter class
		pagerAdapter =
				new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter.
		photoPager = findViewById(R.id.pager);
		// Converts 20dp to pixels for the current screen; at a density of 2.0 the gap between
		// pages is 40px.
		photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
		photoPager.setAdapter(pagerAdapter);

		// Set page change listener.
		photoPager.setOnPageChangeListener(this);

		// Check intent extras if appropriate to check if a page index was specified to be shown on load.
		// Get the indices information if it was specified.
		if (hasIndexPosition) {

			Bundle extras = getIntent().getExtras();
			int index = -1;

			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}

			// -1 is the default for a missing extra, so the pager stays on its first page.
			if (index != -1) {
				// Navigate to appropriate index if the information was specified
				photoPager.setCurrentItem(index, false);
			}
		}

		// Load ad (if any) into ad layout.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
	}

	/**
	 * Items are told apart by group id, not item id: group 1 sets the wallpaper and group 3
	 * shares, matching the switch in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Acts on the page currently shown; group ids this switch does not list are passed to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		int position = photoPager.getCurrentItem();

		if (position != -1) {
			switch (item.getGroupId()) {

				// set as wallpaper
				case 1:
					if (wallpaperEnabled) {

						requestStoragePermission();
					}
					break;

				case 2:
					break;

				// share
				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(position);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Has two routes. The chooser route, on GINGERBREAD and later or where IntentFallbackHelper
	 * allows it, copies the asset to shared storage, finds or inserts its MediaStore row, and lets
	 * the user pick an app through ACTION_ATTACH_DATA. Otherwise, or when no app handles the
	 * chooser and no fallback message exists, the asset bytes go straight to WallpaperManager. A
	 * failed copy shows a toast and stops.
	 */
	private void setAsWallpaper(int position) {

		if (wallpaperEnabled) {

			// The chooser path runs on SDK 9+ or where IntentFallbackHelper.supportsAttachData() allows
			// it. Otherwise the asset is written straight to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || IntentFallbackHelper.supportsAttachData()) {

				if (wallpaperEnabled) {

					// Launch the default wallpaper application chooser.
					Uri resultUri = null;
					Uri photoUri = null;
					File photoFile = null;
					String photoPath = getPhotoPath(position);
					
					if (photoPath != "") {
					
						photoUri = copyPhotoToPictures(position, wallpaperEnabled);
						if (photoUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						photoFile = new File(photoUri.getPath());
						
						// Insert file into MediaStore for ACTION_ATTACH_DATA intent filter to find it correctly
						// but first, check if the file exists in mediastore.
						String filePath = photoFile.getAbsolutePath();

						// Looks the file up by its absolute path in the DATA column, reusing a row
						// the media scan may already have made; a found id of 42 becomes the
						// images content URI with "/42" appended.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, 
						        MediaStore.Images.Media.DATA + "=? ",
						        new String[] { filePath }, null);
						if (cursor != null && cursor.moveToFirst()) {
						    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						    resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (photoFile.exists()) {
						    ContentValues values = new ContentValues();
						    values.put(MediaStore.Images.Media.DATA, filePath);
						    resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						
						if (resultUri != null) {
							
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(resultUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							String chooserTitle = getString(R.string.set_as_chooser_title);
							Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								// No activity handled the chooser.
								// Show the fallback message where there is one, otherwise set the wallpaper directly.
								if (IntentFallbackHelper.hasFallback()) {
	
									// Show the user an error message
									IntentFallbackHelper.showFallback(this);
	
								} else {
									try {
	
										if (photoPath != "") {
										
											try {
												// Set before the write so the wallpaper-changed
												// broadcast that follows finds it true and shows the
												// success toast.
												wallpaperSetPending = true;
												InputStream contents = getResources().getAssets().open(photoPath);
												WallpaperManager wManager = WallpaperManager.getInstance(this);
												try {
													wManager.setStream(contents);
												} finally {
													// Closes the asset stream whether setStream succeeds
													// or throws.
													contents.close();
												}
											} catch (IOException e2) {
												// In case of failure, tell the user appropriately
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									
									} catch (NullPointerException e2) {
										// Ignored.
									}
								}
							}
						}
					}

				}

			} else {

				// Older devices: set the wallpaper directly using WallpaperManager.

				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
				
					try {
						wallpaperSetPending = true;
						InputStream contents = getResources().getAssets().open(photoPath);
						WallpaperManager wManager = WallpaperManager.getInstance(this);
						try {
							wManager.setStream(contents);
						} finally {
							contents.close();
						}
					} catch (IOException e) {
						// In case of failure, tell the user appropriately
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Removes the caption item when captions start off and the wallpaper item when wallpaper is
	 * disabled, then adds share in code under R.id.share so onOptionsItemSelected can match it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {

			if (captionsEnabledByDefault == false) {
				menu.removeItem(R.id.captions);
			}

			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {

			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The caption toggle flips the stored preference, animates the change on the current page and
	 * applies it without animation to the other live fragments found through the adapter's weak
	 * references; pages built later get the new value from getItem.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			// Toggle caption visibility.
			case R.id.captions:
				// Toggle user preference.
				captionsVisible = !captionsVisible;
				// Show captions for the current photo.
				int pos = photoPager.getCurrentItem();
				setCaptionVisibleAt(pos, captionsVisible, true);
				// Sync with affected photos.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {

					// The entry may be missing or already cleared by destroyItem, in which case
					// that page is skipped.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					PhotoViewerFragment targetFragment = (PhotoViewerFragment) (fragmentRef != null ? fragmentRef.get() : null);
					if (i != pos && targetFragment != null) {
						targetFragment.setCaptionVisible(captionsVisible, false);
					}
				}
				break;

			// Set device wallpaper.
			case R.id.set_as_wallpaper:
				requestStoragePermission();
				break;

			// Share
			case R.id.share:
				Intent shareIntent = createShareIntent(photoPager.getCurrentItem());
				startActivity(shareIntent);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
		// Display captions on adjacent pages
		setCaptionVisibleAt(pos, captionsVisible, false);
		// During a swipe, pos is the left page and pos + 1 the page coming into view, so both are
		// kept in step with the caption preference.
		setCaptionVisibleAt(pos + 1, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}

	@Override
	public void onPageSelected(int pos) {
		photoPager.savedPageState = null;
		setCaptionVisibleAt(pos, captionsVisible, false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Read back both in onCreate and in onRestoreInstanceState, each defaulting to true.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Assigned before the base class restores view state, so it is in place for the rest
			// of restoration.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
}
