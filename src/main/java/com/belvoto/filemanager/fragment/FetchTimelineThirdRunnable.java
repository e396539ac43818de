/*
 * Loads audio timeline groups on an executor thread and posts them as MSG_LOAD_AUDIO_GROUPS to the
 * fragment's handler, where onMessage merges them with the groups already shown.
 */
package com.belvoto.filemanager.fragment;

import android.os.Message;

import com.belvoto.filemanager.timeline.TimelineLoader;

final class FetchTimelineThirdRunnable implements Runnable {

  final FileManagerHomeFragment fragment;

  FetchTimelineThirdRunnable(FileManagerHomeFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    Message message3 =
        fragment.handler.obtainMessage(FileManagerHomeFragment.MSG_LOAD_AUDIO_GROUPS,
            TimelineLoader.loadAudioGroups(fragment.context));
    fragment.handler.sendMessage(message3);
  }
}
