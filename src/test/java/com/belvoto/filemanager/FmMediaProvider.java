package com.belvoto.filemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Test stand-in for the platform's MediaStore provider ("media"): answers the queries of
 * MediaScanner and TimelineLoader with rows for the files a test adds, one table per kind.
 */
public class FmMediaProvider extends ContentProvider {
    static final ArrayList<String> kinds = new ArrayList<>();
    static final ArrayList<File> files = new ArrayList<>();

    static File add(String kind, File file) {
        kinds.add(kind);
        files.add(file);
        return file;
    }

    static void clear() {
        kinds.clear();
        files.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        if (projection == null || path.contains("thumbnails") || path.contains("albums")) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            if (!path.contains("/" + kinds.get(i) + "/")) {
                continue;
            }
            File file = files.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = value(projection[c], i, file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, int index, File file) {
        switch (column) {
            case "_id":
                return index + 1;
            case "_data":
                return file.getAbsolutePath();
            case "_display_name":
            case "title":
                return file.getName();
            case "bucket_display_name":
                return file.getParentFile().getName();
            case "date_added":
            case "date_modified":
            case "datetaken":
                return file.lastModified() / 1000;
            case "_size":
                return file.length();
            case "duration":
                return 1000;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
