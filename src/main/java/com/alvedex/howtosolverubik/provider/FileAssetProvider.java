/*
 * Serves app assets read-only through openAssetFile by turning a content URI's path into an asset
 * name; every other provider operation returns null or 0 and changes nothing.
 */
package com.alvedex.howtosolverubik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the app that receives a shared photo read it: the URI's path, after the authority, names
 * the asset, e.g. content://com.alvedex.howtosolverubik.provider.FileAssetProvider/Gallery77901/
 * gallery_554694_421413_77901/photo1.jpg.
 */
public class FileAssetProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// substring(1) drops the path's leading slash, so "/Gallery77901/x.jpg" becomes
			// "Gallery77901/x.jpg"; mode is ignored, and openFd works only on assets stored
			// uncompressed.
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (IOException e) {
			// The IOException is rethrown as FileNotFoundException, the only checked type this
			// method may throw, and the URI is kept in the message.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, so this provider reports no MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
