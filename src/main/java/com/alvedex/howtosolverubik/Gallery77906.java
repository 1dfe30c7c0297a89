/*
 * Shows the bundled asset photos as swipeable pages, one fragment per page, with captions that can
 * be toggled, and lets the user share a photo or set it as wallpaper. The pager adapter builds
 * each page from three parallel string-array resources and keeps weak references to live
 * fragments, so the caption toggle can reach pages already in memory. A wallpaper request runs
 * ensureStoragePermission and then setAsWallpaper. That either streams the asset straight to
 * WallpaperManager, or copies it into the public Pictures folder and hands a media-store URI to an
 * ACTION_ATTACH_DATA chooser. The wallpaperPending flag links direct writes to the receiver that
 * shows a success toast when the system reports a wallpaper change.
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
import android.content.res.AssetManager;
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
import android.widget.LinearLayout;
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
 * The main photo viewer activity.
 */

public class Gallery77906 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares it; in this class it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set to 2 by ensureStoragePermission; the rationale dialog's retry uses this field and the
     * direct request uses the literal 2, so both results land in case 2 of
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    //Initialize with an impossible value so we attempt to retrieve a special indexExtra.
    int defaultIndex = -1;
    /**
     * Because this stays false, onCreate never reads the "index_position" extra and the pager
     * keeps whatever page it starts on.
     */
    private boolean readIndexExtra = false;

    /**
     * Both are assigned in onCreate; the menu handlers, page callbacks and permission result all
     * dereference them, so they assume onCreate has run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;

    /**
     * Evaluated once when the activity is constructed; when false, onCreateOptionsMenu removes the
     * wallpaper item, onCreateContextMenu omits it and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !WallpaperRestrictions.isRestricted();
    private boolean shareEnabled = true;

    private boolean captionsEnabled = true;

    /**
     * A single instance is registered in onCreate and unregistered in onDestroy; both calls must
     * use this same object.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    private AdHolder adHolder = null;
    /**
     * True only between a direct WallpaperManager write and either its IOException or the next
     * ACTION_WALLPAPER_CHANGED broadcast, which consumes it.
     */
    private boolean wallpaperPending = false;

    /**
     * The live caption state: onCreate and onRestoreInstanceState overwrite it from the
     * "CaptionState" key, the options menu toggles it, and getItem passes it to each new page.
     */
    private boolean captionsShown = captionsEnabled;
    private AnalyticsTracker tracker = null;

    /**
     * Copies the asset at index into a folder under the public Pictures directory and returns a
     * file Uri for the copy; it returns null when the index has no photo or the copy throws
     * IOException. The media-scanner broadcast asks the system to index the copy, which lets
     * setAsWallpaper later find it in the media store by path.
     */
    private Uri copyPhotoToGallery(int index, boolean isWallpaper) {
        String fileName = "", parentFolder = "";

        //Get the path of the photo to be set as wallpaper.
        fileName = getPhotoPath(index);
        if (fileName != "") {
            // The asset path is parsed as a Uri only to take its last path segment, the file name.
            Uri assetUri = Uri.parse(fileName);

            File exportedImage = null, exportFolder = null;
            Uri exportedImageUri = null;
            String uriPathComponent = null, rawAssetExtension = null, assetNameExtension = null;

            if (assetUri != null) {
                uriPathComponent = assetUri.getLastPathSegment();
                // Takes the extension from the last dot onward, so a segment such as "cube.png"
                // gives ".png".
                rawAssetExtension = uriPathComponent.substring(uriPathComponent.lastIndexOf("."));
                // A wallpaper export is always named "wallpaper" plus the original
                // extension, e.g. "wallpaper.png", so repeated exports collect under one base
                // name.
                if (isWallpaper) {
                    if (uriPathComponent == null || "".equals(uriPathComponent)) {
                        assetNameExtension = ".jpg";
                        uriPathComponent = "wallpaper";
                    } else {
                        // Worked example: "cube.png" with isWallpaper true gives base "wallpaper"
                        // and extension ".png", so the first export is "wallpaper.png".
                        assetNameExtension = uriPathComponent.substring(uriPathComponent.lastIndexOf("."));
                        uriPathComponent = "wallpaper";
                    }
                } else {
                    if (uriPathComponent == null || "".equals(uriPathComponent)) {
                        assetNameExtension = ".jpg";
                        uriPathComponent = "image";
                    } else {
                        assetNameExtension = rawAssetExtension;
                    }
                }

                // API 8 and later ask the platform for the public Pictures directory; older builds
                // assemble the same location from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    exportFolder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "How to Solve Rubik Cube");
                } else {
                    exportFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "How to Solve Rubik Cube");
                }
                parentFolder = exportFolder.getAbsolutePath();

                if (!exportFolder.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the target file fails inside copyStream and this method returns null.
                    exportFolder.mkdirs();
                }

                //Create a unique file in the export folder.
                String exportPath = null;
                if (parentFolder != null) {
                    exportPath = uniqueFilePath(parentFolder, uriPathComponent, assetNameExtension);
                }

                if (exportPath != null) {
                    exportedImageUri = Uri.parse(exportPath);
                    if (exportedImageUri != null) {
                        exportedImage = new File(exportedImageUri.getPath());
                    }
                }

                if (exportedImage != null) {
                    try {
                        // AssetFileDescriptor.openFd works only for assets stored uncompressed in
                        // the APK; a compressed asset throws here, and the caller gets null.
                        copyStream(getResources().getAssets().openFd(fileName), exportedImage);
                        //Notifies the media scanner that the image has been exported.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedImageUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return exportedImageUri;
            }
        }
        return null;
    }

    /**
     * Determines a unique, non-existent, file.
     */
    private static String uniqueFilePath(String parentFolder, String baseName, String extension) {
        String fileName;
        File file;

        fileName = baseName + extension;
        file = new File(parentFolder, fileName);

        // Tries baseName plus extension first, then baseName1, baseName2 and so on; e.g. if
        // "wallpaper.png" and "wallpaper1.png" exist, the result ends in "wallpaper2.png". Nothing
        // is created here, so the name is only free at the moment it is checked.
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(parentFolder, fileName);
        }
        return "file://" + parentFolder + File.separator + fileName;
    }

    /**
     * With the storage permission already granted this goes straight to setAsWallpaper for the
     * current page. Otherwise the request goes to the system, after an explanation dialog when the
     * platform says one should be shown, and the answer arrives in onRequestPermissionsResult.
     * Cancelling the dialog ends the flow without a request.
     */
    private void ensureStoragePermission() {
        //Request storage permission to export the image to the external storage medium.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Offer an explanation to the user
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Retry the request.
                                ActivityCompat.requestPermissions(Gallery77906.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are skipped, which matters for onPageScrolled passing position + 1 on
     * the last page. instantiateItem returns the fragment the FragmentManager already holds for
     * that position or builds one via getItem, and the adapter's override also refreshes its cache
     * entry.
     */
    private void updateFragmentCaptions(int position, boolean display, boolean animate) {
        //Ensure the position is within range.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            /**
             * Use the ViewPager container to retrieve the fragment at the
             * current position.
             */
            PhotoViewerFragment fragment = (PhotoViewerFragment)
                    pagerAdapter.instantiateItem(photoPager, position);
            if (fragment != null) {
                //Show or hide captions based on the user preference.
                fragment.setCaptionVisible(display, animate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Any IOException is printed and rethrown, and
     * copyPhotoToGallery turns it into a null result. The finally block closes whichever streams
     * were opened, even when the loop fails partway.
     */
    private static void copyStream(AssetFileDescriptor inputFd, File target) throws IOException {
        BufferedInputStream bin = null;
        BufferedOutputStream bos = null;
        try {

            byte[] copyBuffer = new byte[8192];
            int bytesRead;

            bin = new BufferedInputStream(inputFd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(target));

            while (true) {
                bytesRead = bin.read(copyBuffer);
                if (bytesRead == -1) {
                    break;
                }
                bos.write(copyBuffer, 0, bytesRead);
            }
            bin.close();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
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

    /**
     * Returns a chooser wrapping an ACTION_SEND intent whose stream extra is a content Uri for the
     * asset, or null when sharing is off or the position has no photo. The context-menu caller
     * checks for null before starting it.
     */
    private Intent createShareIntent(int position) {
        Intent toShare;
        String fileName = "";

        if (shareEnabled) {
            toShare = new Intent(Intent.ACTION_SEND);
            toShare.setType("image/jpeg");

            //Get the path of the photo to be shared.
            fileName = getPhotoPath(position);
            if (fileName != "") {
                // Raw assets have no file path another app can open, so the stream is addressed
                // through a content provider authority in this package, followed by the asset path
                // from getPhotoPath.
                String uriPrefix = "content://com.alvedex.howtosolverubik.provider.FileAssetProvider/";
                String attachmentUri = uriPrefix + fileName;
                toShare.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachmentUri));
            } else {
                toShare = null;
            }
        } else {
            toShare = null;
        }

        //Only return an intent if it exists.
        if (toShare != null) {
            toShare = Intent.createChooser(toShare, getString(R.string.share_using));
        }
        return toShare;
    }

    /**
     * Joins the fixed gallery folder with the file name from the photo_files array, the same
     * prefix getItem uses, so sharing, wallpaper and the page view all point at the same asset.
     * Returns an empty string for an index outside the array, e.g. -1 or the array length.
     */
    private String getPhotoPath(int index) {
        String fileName = "", desiredFile = "", baseLocation = "", galleryFolder = "";
        String endOfFolderSpecifier = "";
        String[] photoFiles;

        photoFiles = getResources().getStringArray(R.array.Gallery77906_photo_files);
        desiredFile = (index >= 0 && index < photoFiles.length) ? photoFiles[index] : "";
        baseLocation = "Gallery77906/";
        endOfFolderSpecifier = "/";
        galleryFolder = "gallery_554694_421413_77906";

        if (!"".equals(desiredFile)) {
            fileName = baseLocation + galleryFolder + endOfFolderSpecifier + desiredFile;
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Two routes. Before Gingerbread, when attach-data is not supported, the asset is streamed
     * straight into WallpaperManager. Otherwise the photo is exported, a media-store content Uri
     * is found or created for the copy, and an ACTION_ATTACH_DATA chooser is started. If no
     * activity can take that chooser, the fallback helper is shown when available, else the direct
     * stream is used.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            //Set the asset image as wallpaper.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !IntentFallbackHelper.supportsAttachData()) {
                String fileName = "";

                //Get the path of the photo to be set as wallpaper.
                fileName = getPhotoPath(index);
                if (fileName != "") {
                    InputStream imageIs;
                    AssetManager assetManager;
                    WallpaperManager changer;

                    try {
                        /**
                         * Set wallpaperPending to true in order to display a feedback message
                         * should the wallpaper be set successfully.
                         */
                        wallpaperPending = true;
                        assetManager = getResources().getAssets();
                        imageIs = assetManager.open(fileName);

                        changer = WallpaperManager.getInstance(this);
                        try {
                            // A successful write makes the system send ACTION_WALLPAPER_CHANGED,
                            // which WallpaperChangeReceiver turns into the success toast because
                            // wallpaperPending was set just before.
                            changer.setStream(imageIs);
                        } finally {
                            imageIs.close();
                        }
                    } catch (IOException e) {
                        //Display a feedback message.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast
                                .LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                //Ensure that the wallpaper feature is enabled and available.
                if (wallpaperEnabled) {
                    //Get the path of the photo to be set as wallpaper.
                    String fileName = getPhotoPath(index);

                    if (fileName != "") {

                        // wallpaperEnabled is true on this path, so the export is always named
                        // with the "wallpaper" base.
                        Uri exportedImageUri = copyPhotoToGallery(index, wallpaperEnabled);
                        if (exportedImageUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }

                        //Pass the Uri of the exported photo to the associated chooser.
                        Uri contentUri = null;

                        //Get an app that can set the image as wallpaper.
                        File exportedImageFile = new File(exportedImageUri.getPath());
                        String absolutePath = exportedImageFile.getAbsolutePath();
                        String[] projection = {MediaStore.Images.Media._ID};

                        //Look up the exported file in the media store by its path.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath},
                                null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int imageId = cursor.getInt(idIndex);
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(imageId));
                        } else if (exportedImageFile.exists()) {
                            // When the scanner has not indexed the file yet, a row holding only
                            // its path is inserted so a content Uri is available right away.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // Closed after both branches, because the insert branch runs when a cursor
                        // exists but is empty.
                        if (cursor != null) {
                            cursor.close();
                        }

                        //Use the resultant URI to set the image as wallpaper.
                        if (contentUri != null) {
                            Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);

                            setAs.setDataAndType(contentUri, "image/*");
                            // The MIME type is given both as the intent type and as a "mimeType"
                            // extra for receivers that read the extra.
                            setAs.putExtra("mimeType", "image/*");

                            Intent chooser = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
                            // The chooser is started as a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // Reached only when no activity can handle the chooser; the direct
                                // WallpaperManager write below is the last resort.
                                if (IntentFallbackHelper.hasFallback()) {
                                    IntentFallbackHelper.showFallback(this);
                                } else {
                                    //If the operation does not succeed, try to set the photo as wallpaper.
                                    try {
                                        InputStream imageIs;
                                        AssetManager assetManager;
                                        WallpaperManager changer;

                                        if (fileName != "") {
                                            try {
                                                /**
                                                 * Set wallpaperPending to true in order to display a feedback
                                                 * message
                                                 * should the wallpaper be set successfully.
                                                 */
                                                wallpaperPending = true;
                                                assetManager = getResources().getAssets();
                                                imageIs = assetManager.open(fileName);

                                                changer = WallpaperManager.getInstance(this);
                                                try {
                                                    changer.setStream(imageIs);
                                                } finally {
                                                    imageIs.close();
                                                }
                                            } catch (IOException fallbackException) {
                                                //Display a feedback message.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast
                                                        .LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException ignored) {
                                        //Do nothing, resume normal operation.
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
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
        // Delegates to the shared navigation helper with the "material" key.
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
     * Dispatches on the group ids that onCreateContextMenu assigns: 1 starts the wallpaper flow
     * and 3 shares the current page. Group 2 is consumed without action, and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int currentItem = photoPager.getCurrentItem();

        if (currentItem != -1) {
            //Determine the specific item selected by the user.
            switch (item.getGroupId()) {
                case 1:
                    //Set the current image as wallpaper.
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        //Share the current image.
                        Intent toShare = createShareIntent(currentItem);
                        if (toShare != null) {
                            startActivity(toShare);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery77906_activity_title);

        if (savedInstanceState != null) {
            // Defaults to true when the bundle lacks the key.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsShown = captionsEnabled;
        }
        tracker = AnalyticsTracker.getInstance(this);

        //Register a broadcast receiver for wallpaper change events.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        /**
         * Set the adapter for the view pager.
         */
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = findViewById(R.id.pager);

        //Add padding between adjacent pages.
        photoPager.setPageMargin(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics())
        );

        //Apply adapter to pager.
        photoPager.setAdapter(pagerAdapter);
        //Listen for page changes.
        photoPager.setOnPageChangeListener(this);

        //Automatically start on a certain page if necessary.
        if (readIndexExtra) {
            Bundle extras = getIntent().getExtras();
            // Falls back to defaultIndex (-1) when there are no extras or no "index_position" key,
            // and only a different value moves the pager.
            int newIndex = (extras != null) ? extras.getInt("index_position", defaultIndex) : defaultIndex;

            if (newIndex != defaultIndex) {
                //Avoid unnecessary smooth scrolling by passing false.
                photoPager.setCurrentItem(newIndex, false);
            }
        }

        /**
         * Add an ad layout if necessary.
         */
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad is placed into the contentAdLayout container in the CONTENT placement.
        AdLoader.loadAd(this, adLayout, AdConfig
                .AdPlacements.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Group ids 1 (wallpaper) and 3 (share) are what onContextItemSelected switches on, so
        // they must stay in step with it.
        super.onCreateContextMenu(menu, v, menuInfo);

        //Ensure there is no duplication of context menu elements.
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

        //Add needed items to the options menu.
        if (menu != null) {
            //Remove the item if necessary.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            //Remove the item if necessary.
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            //Add the item if necessary.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (item != null) {
                //Always show as an action.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                //Add icon to menu item if it has been set successfully.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Unregister declared broadcast receivers.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.share:
                //Share the current image.
                startActivity(createShareIntent(photoPager.getCurrentItem()));
                break;

            case R.id.captions:
                captionsShown = !captionsShown;

                //Update current active fragment immediately.
                int currentPosition = photoPager.getCurrentItem();
                updateFragmentCaptions(currentPosition, captionsShown, true);

                //Update all other fragments in memory, but with animation disabled.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // An entry may be missing or already cleared by destroyItem or by garbage
                    // collection, so both the reference and its target are checked.
                    WeakReference<Fragment> weakReference = pagerAdapter.fragmentCache.get(i);

                    PhotoViewerFragment controlledFragment = (PhotoViewerFragment) ((weakReference != null) ?
                            weakReference.get() : null);

                    if (i != currentPosition) {
                        if (controlledFragment != null) {
                            controlledFragment.setCaptionVisible(captionsShown, false);
                        }
                    }
                }
                break;

            case R.id.set_as_wallpaper:
                /**
                 * Set the current image as the system wallpaper.
                 */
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

    //Page scroll state changed.
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //Page scrolled: update the visible pages.
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a swipe is in progress the page at position and the one after it are both on
        // screen, so both get the current caption state.
        updateFragmentCaptions(position, captionsShown, false);
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    //Page selected.
    @Override
    public void onPageSelected(int position) {
        photoPager.savedPageState = null;
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key that onSaveInstanceState writes, defaulting to
            // true.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Persists the caption toggle so onCreate or onRestoreInstanceState can restore it
            // after recreation.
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
        // The layout must contain the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * FragmentStatePagerAdapter destroys and recreates page fragments as they leave and re-enter
     * range. fragmentCache maps each position to a weak reference to its live fragment, so the
     * activity can reach those pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip the
            // destroyed page.
            WeakReference<Fragment> weakReference = fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the photo_files length; getItem indexes the titles and captions
            // arrays with the same index, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery77906_photo_files).length;
        }

        @Override
        public Fragment getItem(int index) {
            Fragment target = null;
            //Select the correct image.
            Resources resources = getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery77906_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery77906_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery77906_photo_captions);

                if (
                        photoFiles != null
                                && photoTitles != null
                                && photoCaptions != null
                ) {
                    // The path prefix matches the one built in getPhotoPath, and captionsShown
                    // fixes the new page's initial caption state.
                    target = PhotoViewerFragment.newInstance("Gallery77906/gallery_554694_421413_77906/" +
                            photoFiles[index], photoTitles[index], photoCaptions[index], captionsShown, tracker);
                }
            }
            return target;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for the position or creates one through
            // getItem; any older reference for that position is cleared and replaced by one to the
            // returned fragment.
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = fragmentCache.get(position);

                if (weakReference != null) {
                    weakReference.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * Shows the toast only while wallpaperPending is set, so wallpaper changes from other sources,
     * and changes made through the attach-data chooser (which never sets the flag), produce no
     * message.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }
}
