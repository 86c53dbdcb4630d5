package com.galviren.comicchat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, for the tests: rows are image files on disk, by id. The camera and
 * the gallery of a test write or pick those files.
 */
public class TestMediaStore extends ContentProvider {
    static final Map<Long, File> files = new HashMap<Long, File>();
    private static long nextId = 1;

    /** A photo in the gallery; answers its address. */
    static Uri add(File photo) {
        long id = nextId++;
        files.put(id, photo);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return add(new File(getContext().getCacheDir(), "camera" + nextId + ".jpg"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        File f = files.get(ContentUris.parseId(uri));
        if (f != null) cursor.addRow(new Object[]{f.getAbsolutePath()});
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return files.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
