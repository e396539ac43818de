/*
 * Loads recently downloaded files from the public Downloads directory, groups them into timeline
 * items, and posts the list to the home fragment's handler, where onMessage merges it with the
 * other timeline groups. run does the work on the executor thread that runs it. The nested task
 * collects files with a cutoff time in seconds, sorts them with DownloadTimeComparator, and builds
 * groups under the localized download title.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import com.belvoto.R;
import com.belvoto.filemanager.timeline.DownloadTimeComparator;
import com.belvoto.filemanager.timeline.TimelineLoader;
import com.belvoto.filemanager.timeline.model.TimelineItem;
import com.belvoto.transfer.model.BaseItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

final class FetchDownloadsRunnable implements Runnable {

  final FileManagerHomeFragment fragment;

  FetchDownloadsRunnable(FileManagerHomeFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    Message message =
        fragment.handler.obtainMessage(FileManagerHomeFragment.MSG_LOAD_DOWNLOADED_GROUPS,
            LoadDownloadsTask.loadDownloadGroups(fragment.context));
    fragment.handler.sendMessage(message);
  }

  static final class LoadDownloadsTask {

    static ArrayList<TimelineItem> loadDownloadGroups(Context context) {
      ArrayList<TimelineItem> downloadedGroups = new ArrayList<TimelineItem>();
      // The value is in seconds, not milliseconds: the millisecond clock is divided by 1000.
      final long currentTimeMillis = System.currentTimeMillis() / 1000;
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      ArrayList<BaseItem> downloadedFileList = TimelineLoader.collectRecentFiles(downloadDir, currentTimeMillis);
      Collections.sort(downloadedFileList, new DownloadTimeComparator());
      // An empty scan returns the empty list, and onMessage ignores empty results.
      if (!downloadedFileList.isEmpty()) {
        // The groups are copied into a new ArrayList because onMessage adds to, sorts and clears
        // the list it receives.
        return new ArrayList<TimelineItem>(TimelineLoader.buildTimelineGroups(downloadedFileList,
            context.getApplicationContext().getString(R.string.filemanager_timeline_download),
            context));
      }
      return downloadedGroups;
    }
  }
}
