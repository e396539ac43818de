/*
 * Content provider over the translate_device table, with the same shape as the history provider
 * but no GROUP BY handling. Every call works on the whole table whatever the URI path, passing
 * selection and arguments to SQLite. Queries watch the given URI and inserts notify the new row's
 * URI, while updates and deletes notify nothing. recordTransfer looks devices up here by uuid and
 * writes last_connect_time and last_history_id.
 */
package com.belvoto.transfer.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class TranslateDeviceContentProvider extends TransferDbProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.belvoto.transfer.device");

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		// When the database cannot be opened the cursor stays null and is returned as such.
		SQLiteDatabase db = this.readDatabase();
		if (db != null)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("translate_device");
			cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
		}
		return cursor;
	}
	
	@Override
	public String getType(Uri uri)
	{
		return null;
	}
	
	@Override
	public Uri insert(Uri url, ContentValues initialValues)
	{
		Uri uri = null;
		SQLiteDatabase db = this.writeDatabase();
		if (db != null)
		{
			// -1 from insert means the row was not written, which leaves the returned URI null and
			// skips the notification.
			long rowId = db.insert("translate_device", null, initialValues);
			if (rowId > -1)
			{
				uri = ContentUris.appendId(CONTENT_URI.buildUpon(), rowId).build();
				this.getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return uri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = this.writeDatabase();
		return db == null ? 0 : db.delete("translate_device", selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = this.writeDatabase();
		return db == null ? 0 : db.update("translate_device", values, selection, selectionArgs);
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		// Full current schema for new databases; files from versions 1 and 2 reach the same
		// columns through the helper's onUpgrade.
		db.execSQL("Create table translate_device( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uuid TEXT, client_id TEXT, photo TEXT, version_code INTEGER DEFAULT 0, last_connect_time LONG DEFAULT 0, last_history_id INTEGER DEFAULT 0, new INTEGER DEFAULT 0, sync INTEGER DEFAULT 0 );");
	}
}
