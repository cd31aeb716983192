package com.normevel.example.crashreporting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Serves the report's attachments, read-only, to the mail app. Each file is registered in a
 * numbered slot, and its Uri is content://authority/slot.
 */
public class ReportFilesProvider extends ContentProvider {
	private static String authority;
	private static final HashMap<Integer, String> paths = new HashMap<Integer, String>();

	public static Uri setFilePath(int slot, String path) {
		paths.put(slot, path);
		return Uri.parse("content://" + authority + "/" + slot);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		authority = info.authority;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private static File fileOf(Uri uri) throws FileNotFoundException {
		String path = null;
		try {
			path = paths.get(Integer.valueOf(uri.getLastPathSegment()));
		} catch (NumberFormatException e) {}
		if (path == null) throw new FileNotFoundException(uri.toString());
		return new File(path);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		try {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileOf(uri).getName()));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		try {
			File file = fileOf(uri);
			cursor.addRow(new Object[] { file.getName(), file.length() });
		} catch (FileNotFoundException e) {}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
