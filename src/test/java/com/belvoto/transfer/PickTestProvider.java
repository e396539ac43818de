package com.belvoto.transfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaStore ("media") and contacts ("com.android.contacts") for the tests: a query returns the
 * rows given for the first key that starts its authority + path, in the columns it asks for
 * (a column the table lacks reads null); inserts are recorded.
 */
public class PickTestProvider extends ContentProvider {

    static final Map<String, Object[]> TABLES = new LinkedHashMap<>();
    static final List<Uri> INSERT_URIS = new ArrayList<>();
    static final List<ContentValues> INSERTS = new ArrayList<>();

    /** Registers the provider for both authorities with empty tables. */
    public static void install() {
        TABLES.clear();
        INSERT_URIS.clear();
        INSERTS.clear();
        Robolectric.buildContentProvider(PickTestProvider.class).create("media");
        Robolectric.buildContentProvider(PickTestProvider.class).create("com.android.contacts");
    }

    public static void table(String key, String[] columns, Object[]... rows) {
        TABLES.put(key, new Object[]{columns, rows});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getAuthority() + uri.getPath();
        for (Map.Entry<String, Object[]> e : TABLES.entrySet()) {
            if (path.startsWith(e.getKey())) {
                List<String> columns = Arrays.asList((String[]) e.getValue()[0]);
                String[] names = projection != null ? projection : columns.toArray(new String[0]);
                MatrixCursor cursor = new MatrixCursor(names);
                for (Object[] row : (Object[][]) e.getValue()[1]) {
                    Object[] values = new Object[names.length];
                    for (int c = 0; c < names.length; c++) {
                        int at = columns.indexOf(names[c]);
                        values[c] = at < 0 ? null : row[at];
                    }
                    cursor.addRow(values);
                }
                return cursor;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        INSERT_URIS.add(uri);
        INSERTS.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, INSERTS.size());
    }

    @Override
    public String getType(Uri uri) {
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
