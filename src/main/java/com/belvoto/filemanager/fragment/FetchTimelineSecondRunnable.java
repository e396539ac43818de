/*
 * Loads image timeline groups on an executor thread and posts them as MSG_LOAD_IMAGE_GROUPS to the
 * fragment's handler, where onMessage merges them with the groups already shown.
 */
package com.belvoto.filemanager.fragment;

import android.os.Message;

import com.belvoto.filemanager.timeline.TimelineLoader;

final class FetchTimelineSecondRunnable implements Runnable {

  final FileManagerHomeFragment fragment;

  FetchTimelineSecondRunnable(FileManagerHomeFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    Message message2 =
        fragment.handler.obtainMessage(FileManagerHomeFragment.MSG_LOAD_IMAGE_GROUPS,
            TimelineLoader.loadImageGroups(fragment.context));
    fragment.handler.sendMessage(message2);
  }
}
