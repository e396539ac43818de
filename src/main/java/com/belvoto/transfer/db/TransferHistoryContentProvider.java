/*
 * Content provider over the transfer_history table, reached through CONTENT_URI. Every operation
 * ignores the URI path and acts on the whole table, passing selection and arguments straight to
 * SQLite. Queries register the given URI for change notifications and inserts notify the new row's
 * URI, while delete and update send no notification. createTable holds the schema the shared
 * helper runs on a new database.
 */
package com.belvoto.transfer.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TransferHistoryContentProvider extends TransferDbProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.belvoto.transfer.history");

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		// readDatabase returns null when the database cannot be opened, and then a null cursor
		// goes back to the caller.
		SQLiteDatabase db = this.readDatabase();
		if (db != null)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("transfer_history");
			
			// A sort order starting with "GROUP BY " is used as the group-by clause instead
			String groupBy = null;
			if (!TextUtils.isEmpty(sortOrder) && sortOrder.startsWith("GROUP BY "))
			{
				// Index 9 is the length of the "GROUP BY " prefix, so "GROUP BY device_id" leaves
				// "device_id"; the sort order is then dropped, so a grouped query carries no ORDER
				// BY.
				groupBy = sortOrder.substring(9);
				sortOrder = null;
			}
			
			cursor = builder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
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
			long rowId = db.insert("transfer_history", null, initialValues);
			// db.insert returns -1 on failure, in which case null is returned and no change is
			// notified.
			if (rowId > -1)
			{
				// The row URI is CONTENT_URI with the id appended, e.g. row 7 gets "/7", which
				// recordTransfer parses back with ContentUris.parseId.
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
		return db == null ? 0 : db.delete("transfer_history", selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = this.writeDatabase();
		return db == null ? 0 : db.update("transfer_history", values, selection, selectionArgs);
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		// Holds every current column, so a new database needs no ALTERs; device_id and msg_type
		// are the same columns the helper's upgrade adds to older files.
		db.execSQL("Create table transfer_history( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, data TEXT, date INTEGER DEFAULT 0, type INTEGER DEFAULT 0, thumb_path TEXT, send INTEGER DEFAULT 0, size INTEGER DEFAULT 0, device_id INTEGER DEFAULT 0, msg_type INTEGER DEFAULT 0, other_name TEXT);");
	}
}
