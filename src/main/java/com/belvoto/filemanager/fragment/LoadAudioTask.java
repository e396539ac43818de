/*
 * Queries all audio in the background and groups the songs by their bucketName into ItemGroups,
 * sorted by name without regard to case. Each group also gets its song list as items. On the UI
 * thread the result replaces the fragment adapter's data and every group is expanded. A null
 * context yields no result, and the UI step then does nothing.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.utils.MediaScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

final class LoadAudioTask extends AsyncTask<Context, String, AudioPickFragment.GroupData> {

  private final AudioPickFragment fragment;

  LoadAudioTask(AudioPickFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  protected AudioPickFragment.GroupData doInBackground(Context... params) {
    final Context context = params[0];
    if (context == null) return null;

    ArrayList<ItemGroup> folders = new ArrayList<ItemGroup>();
    HashMap<ItemGroup, ArrayList<Song>> foldersToItems = new HashMap<ItemGroup, ArrayList<Song>>();
    // If this query finds no audio, the result holds empty collections rather than null, so the UI
    // step still runs and shows the empty state.
    ArrayList<Song> list = MediaScanner.queryAudio(context);

    if (list.size() > 0) {
      ArrayList<String> bucketNames = new ArrayList<String>();
      HashMap<String, ArrayList<Song>> map = new HashMap<String, ArrayList<Song>>();
      HashMap<String, ItemGroup> map2 = new HashMap<String, ItemGroup>();
      // For example, songs in buckets "A", "b", "A" give bucketNames ["A", "b"], with "A" holding
      // two songs and "b" one. Each bucket gets exactly one ItemGroup, created the first time that
      // bucket is seen.
      for (Song file : list) {
        final String folderName = file.bucketName;
        // bucketNames is a list, so this contains check scans every bucket name seen so far, once
        // per song.
        if (!bucketNames.contains(folderName)) {
          bucketNames.add(folderName);

          ArrayList<Song> files = new ArrayList<Song>();
          files.add(file);
          map.put(folderName, files);

          ItemGroup folder = new ItemGroup(folderName);
          folders.add(folder);

          map2.put(folderName, folder);
        } else {
          ArrayList<Song> files = map.get(folderName);
          files.add(file);
        }
      }

      // Only the display order of folders changes; bucketNames keeps first-seen order, and the
      // loop below looks groups up by name, so it does not depend on this sort.
      Collections.sort(folders, new GroupNameComparator(this));

      for (String bucket : bucketNames) {
        ItemGroup folder = map2.get(bucket);
        ArrayList<Song> items = map.get(bucket);
        foldersToItems.put(folder, items);
        folder.items = items;
      }
    }

    AudioPickFragment.GroupData result = new AudioPickFragment.GroupData();
    result.folders = folders;
    result.foldersToItems = foldersToItems;
    return result;
  }

  @Override
  protected void onPostExecute(AudioPickFragment.GroupData groupData) {
    // Returns early if the fragment has lost its activity while the query ran, since its views may
    // be gone.
    if (groupData == null || fragment.getActivity() == null) {
      return;
    }
    ArrayList<ItemGroup> folders = groupData.folders;
    HashMap<ItemGroup, ArrayList<Song>> foldersToItems = groupData.foldersToItems;
    if (folders == null || folders.size() == 0) {
      // With no folders the list is switched to its empty display, and setData below still runs
      // with the empty collections.
      fragment.listView.setEmptyType(1);
    }
    fragment.audioAdapter.setData(folders, foldersToItems);
    fragment.listView.expandAllGroups();
  }

}
