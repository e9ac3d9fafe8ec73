/*
 * Content provider that lets the app's image picker resolve to a real file. pick writes a
 * solid-colour PNG to a temp file and returns an Intent whose data URI, under the gallery
 * authority, carries that file's path. query answers the MediaStore DATA column with the same
 * path. register must run before a pick result is delivered to a screen.
 */
package com.quaranix.android.school.active;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/** Plays the gallery's part: a picked picture is a real file that the media query resolves. */
public class Gallery extends ContentProvider {

	static void register() {
		// Registers under the authority gallery, matching the URIs that pick builds.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
	}

	/** The result a picker returns for a new picture of this colour. */
	static Intent pick(int color) throws Exception {
		// 60 by 40 pixels, unless a test needs a larger image, for example to check scaling.
		return pick(color, 60, 40);
	}

	static Intent pick(int color, int width, int height) throws Exception {
		File file = File.createTempFile("picked", ".png");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality argument has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.parse("content://gallery/image").buildUpon()
				.appendQueryParameter("path", file.getPath()).build());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { uri.getQueryParameter("path") });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
