/*
 * Base class for the two content providers; each builds its own SQLiteOpenHelper on the one
 * database file in onCreate. Subclasses get a handle through readDatabase or writeDatabase, which
 * return null when the helper is not yet built or the open throws. On a first open the helper
 * creates both tables through each provider's static createTable, and on upgrade it brings older
 * files to version 3.
 */
package com.belvoto.transfer.db;

import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class TransferDbProvider extends ContentProvider
{
	private DatabaseHelper helper;

	// Both providers keep their own helper on the one database file, so a first open must not run
	// in both at once (each would create the tables).
	private static final Object OPEN_LOCK = new Object();

	/**
	 * Opening under OPEN_LOCK serialises the first create or upgrade across both providers, and
	 * every caller must allow for a null return.
	 */
	protected final SQLiteDatabase readDatabase()
	{
		if (this.helper != null)
		{
			try
			{
				synchronized (OPEN_LOCK)
				{
					return this.helper.getReadableDatabase();
				}
			}
			catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * Same locking and null contract as readDatabase, but asks the helper for a writable handle.
	 */
	protected final SQLiteDatabase writeDatabase()
	{
		if (this.helper != null)
		{
			try
			{
				synchronized (OPEN_LOCK)
				{
					return this.helper.getWritableDatabase();
				}
			}
			catch (Exception e) {}
		}
		return null;
	}
	
	@Override
	public boolean onCreate()
	{
		this.helper = new DatabaseHelper(this.getContext());
		return true;
	}
	
	static final class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			// Schema version 3, so a file stored at version 1 or 2 goes through onUpgrade below
			// before it is handed out.
			super(context, "fs_transfer", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			TransferHistoryContentProvider.createTable(db);
			TranslateDeviceContentProvider.createTable(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			try
			{
				// Case 1 has no break, so a version-1 file gets the device table and then also
				// runs every statement of case 2.
				switch (oldVersion)
				{
				case 1:
					TranslateDeviceContentProvider.createTable(db);
				case 2:
					db.execSQL("ALTER TABLE transfer_history ADD COLUMN device_id INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE transfer_history ADD COLUMN msg_type INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE translate_device ADD COLUMN client_id TEXT");
					db.execSQL("ALTER TABLE translate_device ADD COLUMN last_history_id INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE translate_device ADD COLUMN new INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE translate_device ADD COLUMN sync INTEGER DEFAULT 0");
					break;
				}
			}
			catch (Exception e) {}
		}
	}
}
