/*
 * Writes finished transfers into history, keeps running statistics, and looks up the devices
 * behind history rows. recordTransfer hands each record to a single-thread executor. The queued
 * task first makes sure the device has a row in the device table. It then inserts the history row,
 * points that device row's last_history_id at it, and for message types 3 and 4 adds to count and
 * size totals in TaskPrefs and PreferenceHelper. getDeviceIds runs on the caller's thread, and
 * both methods reach the two providers only through the ContentResolver and their content URIs.
 */
package com.belvoto.transfer.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.TaskPrefs;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TransferHistoryManager
{
	/**
	 * Created lazily by recordTransfer with one core thread, one maximum thread and an unbounded
	 * queue, so records are written one at a time in submission order.
	 */
	public static ThreadPoolExecutor executor;
	
	public static ArrayList<String> getDeviceIds(Context context, String[] ids)
	{
		// Builds one "_id=?" per id joined by OR, e.g. three ids give "_id=? OR _id=? OR _id=?",
		// matching the ids array bound as arguments; an empty array gives an empty selection and
		// so no WHERE clause.
		StringBuilder clause = new StringBuilder();
		for (@SuppressWarnings("unused") String id : ids)
		{
			if (clause.length() > 0)
				clause.append(" OR ");
			clause.append("_id=?");
		}
		
		ArrayList<String> resultIds = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI, new String[] {"_id", "device_id"}, clause.toString(), ids, null);
		if (cursor != null && cursor.moveToFirst())
		{
			String deviceId;
			do
			{
				deviceId = cursor.getString(1);
				// Each device id is kept once, in the order first seen, and is read from the
				// cursor as a string.
				if (!resultIds.contains(deviceId))
					resultIds.add(deviceId);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return resultIds;
	}
	
	public static void recordTransfer(final Context context, final TransProgressItem item, final Device device)
	{
		// item.saved is set before queuing, so a repeat call for the same item returns here
		// instead of queuing a second record.
		if (context == null || item.saved || device == null)
			return;
		item.saved = true;
		
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				item.saved = true;
				// rowId -1 marks a device with no known table row: a row with the same uuid is
				// reused and its last_connect_time refreshed, otherwise connectTimePending is set
				// and Device.save is called.
				if (device.rowId == -1)
				{
					Device newDevice = device;
					final ContentResolver resolver = context.getContentResolver();
					Uri uri = TranslateDeviceContentProvider.CONTENT_URI;
					Cursor cursor = resolver.query(uri, new String[] {"_id"}, "uuid=?", new String[] {newDevice.uuid}, null);
					if (cursor != null && cursor.moveToFirst())
					{
						newDevice.rowId = cursor.getInt(0);
						ContentValues values = new ContentValues();
						values.put("last_connect_time", System.currentTimeMillis());
						resolver.update(uri, values, "uuid=?", new String[] {newDevice.uuid});
						cursor.close();
					}
					else
					{
						if (cursor != null)
							cursor.close();
						newDevice.connectTimePending = true;
						newDevice.save(context);
					}
				}
				
				final TransferHistory history = new TransferHistory();
				history.title = item.title;
				history.setSize(item.size);
				history.msgType = item.flags;
				history.otherName = device.name;
				history.mediaType = item.type;
				history.thumbFilePath = item.iconPath;
				// Read after the lookup above, so a device matched by uuid contributes the row id
				// just found.
				history.deviceId = device.rowId;
				history.setDate(System.currentTimeMillis());
				
				// Flags other than 1 and 2 take the path of the item's transfer file, or an empty
				// string when there is none; flags 1 and 2 use item.sourcePath, and flags 1 and 3
				// mark the row as sent.
				if (item.flags != 2 && item.flags != 1)
				{
					history.dataPath = item.device != null ? item.device.file.getAbsolutePath() : "";
				}
				else
				{
					history.dataPath = item.sourcePath;
				}
				history.send = item.flags == 1 || item.flags == 3;
				
				ContentResolver resolver = context.getContentResolver();
				ContentValues historyValues = new ContentValues();
				historyValues.put("title", history.title);
				historyValues.put("data", history.dataPath);
				historyValues.put("type", history.mediaType);
				historyValues.put("date", history.date);
				historyValues.put("thumb_path", history.thumbFilePath);
				historyValues.put("size", history.size);
				historyValues.put("send", history.send ? 1 : 0);
				historyValues.put("device_id", history.deviceId);
				historyValues.put("msg_type", history.msgType);
				historyValues.put("other_name", history.otherName);
				Uri uri = resolver.insert(TransferHistoryContentProvider.CONTENT_URI, historyValues);
				long recordId = -1L;
				if (uri != null)
				{
					// The id parsed from the returned row URI becomes the device row's
					// last_history_id; when the insert fails recordId stays -1.
					recordId = (int) ContentUris.parseId(uri);
					ContentValues values = new ContentValues();
					values.put("last_history_id", recordId);
					context.getContentResolver().update(TranslateDeviceContentProvider.CONTENT_URI, values, "_id=" + device.rowId, null);
				}
				
				if (item.flags == 4)
				{
					FileUtils.scanMediaFile(context.getApplicationContext(), history.dataPath);
				}
				
				// Only message types 3 and 4 feed the statistics below; any other type stops once
				// the history row is written.
				if (history.msgType != 4
						&& history.msgType != 3)
					return;
				
				String sharedKey = null;
				String sharedTotalKey = null;
				if (history.send)
				{
					TaskPrefs.addLong(context, "send_file_count", 1);
					PreferenceHelper.addLongValue(context, PreferenceHelper.SEND_TOTAL_COUNT, 1);
				}
				else
				{
					TaskPrefs.addLong(context, "received_file_count", 1);
					PreferenceHelper.addLongValue(context, PreferenceHelper.RECEIVED_TOTAL_COUNT, 1);
				}
				
				// Picks the per-type size key for TaskPrefs and the matching total key, e.g. a
				// received type-14 record of 2048 bytes adds 2048 to both app size keys and queues
				// its row id; types not listed count as other.
				switch (history.mediaType)
				{
				case 11:
					sharedKey = "video_file_size";
					sharedTotalKey = PreferenceHelper.VIDEO_TOTAL_SIZE;
					break;
				case 13:
					sharedKey = "music_file_size";
					sharedTotalKey = PreferenceHelper.MUSIC_TOTAL_SIZE;
					break;
				case 12:
					sharedKey = "picture_file_size";
					sharedTotalKey = PreferenceHelper.PICTURE_TOTAL_SIZE;
					break;
				case 14:
					sharedKey = "app_file_size";
					sharedTotalKey = PreferenceHelper.APP_TOTAL_SIZE;
					if (!history.send)
					{
						// Row ids are kept as one comma-separated string: an empty value becomes
						// "42", then "42,43" after the next received record.
						String ids = PreferenceHelper.getString2(context, PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS);
						if (TextUtils.isEmpty(ids))
							PreferenceHelper.putString2(context, PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS, String.valueOf(recordId));
						else
							PreferenceHelper.putString2(context, PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS, ids + "," + recordId);
					}
					break;
				default:
					sharedKey = "other_file_size";
					sharedTotalKey = PreferenceHelper.OTHER_TOTAL_SIZE;
					break;
				}
				TaskPrefs.addLong(context, sharedKey, history.size);
				PreferenceHelper.addLongValue(context, sharedTotalKey, history.size);
			}
		});
	}
}
