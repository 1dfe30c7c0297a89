/*
 * Shows a swipeable gallery of photos bundled as app assets, each page with a title and caption,
 * and lets the user share the current photo or set it as wallpaper. A ViewPager is fed by an inner
 * FragmentStatePagerAdapter that builds one viewer fragment per entry of the photo file resource
 * array and keeps weak references so caption visibility can be pushed to live pages. Setting a
 * wallpaper first passes a storage-permission check, then copies the asset into the public
 * Pictures folder, registers it with the MediaStore and offers an attach-data chooser, falling
 * back to WallpaperManager when no app handles it. A broadcast receiver registered in onCreate and
 * removed in onDestroy reports success for wallpaper changes this activity started, and the
 * caption toggle survives recreation through the saved state bundle.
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

public class Gallery77904 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    int pendingIndex = -1;

    private boolean hasIndexExtra = false;
    /**
     * Evaluated once per instance at construction; when false, the wallpaper entries are left out
     * of both menus and setAsWallpaper does nothing.
     */
    private boolean canSetWallpaper = !WallpaperRestrictions.isRestricted();
    private boolean canShare = true;
    private boolean captionsAvailable = true;

    /**
     * Listens for the system wallpaper-changed broadcast; onCreate registers it and onDestroy
     * unregisters it, and those two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private AdHolder adHolder = null;
    /**
     * Set just before this activity writes a wallpaper stream, and cleared on failure or when the
     * change broadcast arrives, so a wallpaper change that happens while no write is pending shows
     * no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts as captionsAvailable; onCreate and onRestoreInstanceState replace it with the saved
     * value when one exists, and each new page fragment receives the value current when it is
     * built.
     */
    private boolean captionsVisible = captionsAvailable;
    private AnalyticsTracker tracker = null;

    /**
     * Static, so every instance of the activity shares one helper.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    /**
     * Page count and content come from the photo files, titles and captions string arrays, which
     * must be aligned by index: position 2 uses the third entry of each, and a shorter titles or
     * captions array throws ArrayIndexOutOfBoundsException for the later pages. As a
     * FragmentStatePagerAdapter it may destroy off-screen fragments, so a cleared reference in
     * fragmentRefs is normal for a page that is off screen.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keyed by page position let the activity reach fragments that are
         * currently alive without keeping destroyed ones in memory; an entry whose get() returns
         * null means that page has no live fragment.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // Reads the array on each call, so the count matches the same resource the fragments
            // are built from.
            return getResources().getStringArray(R.array.Gallery77904_photo_files).length;
        }
        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            Resources resources = getResources();
            String [] photoFiles = null;
            if (resources != null) {
                photoFiles = resources.getStringArray(R.array.Gallery77904_photo_files);
                String [] titles = resources.getStringArray(R.array.Gallery77904_photo_titles);
                String [] captions = resources.getStringArray(R.array.Gallery77904_photo_captions);
                if (photoFiles == null || titles == null || captions == null) {
                    return null;
                }
                // The asset path prefix here must match the one in getPhotoPath, since sharing and
                // wallpaper copying find the photo by that path. captionsVisible is captured at
                // creation, so a page built after a toggle starts in the new state.
                fragment = PhotoViewerFragment.newInstance("Gallery77904/gallery_554694_421413_77904/" + photoFiles[position], titles[position], captions[position], captionsVisible, tracker);
            }
            return fragment;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // FragmentStatePagerAdapter returns the fragment it already holds for this position
            // and calls getItem only when it has none, so refreshFragment can use this to look up
            // a page without building a new fragment each time.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Clearing the old reference before replacing it means a stale fragment for this
                // position can no longer be reached through the map.
                WeakReference<Fragment> fRef = fragmentRefs.get(position);
                if (fRef != null) {
                    fRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays but its referent is cleared, so the caption loop in
            // onOptionsItemSelected skips this page until it is instantiated again.
            WeakReference<Fragment> fRef = fragmentRefs.get(position);
            if (fRef != null) {
                fRef.clear();
            }
        }
    }

    PhotoViewPager viewPager;

    private Uri copyPhotoToGallery(int position, boolean isWallpaper) {
        String filePath = getPhotoPath(position);
        if (filePath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(filePath);

        if (assetUri == null)
            return null;

        String objectName = assetUri.getLastPathSegment();
        String fileSaveTitle;
        String fileExtension = objectName.substring(objectName.lastIndexOf("."));
        if (isWallpaper) {
            fileSaveTitle = "wallpaper";
            if (objectName != null && !"".equals(objectName)) {
                fileExtension = objectName.substring(objectName.lastIndexOf("."));
            } else {
                fileExtension = ".jpg";
            }
        } else {
            fileSaveTitle =  objectName;
            if (objectName == null || "".equals(objectName)) {
                fileSaveTitle = "image";
                fileExtension = ".jpg";
            }
        }
        File photoDir;

        // getExternalStoragePublicDirectory arrived with Froyo; older releases build the same
        // Pictures path by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            photoDir = new File(Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES), File.separator +  "How to Solve Rubik Cube");
        } else {
            photoDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "How to Solve Rubik Cube");
        }

        if (!photoDir.exists()) {
            // mkdirs also creates any missing parent folders.
            photoDir.mkdirs();
        }

        String path = photoDir.getAbsolutePath();
        if (path != null) {
            path = uniqueFileUrl(path, fileSaveTitle, fileExtension);
        }
        Uri targetUri = null;
        File targetFile = null;
        if (path != null) {
            targetUri = Uri.parse(path);
            targetFile = (targetUri == null) ? null : new File(targetUri.getPath());
        }
        if (targetFile != null) {
            try {
                // AssetManager.openFd works only for assets stored uncompressed in the package;
                // otherwise it throws, which lands in the catch below and makes the method return
                // null.
                copyAssetToFile(getResources().getAssets().openFd(filePath), targetFile);
                // Asks the media scanner to index the new file so gallery apps can list it; the
                // scan runs asynchronously, so the MediaStore lookup in setAsWallpaper may not
                // find the row yet and then inserts one itself.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
                sendBroadcast(scanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return targetUri;
    }

    private static String uniqueFileUrl(String path, String fileSaveTitle, String fileExtension) {
        String fileName = fileSaveTitle + fileExtension;
        File file = new File(path, fileName);
        int inc = 0;
        while (file.exists()) {
            inc++;
            fileName = fileSaveTitle + inc + fileExtension;
            file = new File(path, fileName);
        }
        return "file://" + path + File.separator + fileName;
    }
    /**
     * Streams the asset into targetFile in 8 KB chunks, replacing any existing content. Closing
     * the buffered output in finally is what flushes the last partial chunk to disk, and any
     * IOException is logged and rethrown so copyPhotoToGallery can return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int n;
            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {

            try{
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Request code used by the rationale dialog's requestPermissions call; it is set to 2 to match
     * the case in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Entry point for both wallpaper menu actions. With write permission already granted it sets
     * the current page as wallpaper at once; otherwise it asks for permission, and the wallpaper
     * step runs later from onRequestPermissionsResult, and only if the user grants it.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons: only the positive button requests the
                // permission, while Cancel falls to the default branch and ends the flow without
                // setting a wallpaper.
                DialogInterface.OnClickListener onClickOkListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery77904.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickOkListener)
                        .setNegativeButton(android.R.string.cancel, onClickOkListener)
                        .create()
                        .show();
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

            } else {

                // Request code 2 must stay equal to permissionRequestCode and to the case handled
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }
    /**
     * Prefers handing a MediaStore content Uri to an ACTION_ATTACH_DATA chooser, so the user picks
     * which app applies the image; when that route is not taken, or no app answers it, the asset
     * is written straight to WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {

            // The chooser route is used from Gingerbread on, or on older releases when the
            // fallback helper reports attach-data support; every other case takes the direct
            // WallpaperManager branch below.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || IntentFallbackHelper.supportsAttachData()) {
                if (canSetWallpaper) {
                    String filePath = getPhotoPath(position);
                    Uri destination = null;
                    if (filePath != "") {
                        // canSetWallpaper is true at this point, so the copy is saved under the
                        // wallpaper name.
                        Uri photoUri = copyPhotoToGallery(position, canSetWallpaper);
                        if (photoUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        File file = new File(photoUri.getPath());

                        String absolutePath = file.getAbsolutePath();

                        // Looks up the MediaStore row whose DATA column equals the copy's absolute
                        // path; a match yields the content Uri EXTERNAL_CONTENT_URI/<id>.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{absolutePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            destination = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else if (file.exists()) {
                            // When the scanner has not indexed the file yet, a row holding only
                            // its path is inserted and the Uri returned by insert is used instead.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            destination = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // With no row found and no file present, destination stays null and the
                        // method ends without showing anything.
                        if (destination != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(destination, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try
                            {
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                                // App not found which can handle the intent
                                // Retry setting as wallpaper
                                if (IntentFallbackHelper.hasFallback()) {
                                    IntentFallbackHelper.showFallback(this);
                                } else {
                                    try {
                                        if (filePath != "") {
                                            try {
                                                // The flag is raised before setStream so the
                                                // receiver's success toast fires for this change; an
                                                // IOException resets it and shows the failure toast
                                                // instead.
                                                wallpaperPending = true;
                                                InputStream is = getResources().getAssets().open(filePath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(is);
                                                } finally {
                                                    // Closing in finally releases the asset stream
                                                    // whether or not setStream succeeds.
                                                    is.close();
                                                }
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }

                        }
                    }
                }
            } else {
                String filePath = getPhotoPath(position);
                if (filePath != "") {
                    try {
                        // Same direct route as the no-handler fallback above, used on releases
                        // where the chooser route is not available.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(filePath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the current page and the one to its right can both be on screen, so both
        // get the current caption state; refreshFragment ignores position + 1 when it falls past
        // the last page.
        refreshFragment (position, captionsVisible, false);
        refreshFragment (position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.savedPageState = null;
        refreshFragment (position, captionsVisible, false);
    }
    /**
     * Skips positions outside 0 to getCount() - 1. Going through instantiateItem keeps
     * fragmentRefs current; animate is true only when the caption toggle updates the visible page.
     */
    private void refreshFragment(int position, boolean captionVisible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionVisible, animate);
            }
        }
    }
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (canShare) {
            if (canShare) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String picFile = getPhotoPath(position);
                if (picFile != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.alvedex.howtosolverubik.provider.FileAssetProvider/" + picFile));
                } else {
                    shareIntent = null;
                }
            }
        }
        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    /**
     * Maps a page to its asset path, e.g. entry cube.jpg gives
     * Gallery77904/gallery_554694_421413_77904/cube.jpg. An out-of-range position or an empty
     * entry returns "", which callers check before using the path.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery77904_photo_files);
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            return "Gallery77904/gallery_554694_421413_77904/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Non-static inner class so it can read and reset the activity's wallpaperPending flag; the
     * toast appears once for each change this activity started.
     */
    private final class WallpaperReceiver extends  BroadcastReceiver{

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id given when the context menu was built: 1 runs the
     * permission-checked wallpaper flow, 3 starts the share chooser, 2 is consumed with no action,
     * and any other group goes to the base class. It acts on the page currently shown rather than
     * on a stored position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Restores the caption flag before the adapter is created so the first pages are built with
     * it, registers the wallpaper receiver that onDestroy removes, and sets a 20 dp page gap
     * converted to pixels, e.g. 40 px at a display density of 2.0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery77904_activity_title);

        if(savedInstanceState != null) {
            // Defaults to shown when the bundle holds no saved value.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAvailable;
        }
        tracker = AnalyticsTracker.getInstance(this);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);

        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (hasIndexExtra) {
            Bundle bundle = getIntent().getExtras();
            int pos = ( bundle == null) ? -1 : bundle.getInt("index_position", -1);
            if (pos != -1) {
                viewPager.setCurrentItem(pos, false);
            }
        }
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacements.CONTENT);
    }

    /**
     * Adds only the actions currently allowed, so the groups onContextItemSelected receives from
     * this menu match the enabled features.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(canSetWallpaper) {
            // The group id is what onContextItemSelected switches on. Item id and order are
            // Menu.NONE for both items.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Starts from the inflated menu and removes the captions and wallpaper items when those
     * features are off. The share item is added in code with the R.id.share id that
     * onOptionsItemSelected matches, pinned to the toolbar with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        MenuItem shareItem = null;
        if (canShare) {
            shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        }

        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistering here balances registerReceiver in onCreate; without it the receiver would
     * outlive the activity and leak it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The captions item flips the shared flag, animates the change on the visible page and applies
     * it without animation to every other page that still has a live fragment; pages without one
     * pick up the flag when getItem builds them. The wallpaper item uses the same
     * permission-checked flow as the context menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                refreshFragment (currentPosition, captionsVisible, true);
                for (int pageLoop = 0; pageLoop < pagerAdapter.getCount(); pageLoop++) {
                    WeakReference<Fragment> fRef = pagerAdapter.fragmentRefs.get(pageLoop);
                    PhotoViewerFragment fragment = (PhotoViewerFragment)(fRef != null ? fRef.get() : null);
                    if (pageLoop != currentPosition && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pause, resume, start and stop overrides only call the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code 2 comes from ensureStoragePermission. On grant it sets as wallpaper the page
     * that is current when the result arrives; on denial or an empty result nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default :{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Reads the same key that onSaveInstanceState writes, defaulting to shown, and gives the same
     * value onCreate already read from that bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the caption toggle under "CaptionState" so onCreate and onRestoreInstanceState can
     * bring it back after the activity is recreated, such as on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * onCreate looks up R.id.pager and R.id.contentAdLayout, so the photo_main layout must provide
     * both views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
}
