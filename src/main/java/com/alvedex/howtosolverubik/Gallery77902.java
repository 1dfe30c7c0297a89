/*
 * Shows a swipeable gallery of photos stored as app assets, with one PhotoViewerFragment per page,
 * built from three parallel string-array resources holding file names, titles and captions. The
 * options and context menus let the user toggle captions, share the current photo through a
 * content URI, or set it as wallpaper. Setting wallpaper runs ensureStoragePermission, then
 * setAsWallpaper, which either streams the asset straight to WallpaperManager or exports a copy to
 * the public Pictures folder with exportToPictures and offers it through an ACTION_ATTACH_DATA
 * chooser. The caption flag captionsShown is shared by the pager callbacks, the adapter and the
 * menu handler, and it survives recreation under the "CaptionState" key. The wallpaperPending flag
 * links the direct wallpaper calls to a receiver that onCreate registers and onDestroy
 * unregisters.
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

/**
 * Implements the page-change listener so that swiping keeps each visible page's caption state in
 * line with captionsShown.
 */
public class Gallery77902 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    @SuppressWarnings("FieldCanBeLocal")
    PhotoPagerAdapter pagerAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    PhotoViewPager viewPager;

    /**
     * Request code that onRequestPermissionsResult matches before continuing to setAsWallpaper.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 2;
    int pendingIndex = -1;
    private int permissionRequestCode;
    /**
     * Static, so one helper serves every instance of this activity; it is used here only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * While this stays false, onCreate never reads the "index_position" extra, and the pager opens
     * on its first page.
     */
    private boolean useIndexExtra = false;

    /**
     * Turns the system wallpaper-changed broadcast into a success toast, but only for a change
     * this activity asked for.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag is set just before WallpaperManager.setStream. Clearing it here means a
            // later wallpaper change made elsewhere shows no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the photo at pos from assets into a subfolder of the public Pictures directory under
     * a unique name and returns its file URI. Returns null when the position has no photo or the
     * copy fails.
     */
    private Uri exportToPictures(int pos, boolean isWallpaper) {
        // Stays null unless a unique destination URI can be built; a null destination means no
        // copy is attempted.
        File destination = null;
        // An empty string comes back for a negative index, an index past the end of the array, or
        // a blank array entry.
        String path = getPhotoPath(pos);

        // Nothing to do if the photo has an invalid filename or a null URI
        if (path != "") {
            Uri source = Uri.parse(path);

            if (source != null) {
                // Try to extract the file extension from the source
                final String urlFileName = source.getLastPathSegment();
                // The extension keeps its dot; for example, "cube.png" gives ".png".
                final String urlExtension = urlFileName.substring(urlFileName.lastIndexOf("."));

                // Determine filename for file being exported
                String fileName;
                String fileExtension;
                // The only caller shown, setAsWallpaper, passes true here, so exports are named
                // "wallpaper" plus the source extension. For example, "cube.png" becomes
                // "wallpaper.png", or "wallpaper1.png" if that name is already taken.
                if (isWallpaper) {
                    // Exported file is a wallpaper
                    if (urlFileName != null && !"".equals(urlFileName)) {
                        fileExtension = urlFileName.substring(urlFileName.lastIndexOf("."));
                    } else {
                        fileExtension = ".jpg";
                    }
                    fileName = "wallpaper";
                } else {
                    // Exported file is from gallery
                    if (urlFileName != null && !"".equals(urlFileName)) {
                        fileName = urlFileName;
                        fileExtension = urlExtension;
                    } else {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                // Determine destination directory for file being exported
                File destDir;
                String destDirPath;
                // From FROYO on, the platform's public Pictures directory is used. Older builds
                // assemble the same "Pictures" path under the external storage root by hand.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    destDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "How to Solve Rubik Cube");
                } else {
                    destDir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "How to Solve Rubik Cube");
                }
                // Creates the whole folder chain on the first export, so that the existence checks
                // in buildUniqueFileUri and the later file write have a real directory to work in.
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                destDirPath = destDir.getAbsolutePath();

                String destUnique = null;
                if (destDirPath != null) {
                    destUnique = buildUniqueFileUri(destDirPath, fileName, fileExtension);
                }
                final Uri uri = destUnique != null ? Uri.parse(destUnique) : null;
                destination = uri != null ? new File(uri.getPath()) : null;

                // If the destination file is valid, copy the asset there
                if (destination != null) {
                    try {
                        // openFd needs the asset stored uncompressed. If it cannot open it, the
                        // resulting IOException lands in the catch below, and the method returns
                        // null.
                        final AssetFileDescriptor fd = getResources().getAssets().openFd(path);
                        copyAsset(fd, destination);
                        // Asks the media scanner to index the new file. setAsWallpaper then looks
                        // the file up in MediaStore, and the scan runs asynchronously, which is
                        // why that lookup has an insert fallback.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return uri;
            }
        }

        return null;
    }

    private static String buildUniqueFileUri(String baseDir, String fileName, String fileExtension) {
        String uniqueFileName = fileName + fileExtension;
        File destFile = new File(baseDir, uniqueFileName);
        for (int i = 1; destFile.exists(); i++) {
            uniqueFileName = fileName + i + fileExtension;
            destFile = new File(baseDir, uniqueFileName);
        }
        return "file://" + baseDir + File.separator + uniqueFileName;
    }

    /**
     * Leads to setAsWallpaper for the current page. It goes straight there when write permission
     * is already held. Otherwise it requests the permission, showing a rationale dialog first when
     * the system advises it, and the flow resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        // Set before the dialog, so the listener below requests with the same code that
        // onRequestPermissionsResult checks.
        permissionRequestCode = REQUEST_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without choosing not to be asked
            // again, so the reason is explained before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery77902.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            // Cancel simply closes the dialog; no wallpaper is set.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create()
                    .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
            }
        } else {
            // Permission is already granted, so wallpaper setting can proceed without a prompt.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void updateFragment(int pos, boolean showCaption, boolean animate) {
        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, pos);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaption, animate);
            }
        }
    }

    /**
     * Copies an asset to a file in 8192-byte blocks and passes any IOException on to the caller,
     * so exportToPictures can report failure by returning null.
     */
    private static void copyAsset(AssetFileDescriptor in, File destination) throws IOException {
        BufferedInputStream inBuf = null;
        BufferedOutputStream outBuf = null;
        try {
            byte[] block = new byte[8192];
            int len = 0;

            inBuf = new BufferedInputStream(in.createInputStream());
            outBuf = new BufferedOutputStream(new FileOutputStream(destination));

            // read returns -1 at the end of the stream, and the last block may be partly filled,
            // so only len bytes are written.
            while ((len = inBuf.read(block)) != -1) {
                outBuf.write(block, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inBuf != null) {
                    inBuf.close();
                }
                if (outBuf != null) {
                    // Closing the buffered output stream flushes its remaining bytes, so the file
                    // is complete only after this finally block.
                    outBuf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    // A flag to keep track of whether captions are being showed
    private boolean captionsEnabled = true;
    /**
     * This starting value is replaced in onCreate by the saved state or by captionsEnabled.
     */
    private boolean captionsShown = captionsEnabled;

    // A flag to keep track of whether sharing photos is allowed
    private boolean shareEnabled = true;

    // A flag to keep track of whether setting wallpapers is allowed
    private boolean wallpaperEnabled = !WallpaperRestrictions.isRestricted();

    /**
     * Kept as one field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    private AdHolder adHolder = null;

    /**
     * Wraps an ACTION_SEND intent in a chooser. The intent carries a content URI made of the
     * FileAssetProvider authority followed by the full asset path, so receiving apps read the
     * photo through the app's provider, not through a file. Returns null when sharing is off or
     * the position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent pickerIntent = null;
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed as image/jpeg for every photo, whatever its extension.
                shareIntent.setType("image/jpeg");

                String path = getPhotoPath(position);

                if (path != "") {
                    // Share the asset through the file asset provider
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.alvedex.howtosolverubik.provider.FileAssetProvider/" + path));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                pickerIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return pickerIntent;
    }

    /**
     * Maps a page index to the asset-relative path of its photo, using the same folder prefix as
     * the adapter's getItem. Shared, exported and displayed photos therefore all refer to one
     * asset; for example, entry "x.jpg" gives "Gallery77902/gallery_554694_421413_77902/x.jpg".
     */
    private String getPhotoPath(int position) {
        String[] photos = getResources().getStringArray(R.array.Gallery77902_photo_files);
        if (position >= 0 && position < photos.length && !"".equals(photos[position])) {
            return "Gallery77902/gallery_554694_421413_77902/" + photos[position];
        } else {
            return "";
        }
    }

    /**
     * Takes the direct WallpaperManager path only below GINGERBREAD when
     * IntentFallbackHelper.supportsAttachData() is false. Otherwise the photo is exported and offered to
     * other apps through ACTION_ATTACH_DATA.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || IntentFallbackHelper.supportsAttachData())) {
                // Use the WallpaperManager to set the wallpaper for older API levels
                final String path = getPhotoPath(position);
                if (path != "") {
                    //noinspection TryWithIdenticalCatches
                    try {
                        // Raised before setStream, because the wallpaper-changed broadcast that
                        // setStream triggers reads it to decide on the success toast. The catch
                        // lowers it again so a failed attempt produces no success message.
                        wallpaperPending = true;
                        final InputStream is = getResources().getAssets().open(path);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The inner finally closes the asset stream even when setStream
                            // throws. An IOException from either call reaches the outer catch and
                            // shows the failure toast.
                            is.close();
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                // Copy the file to an external directory and let the user choose how to set it
                String path = getPhotoPath(position);
                if (path != "") {
                    // A copy is exported because other apps cannot open the app's assets by path.
                    // wallpaperEnabled is true in this branch, so the file is named as a
                    // wallpaper.
                    Uri imageUri = exportToPictures(position, wallpaperEnabled);
                    if (imageUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Determine a URI for the exported wallpaper image
                    Uri uri = null;
                    // The absolute path is the value MediaStore keeps in its DATA column, so it
                    // serves as the lookup key below.
                    File imageFile = new File(imageUri.getPath());
                    String absImagePath = imageFile.getAbsolutePath();

                    // Looks for an existing MediaStore row for the exported file; its id gives the
                    // content URI handed to the chooser.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] {absImagePath},
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int imageId = cursor.getInt(idIndex);
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absImagePath);

                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // Closed on every branch, whether or not a row was found.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // When no URI was found or inserted, the method ends without a chooser or a
                    // toast.
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        Intent pickerIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(pickerIntent);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no app accepts ACTION_ATTACH_DATA. The helper's own
                            // fallback is preferred; otherwise the asset is streamed to
                            // WallpaperManager exactly as in the older-API branch.
                            if (IntentFallbackHelper.hasFallback()) {
                                IntentFallbackHelper.showFallback(this);
                            } else {
                                // Fall back to setting the wallpaper directly through the WallpaperManager
                                try {
                                    if (path != "") {
                                        //noinspection TryWithIdenticalCatches
                                        try {
                                            wallpaperPending = true;
                                            final InputStream is = getResources().getAssets().open(path);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                        } catch (IOException err) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException err) {
                                    // Swallow the exception
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies one PhotoViewerFragment per photo. As a FragmentStatePagerAdapter it keeps only
     * nearby pages alive and saves the state of the others. It also records the fragment it hands
     * out for each position, so the caption toggle can reach pages that are alive but not current.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. The weak references let destroyed fragments be collected, and
         * cleared entries stay in the map, so it holds at most one entry per position ever shown.
         */
        Map<Integer,WeakReference<Fragment>> photoFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference when the pager destroys the page, so onOptionsItemSelected
            // stops updating a fragment that has left the pager.
            WeakReference<Fragment> ref = photoFragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the resource array again on every call, so the page count always equals the
            // number of file entries.
            return getResources().getStringArray(R.array.Gallery77902_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery77902_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery77902_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery77902_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Initialize a new fragment
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery77902/gallery_554694_421413_77902/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsShown,
                            tracker);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment when one is already attached, so this
            // runs again for the same page from updateFragment. Each call swaps in a fresh weak
            // reference to whichever fragment was returned.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = photoFragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                photoFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    // Resources for tracking activity
    private boolean wallpaperPending = false;
    /**
     * Set in onCreate before the adapter exists, and then passed to every fragment that getItem
     * creates.
     */
    private AnalyticsTracker tracker = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public final void onPageScrolled(int currentPos, float positionOffset, int positionOffsetPixels) {
        updateFragment(currentPos, captionsShown, false);
        updateFragment(currentPos + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int currentPos) {
        viewPager.savedPageState = null;
        updateFragment(currentPos, captionsShown, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentPos = viewPager.getCurrentItem();

        if (currentPos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    {
                        if (wallpaperEnabled) {
                            // Wallpaper setting always passes through the permission check, which
                            // then calls setAsWallpaper for the current page.
                            ensureStoragePermission();
                        }
                        handled = true;
                    }
                    break;
                case 2:
                    {
                        handled = true;
                    }
                    break;
                case 3:
                    {
                        if (shareEnabled) {
                            // Start a new activity with the share intent
                            Intent pickerIntent = createShareIntent(currentPos);
                            if (pickerIntent != null) {
                                startActivity(pickerIntent);
                            }
                        }
                        handled = true;
                    }
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery77902_activity_title);

        if (savedInstanceState != null) {
            // Falls back to true when the bundle lacks the key.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }

        tracker = AnalyticsTracker.getInstance(this);

        // Register a receiver for wallpaper changes to show a Toast once a requested wallpaper is set
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);

        // Converts 20 dp to pixels for the gap between pages; for example, at a density of 2.0 it
        // gives 40 px, and the cast truncates any fraction.
        int pixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pixels);
        viewPager.setAdapter(pagerAdapter);
        // Registers this activity for the scroll and selection callbacks that keep captions in
        // sync.
        viewPager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            // If the activity is not being launched on rotation, jump to a specific location
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                // Defaults to -1 when the extra is absent, and -1 means no jump.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // Jump to the index page immediately
                viewPager.setCurrentItem(index, false);
            }
        }

        // Load an ad into the content ad layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Populate the context menu
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Add the Share button
            MenuItem shareButton = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the icon for the share button
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share:
                intent = createShareIntent(viewPager.getCurrentItem());
                startActivity(intent);
                break;
            case R.id.captions:
                // Update the captioning flag and display state
                captionsShown = !captionsShown;
                int pos = viewPager.getCurrentItem();

                // Update the current fragment immediately
                updateFragment(pos, captionsShown, true);

                // Notify all cached fragments to update their state
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // A missing entry, or a reference cleared by destroyItem or garbage
                    // collection, gives null, and that page is skipped.
                    WeakReference<Fragment> ref = pagerAdapter.photoFragments.get(i);
                    //noinspection unchecked
                    PhotoViewerFragment pvf = ref != null ? (PhotoViewerFragment)ref.get() : null;
                    if (i != pos && pvf != null) {
                        pvf.setCaptionVisible(captionsShown, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                // Goes through the same permission flow as the context menu's wallpaper entry.
                ensureStoragePermission();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, continue with writing
                    setAsWallpaper(viewPager.getCurrentItem());

                }
                return;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key and default as onCreate, so both restore paths agree on the caption
        // state.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the caption toggle, so recreation (for example on rotation) keeps the user's
        // choice.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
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
        // The photo_main layout has to supply the R.id.pager and R.id.contentAdLayout views that
        // onCreate looks up.
        setContentView(R.layout.photo_main);
    }
}
