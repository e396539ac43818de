/*
 * Builds recent-file timelines. loadVideoGroups, loadImageGroups and loadAudioGroups query
 * MediaStore for files modified in the last 14 days, newest first. They skip paths that no longer
 * exist and store each row's DATE_MODIFIED seconds in fileSize. buildFolderGroups splits that list
 * into runs sharing a formatTimeAgo label, then splits each run into one TimelineEntry per parent
 * folder. buildTimelineGroups instead makes one entry per label run under a caller-given title,
 * and collectRecentFiles walks a folder for non-media files using the same window and fileSize
 * convention.
 */
package com.belvoto.filemanager.timeline;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.belvoto.R;
import com.belvoto.filemanager.timeline.model.TimelineEntry;
import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.ErrorLogger;
import com.belvoto.transfer.utils.FileUtils;
import common.util.MediaTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimelineLoader {
	
	// groups items by time label first, then by parent folder within each label
	private static ArrayList<TimelineEntry> buildFolderGroups(
			ArrayList<BaseItem> items, int type, Context context) {
		// LinkedHashMap keeps labels in input order. Because the input is sorted by time, equal
		// labels sit in one consecutive run. A run is stored when the label changes and once more
		// after the last item, so empty input stores nothing.
		LinkedHashMap<String, ArrayList<BaseItem>> timeGroups = new LinkedHashMap<String, ArrayList<BaseItem>>();

		ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
		ArrayList<TimelineEntry> groups = new ArrayList<TimelineEntry>();

		String lastTimeStr = "";
		
		for (int i = 0, size = items.size(); i < size; i++) {
			BaseItem item = items.get(i);
			// fileSize holds a modification time in seconds here, not a size.
			String formatTimeStr = formatTimeAgo(item.fileSize, context);
			if (i == 0)
				lastTimeStr = formatTimeStr;

			if (lastTimeStr.equals(formatTimeStr)) {
				itemList.add(item);
			} else {
				timeGroups.put(lastTimeStr, itemList);
				itemList = new ArrayList<BaseItem>();
				itemList.add(item);
				lastTimeStr = formatTimeStr;
			}
			// Stores the final run, which the label-change branch never reaches.
			if (i == size - 1) {
				timeGroups.put(lastTimeStr, itemList);
			}
		}

		for (Map.Entry<String, ArrayList<BaseItem>> entry : timeGroups.entrySet()) {
			ArrayList<BaseItem> entryList = entry.getValue();
			ArrayList<String> categoryList = new ArrayList<String>();
			HashMap<String, ArrayList<BaseItem>> categoryMap = new HashMap<String, ArrayList<BaseItem>>();
			int entrySize = entryList.size();
			for (int i = 0; i < entrySize; i++) {
				BaseItem item = entryList.get(i);
				// For example, "/sdcard/DCIM/a.jpg" splits into "", "sdcard", "DCIM" and "a.jpg",
				// so category is "DCIM" and folderPath is "/sdcard/DCIM/". Paths with two or fewer
				// segments get an empty category.
				String[] folders = item.path.split("/");
				String category = "";
				if (folders.length > 2){
					category = folders[folders.length - 2];
				}
				String folderPath = getParentPath(item.path);
				// categoryList keeps folders in first-appearance order within the label, and
				// categoryMap finds the list that later items from the same folder are appended
				// to.
				if (!categoryList.contains(folderPath)) {
					categoryList.add(folderPath);
					ArrayList<BaseItem> tempList = new ArrayList<BaseItem>();
					tempList.add(item);
					TimelineEntry timelineEntry = new TimelineEntry();
					timelineEntry.setLabel(entry.getKey());
					// The caller's type code is stored in count.
					timelineEntry.count = type;
					timelineEntry.title = category;
					timelineEntry.subtitle = folderPath;
					timelineEntry.items = tempList;
					groups.add(timelineEntry);
					categoryMap.put(folderPath, tempList);
				} else {
					ArrayList<BaseItem> tempList = categoryMap.get(folderPath);
					tempList.add(item);
				}
			}
			// Each entry holds its own tempList, so clearing the run list does not empty any
			// entry.
			entryList.clear();
		}
		return groups;
	}

	public static ArrayList<TimelineEntry> buildTimelineGroups(
			ArrayList<BaseItem> items, String title, Context context) {
		ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
		ArrayList<TimelineEntry> groups = new ArrayList<TimelineEntry>();

		String lastTimeStr = "";
		// Same run splitting as buildFolderGroups, but each run becomes a single entry and no
		// folder split happens; empty input returns an empty list.
		for (int i = 0, size = items.size(); i < size; i++) {
			BaseItem item = items.get(i);
			String formatTimeStr = formatTimeAgo(item.fileSize, context);
			if (i == 0)
				lastTimeStr = formatTimeStr;
			if (lastTimeStr.equals(formatTimeStr)) {
				itemList.add(item);
			} else {
				TimelineEntry timelineEntry = new TimelineEntry();
				timelineEntry.setLabel(lastTimeStr);
				// count is fixed at 18 whatever the title.
				timelineEntry.count = 18;
				timelineEntry.title = title;
				// The subtitle is the parent folder of the last item in the closing run.
				timelineEntry.subtitle = getParentPath(itemList.get(itemList.size() - 1).path);
				timelineEntry.items = itemList;
				groups.add(timelineEntry);
				itemList = new ArrayList<BaseItem>();
				itemList.add(item);
				lastTimeStr = formatTimeStr;
			}
			// Emits the final run, which the label-change branch never reaches.
			if (i == size - 1) {
				TimelineEntry timelineEntry = new TimelineEntry();
				timelineEntry.setLabel(lastTimeStr);
				timelineEntry.count = 18;
				timelineEntry.title = title;
				timelineEntry.subtitle = getParentPath(item.path);
				timelineEntry.items = itemList;
				groups.add(timelineEntry);
			}
		}
		return groups;
	}
	
	// path up to and including the last "/"
	private static String getParentPath(String absolutePath){
		String parentPath = "";
		// For example, "/a/b.mp4" gives "/a/", while a path with no "/" splits into one piece and
		// gives "".
		String[] folders = absolutePath.split("/");
		if (folders.length > 1){
			int folderLength = folders[folders.length - 1].length();
			parentPath = absolutePath.substring(0, absolutePath.length() - folderLength);
		}
		return parentPath;
	}

	// time is in seconds; the age is rounded into coarse buckets
	private static String formatTimeAgo(long time, Context context) {
		long nowTime = System.currentTimeMillis() / 1000;
		// interval is in seconds and the divisions floor. For example, 200000 gives "2 days",
		// 90000 gives one day, 5000 gives one hour, 1500 gives "20" minutes and 300 gives "5"
		// minutes. Both 90 and a negative interval (a future time) give one minute.
		long interval = nowTime - time;
		String timeAgo = "";
		if (interval / 86400 > 1) {
			timeAgo = interval / 86400 + " " + context.getString(R.string.filemanager_timeline_days);
		} else if (interval / 86400 == 1) {
			timeAgo = context.getString(R.string.filemanager_timeline_one_day);
		} else if (interval / 3600 > 1) {
			timeAgo = interval / 3600 + " " + context.getString(R.string.filemanager_timeline_hours);
		} else if (interval / 3600 == 1) {
			timeAgo = context.getString(R.string.filemanager_timeline_one_hour);
		} else if (interval >= 1800) {
			timeAgo = "30 " + context.getString(R.string.filemanager_timeline_minutes);
		} else if (interval >= 1200) {
			timeAgo = "20 " + context.getString(R.string.filemanager_timeline_minutes);
		} else if (interval >= 600) {
			timeAgo = "10 " + context.getString(R.string.filemanager_timeline_minutes);
		} else if (interval >= 120) {
			timeAgo = interval / 60 + " " + context.getString(R.string.filemanager_timeline_minutes);
		} else {
			timeAgo = context.getString(R.string.filemanager_timeline_one_minute);
		}
		return timeAgo;
	}

	public static ArrayList<TimelineEntry> loadVideoGroups(Context context) {
		ArrayList<TimelineEntry> groups = new ArrayList<TimelineEntry>();
		ArrayList<BaseItem> videoList = new ArrayList<BaseItem>();
		// last 14 days
		long startTime = System.currentTimeMillis() / 1000 - 3600 * 24 * 14;
		// endTime is read separately, and the query window is half-open: start inclusive, end
		// exclusive.
		long endTime = System.currentTimeMillis() / 1000;
		Cursor mc = null;
		try {
			// The projection order fixes the cursor indexes: 0 path, 1 id, 2 DATE_MODIFIED, 3
			// title.
			mc = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns.DATA,
							MediaStore.MediaColumns._ID,
							MediaStore.Video.Media.DATE_MODIFIED,
							MediaStore.Video.Media.TITLE }, 
							MediaStore.Video.Media.DATE_MODIFIED + " >= " + startTime
							+ " AND " + MediaStore.Video.Media.DATE_MODIFIED
							+ " < " + endTime, 
							null,
					MediaStore.Video.Media.DATE_MODIFIED + " DESC");
			if (mc != null && mc.moveToFirst()) {
				do {
					String path = mc.getString(0);
					// Rows whose file is no longer on disk are skipped.
					if (FileUtils.fileExists(path)) {
						Video item = new Video();
						item.recordId = mc.getLong(1);
						item.path = path;
						// Modification seconds go into fileSize, which formatTimeAgo and the
						// comparators read.
						item.fileSize = mc.getLong(2);
						item.name = mc.getString(3);
						// coverPath is the thumbnail cache key, built from the id and path.
						item.coverPath = CacheKeys.buildVideoThumbKey(item.recordId, path);
						videoList.add(item);
					}
				} while (mc.moveToNext());
			}
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
		}
		// Closed after the catch, so this runs both on success and after a caught failure.
		if (mc != null){
			mc.close();
		}
		if (!videoList.isEmpty()){
			// Passes 11 as the type code; with no rows, the empty group list is returned without
			// grouping.
			groups = buildFolderGroups(videoList, 11, context);
		}
		return groups;
	}

	public static ArrayList<TimelineEntry> loadImageGroups(Context context) {
		ArrayList<TimelineEntry> groups = new ArrayList<TimelineEntry>();
		ArrayList<BaseItem> photoList = new ArrayList<BaseItem>();
		// last 14 days
		long startTime = System.currentTimeMillis() / 1000 - 3600 * 24 * 14;
		long endTime = System.currentTimeMillis() / 1000;
		Cursor mc = null;
		try {
			// Cursor indexes here are 0 path, 1 DATE_MODIFIED and 2 title; no id is read.
			mc = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns.DATA,
							MediaStore.Video.Media.DATE_MODIFIED,
							MediaStore.Video.Media.TITLE }, 
							MediaStore.Images.Media.DATE_MODIFIED + " >= " + startTime
							+ " AND " + MediaStore.Images.Media.DATE_MODIFIED
							+ " < " + endTime, 
							null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (mc != null && mc.moveToFirst()) {
				do {
					String path = mc.getString(0);
					if (FileUtils.fileExists(path)) {
						Picture item = new Picture();
						item.path = path;
						item.fileSize = mc.getLong(1);
						item.title = mc.getString(2);
						photoList.add(item);
					}
				} while (mc.moveToNext());
			}
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
		}
		if (mc != null){
			mc.close();
		}
		if (!photoList.isEmpty()){
			groups = buildFolderGroups(photoList, 12, context);
		}
		return groups;
	}

	public static ArrayList<TimelineEntry> loadAudioGroups(Context context) {
		ArrayList<TimelineEntry> groups = new ArrayList<TimelineEntry>();
		ArrayList<BaseItem> audioList = new ArrayList<BaseItem>();
		// last 14 days
		long startTime = System.currentTimeMillis() / 1000 - 3600 * 24 * 14;
		long endTime = System.currentTimeMillis() / 1000;
		Cursor mc = null;
		try {
			// Same column layout as the image query.
			mc = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {
							MediaStore.MediaColumns.DATA,
							MediaStore.Audio.Media.DATE_MODIFIED,
							MediaStore.Audio.Media.TITLE },
					 MediaStore.Audio.Media.DATE_MODIFIED + " >= " + startTime
					+ " AND " + MediaStore.Audio.Media.DATE_MODIFIED + " < "
					+ endTime, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
			if (mc != null && mc.moveToFirst()) {
				do {
					String path = mc.getString(0);
					if (FileUtils.fileExists(path)) {
						Song item = new Song();
						item.path = path;
						item.fileSize = mc.getLong(1);
						item.title = mc.getString(2);
						audioList.add(item);
					}
				} while (mc.moveToNext());
			}
		} catch (Exception e) {
			ErrorLogger.logThrowable(e);
		}
		if (mc != null){
			mc.close();
		}
		if (!audioList.isEmpty()){
			// Passes 13 as the type code.
			groups = buildFolderGroups(audioList, 13, context);
		}
		return groups;
	}
	
	// walks the folder recursively, collecting non-media files modified within 14 days before currentTime (seconds)
	public static ArrayList<BaseItem> collectRecentFiles(File folder, long currentTime){
		ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
		if (folder != null && folder.exists()){
			// 14 days is 1,209,600 seconds, and the window runs from currentTime minus that up to
			// but not including currentTime.
			long startTime = currentTime - 3600 * 24 * 14;
			long endTime = currentTime;
			// listFiles returns null if the folder cannot be listed, and then nothing is added.
			File[] files = folder.listFiles();
			if (files != null){
				for (int i = 0, size = files.length; i < size; i++){
					// lastModified is in milliseconds and is converted to seconds to match the
					// window.
					long lastModifiedTime = files[i].lastModified() / 1000;
					File file = files[i];
					// Directories are filtered by their own modification time too, so a folder not
					// changed within the window is never descended into.
					if (lastModifiedTime >= startTime && lastModifiedTime < endTime) {
						if (file.isDirectory()){
							itemList.addAll(collectRecentFiles(file, currentTime));
						} else {
							String path = file.getPath();
							boolean isMedia = MediaTypes.isImage(path) || MediaTypes.isVideo(path) 
									|| MediaTypes.isAudio(path);
							// Files that MediaTypes classes as image, video or audio are left out.
							if (!isMedia){
								FileItem item = new FileItem();
								item.path = file.getPath();
								// Modification seconds go into fileSize, as in the MediaStore
								// loaders. The list is not sorted here, while buildFolderGroups
								// expects time order.
								item.fileSize = lastModifiedTime;
								item.name = files[i].getName();
								itemList.add(item);
							}
						}
					}
				}
			}
		}
		return itemList;
	}
}
