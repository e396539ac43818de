/*
 * Loads video timeline groups on an executor thread and posts them as MSG_LOAD_VIDEO_GROUPS to the
 * fragment's handler, where onMessage merges them into the timeline.
 */
package com.belvoto.filemanager.fragment;

import android.os.Message;

import com.belvoto.filemanager.timeline.TimelineLoader;

final class FetchTimelineFirstRunnable implements Runnable {

  final FileManagerHomeFragment fragment;

  FetchTimelineFirstRunnable(FileManagerHomeFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    Message message =
        fragment.handler.obtainMessage(FileManagerHomeFragment.MSG_LOAD_VIDEO_GROUPS,
            TimelineLoader.loadVideoGroups(fragment.context));
    fragment.handler.sendMessage(message);
  }
}
