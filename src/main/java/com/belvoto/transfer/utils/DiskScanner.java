/*
 * Walks storage trees to find APKs, search matches, documents or packages, and counts files and
 * sizes. The native library "disk" is loaded when it can be; if that fails, each entry point falls
 * back to a recursive Java walk. The Java walks report hits through the public methods
 * findNewFile, onFindNewFile and onSearchFindFile, which add to instance fields. The entry points
 * then return those fields. Only some entry points reset the state they return, so reusing one
 * instance across calls makes counts and totals build up.
 */
package com.belvoto.transfer.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.utils.filemanager.FileTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class DiskScanner {
	/**
	 * Supplied by the caller of getDocsOrPackagesCount and filled in place by onFindNewFile,
	 * grouped by lowercase file suffix.
	 */
	private HashMap<String, ArrayList<com.belvoto.transfer.model.FileItem>> mFilesTypeMap;
	private long mTotalSize;
	private int mCount;
	/**
	 * When true, findNewFile keeps path strings in mFoundFilePaths instead of File objects in
	 * mFoundFiles.
	 */
	private boolean mJustPath;
	private final HashSet<String> mPaths = new HashSet<String>();
	private ArrayList<File> mFoundFiles = new ArrayList<File>();
	private ArrayList<String> mFoundFilePaths = new ArrayList<String>();
	/**
	 * Number of document or package hits, reset at the start of each getDocsOrPackagesCount call.
	 */
	private int count;
	/**
	 * index0: file count
	 * index1: directory count
	 * index2: total files size
	 */
	private long[] mTypeCounts = new long[]{0, 0, 0};
	/**
	 * Set once by the static loader below; it chooses native or Java for every operation.
	 */
	private static boolean SO_LOAD_SUCCESS;
	
	private ArrayList<FileItem> mSearchResultList = new ArrayList<FileItem>();
	
	static {
		try {
			System.loadLibrary("disk");
			SO_LOAD_SUCCESS = true;
		} catch (Error e) {
			SO_LOAD_SUCCESS = false;
		}
	}

	private static String getFileTypes(String fileName) {
		// Returns the lowercase suffix with its dot, or null if there is none: "Song.MP3" gives
		// ".mp3", "README" gives null, and ".bashrc" gives ".bashrc".
		String name = fileName.toLowerCase(Locale.getDefault());
		int index = name.lastIndexOf('.');
		if (index == -1) {
			return null;
		}
		return name.substring(index);
	}
	
	public ArrayList<FileItem> searchFilesInDir(String target,ArrayList<String> dirs) {
		// The target is lowercased to match the lowercased names in the Java walk. Hits are added
		// to mSearchResultList, which this method never clears.
		target  = target.toLowerCase(Locale.getDefault()); 
        if (SO_LOAD_SUCCESS) {
        	for (String dir : dirs) {
        		searchFilesInDirNative(dir, target);
			}
        } else {
        	long start = SystemClock.uptimeMillis();
			for (String path : dirs) {
				searchFilesInDirJavaImpl(path, target);
			}
        }
		return mSearchResultList;
	}
	
	public void searchFilesInDirJavaImpl(String path,String target) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		int l = files.length;
		if (l <= 0) {
			return;
		}
		for (int i = 0; i < l; i++) {
			File file = files[i];
			// There is no else here, so a directory is walked and also tested by name: a folder
			// whose name contains the target is listed as a result too.
			if (file.isDirectory()) {
				searchFilesInDirJavaImpl(file.getAbsolutePath(), target);
			}
			String name = file.getName();
			String lowerCaseName = name.toLowerCase(Locale.getDefault());
			if (lowerCaseName.contains(target)) {
				onSearchFindFile(file.getAbsolutePath());
			}
		}
	}

	public void onSearchFindFile(String path) {
		mSearchResultList.add(new FileTarget(null, path));
	}

	public HashSet<String> queryApks() {
		// The set is cleared first, so each call returns only the APK paths of this scan, with no
		// duplicates.
		mPaths.clear();

		SparseArray<String> paths = CommonUtils.getExternalStorageVolumes();
		if (SO_LOAD_SUCCESS) {
			for (int i = 0, l = paths.size(); i < l; i++) {
				scanApksInDir(paths.get(paths.keyAt(i)));
			}
		} else {
			long start = SystemClock.uptimeMillis();
			for (int i = 0, l = paths.size(); i < l; i++) {
				this.scanApksInDirJavaImpl(paths.get(paths.keyAt(i)));
			}
		}
		return mPaths;
	}
	
	private void scanApksInDirJavaImpl(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		int l = files.length;
		if (l <= 0) {
			return;
		}
		for (int i = 0; i < l; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				scanApksInDirJavaImpl(file.getAbsolutePath());
			} else if (TextUtils.equals(".apk", getFileTypes(file.getName()))) {
				findNewFile(".apk", file.getAbsolutePath());
			}
		}
	}

	public long[] getContains(Collection<FileItem> files) {
		// The caller's collection is copied before iterating. Plain files add their own size and
		// count; directories are expanded by the walk. Counters are not reset, so a second call
		// adds to the first.
		ArrayList<FileItem> items = new ArrayList<FileItem>(files);
		if (SO_LOAD_SUCCESS) {
			for (FileItem file : items) {
				if (file.isDirectory()) {
					getContains(file.path);
				} else {
					++mTypeCounts[0];
					mTotalSize += file.getSize();
				}
			}
		} else {
			for (FileItem file : items) {
				if (file.isDirectory()) {
					getContainsJavaImpl(file.path);
				} else {
					++mTypeCounts[0];
					mTotalSize += file.getSize();
				}
			}
		}
		// Slot 2 is always overwritten from mTotalSize here, so the returned array holds file
		// count, directory count and total bytes.
		mTypeCounts[2] = mTotalSize;
		return mTypeCounts;
	}
	
	public long[] getContains(String path) {
		if (SO_LOAD_SUCCESS) {
			getDirectoryContains(path);
		} else {
			getContainsJavaImpl(path);
		}
		mTypeCounts[2] = mTotalSize;
		return mTypeCounts;
	}

	private void getContainsJavaImpl(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		int l = files.length;
		if (l <= 0) {
			return;
		}
		for (int i = 0; i < l; i++) {
			File file = files[i];
			// Every entry's length() is added, including the entries for subdirectories
			// themselves, not only regular files.
			mTotalSize += file.length();
			if (file.isDirectory()) {
				++mTypeCounts[1];
				getContainsJavaImpl(file.getAbsolutePath());
			} else {
				++mTypeCounts[0];
			}
		}
	}

	/**
	 * Returns mCount as it stands after this call, including anything counted by earlier calls or
	 * by addFileCount.
	 */
	public int getFilesCountInDirs(ArrayList<FileItem> items) {
		if (SO_LOAD_SUCCESS) { 
			for (FileItem item : items) {
				if (item.isDirectory()) {
					getFileCountInDirNative(item.path);
				} else {
					mTotalSize += item.getSize();
					++mCount;
				}
			}
		} else {
			for (FileItem item : items) {
				if (item.isDirectory()) {
					getFileCountInDirJavaImpl(item.path);
				} else {
					mTotalSize += item.getSize();
					++mCount;
				}
			}
		}
		return mCount;
	}

	public void getFileCountInDirJavaImpl(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			// An unreadable or empty directory counts as one item, so empty folders still add 1. A
			// path that is not a directory at all adds nothing.
			++mCount;
			return;
		}
		int l = files.length;
		if (l <= 0) {
			++mCount;
			return;
		}
		for (int i = 0; i < l; i++) {
			File file = files[i];
			mTotalSize += file.length();
			if (file.isDirectory()) {
				getFileCountInDirJavaImpl(file.getAbsolutePath());
			} else {
				++mCount;
			}
		}
	}
	
	public void addFileCount(long size) {
		mTotalSize += size;
		++mCount;
	}

	public ArrayList<File> queryFiles(String path) {
		// The total and the File list are reset before the scan, but mFoundFilePaths is not.
		mTotalSize = 0;
		mFoundFiles.clear();
        if (SO_LOAD_SUCCESS) {
            scanFilesInDir(path);
        } else {
            scanFilesInDirJavaImpl(path);
        }
		return mFoundFiles;
	}
	
	public void scanFilesInDirJavaImpl(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		int l = files.length;
		if (l <= 0) {
			return;
		}
		for (int i = 0; i < l; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				scanFilesInDirJavaImpl(file.getAbsolutePath());
			} else {
				findNewFile(file.getAbsolutePath(), file.length());
			}
		}
	}

	public void findNewFile(String path, long size) {
		if (mJustPath) {
			mFoundFilePaths.add(path);
		} else {
			mFoundFiles.add(new File(path));
		}

		// Sizes of 0 or below add nothing to the total, but the path is still recorded.
		if (size > 0) {
			mTotalSize += size;
		}
	}
	
	public MediaScanner.MediaStats getDocsCount(HashMap<String, ArrayList<com.belvoto.transfer.model.FileItem>> files) {
		// Type 0 selects document suffixes and type 1 package suffixes in the Java walk.
		return getDocsOrPackagesCount(files, 0);
	}

	public MediaScanner.MediaStats getPackagesCount(HashMap<String, ArrayList<com.belvoto.transfer.model.FileItem>> files) {
		return getDocsOrPackagesCount(files, 1);
	}
	
	private MediaScanner.MediaStats getDocsOrPackagesCount(HashMap<String, ArrayList<com.belvoto.transfer.model.FileItem>> files, int type) {
		mFilesTypeMap = files;
		count = 0;
		SparseArray<String> paths = CommonUtils.getExternalStorageVolumes();
		// SparseArray.get gives null for a missing key, so only volumes under keys 0 and 1 are
		// scanned, and isEmpty skips a volume that is absent.
		final String path = paths.get(0);
		final String path2 = paths.get(1);
		if (SO_LOAD_SUCCESS) {
			if (!TextUtils.isEmpty(path)) {
				scanDocFiles(path, type);
			}
			if (!TextUtils.isEmpty(path2)) {
				scanDocFiles(path2, type);
			}
		} else {
			long start = SystemClock.uptimeMillis();
			if (!TextUtils.isEmpty(path)) {
				scanDocFilesJavaImpl(path, type);
			}
			if (!TextUtils.isEmpty(path2)) {
				scanDocFilesJavaImpl(path2, type);
			}
		}
		// mTotalSize is not reset in this method, so the size reported includes any total left on
		// this instance from earlier calls.
		return new MediaScanner.MediaStats(count, mTotalSize);
	}
	
	/**
	 * 扫面所有文件
	 * 
	 * @param path
	 * @param type
	 */
	private void scanDocFilesJavaImpl(String path, int type) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// No empty check is needed here: with zero entries the loop does not run.
		final int l = files.length;
		for (int i = 0; i < l; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				scanDocFilesJavaImpl(file.getAbsolutePath(), type);
			} else {
				String filetype = getFileTypes(file.getName());
				if (type == 0) {// 文档 文件扫描
					// A suffix is kept when the lookup returns anything other than TYPE_COUNT.
					// Type 1 does the same with getExtensionRank and typeCount.
					if (!TextUtils.isEmpty(filetype)
							&& FileTypeComparator2.indexOfSuffix(filetype) != FileTypeComparator2.TYPE_COUNT) {
						onFindNewFile(
								filetype, file.getAbsolutePath(), file.length());
					}
				} else if (type == 1) {// 安装包 安装文件扫描
					if (!TextUtils.isEmpty(filetype)
							&& FileTypeComparator.getExtensionRank(filetype) != FileTypeComparator.typeCount) {
						onFindNewFile(
								filetype, file.getAbsolutePath(), file.length());
					}
				}
			}
		}
	}

	public void onFindNewFile(String filetype, String path, long len) {
		// Creates the list for a suffix on its first hit, so the map only gains keys for suffixes
		// actually found.
		ArrayList<com.belvoto.transfer.model.FileItem> list = mFilesTypeMap.get(filetype);
		if (list == null) {
			list = new ArrayList<com.belvoto.transfer.model.FileItem>();
			mFilesTypeMap.put(filetype, list);
		}
		++count;
		if (len > 0) {
			mTotalSize += len;
		}
		list.add(new com.belvoto.transfer.model.FileItem(new File(path)));
	}

	public void onFindNewFile(int file_type, long file_len) {
		// file_type must be 0 or 1 (files or directories); any other value throws
		// ArrayIndexOutOfBoundsException. Slot 2 would be overwritten by getContains anyway.
		++mTypeCounts[file_type];
		mTotalSize += file_len;
	}
	
	public void findNewFile(String name, String path) {
		// name is ignored, and the set drops repeated paths.
		mPaths.add(path);
	}
	
	public void addFileLength(long len) {
		mTotalSize += len;
	}

	public long getTotalSize() {
		return mTotalSize;
	}
	
	public native void calcDirectorySize(String path);
	
	public native void scanDocFiles(String path,int type);
	
	public native void scanFilesInDir(String path);
	
	public native void scanApksInDir(String path);
	
	public native void getDirectoryContains(String path);
	
	public native int getFilesCountInDir(String path);
	public native void getFileCountInDirNative(String path);
	
	public native void searchFilesInDirNative(String path,String target);
}
