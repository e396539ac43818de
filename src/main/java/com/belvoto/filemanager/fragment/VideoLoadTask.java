/*
 * Loads pictures with MediaScanner.queryImages in the background and groups them by their dateStr.
 * Within each group the pictures are sorted by date, largest first, and the groups are sorted by
 * name in reverse. On the UI thread the groups replace the contents of VideoPickFragment's
 * adapter. Each group is marked checked only when every picture in it is checked. Every group is
 * then expanded.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.MediaScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class VideoLoadTask extends AsyncTask<Context, String, VideoPickFragment.VideoGroupData> {

  private final VideoPickFragment fragment;

  VideoLoadTask(VideoPickFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  protected VideoPickFragment.VideoGroupData doInBackground(Context... params) {
    // With no Context passed in there is nothing to query, and a null result makes onPostExecute
    // show the empty state.
    if (params == null || params.length == 0) return null;

    final Context context = params[0];
    if (context == null) return null;

    ArrayList<Picture> pictureList = MediaScanner.queryImages(context);

    HashMap<String, ArrayList<Picture>> map = new HashMap<String, ArrayList<Picture>>();
    // For example, three pictures with dateStr X, Y, X give X with two pictures and Y with one. A
    // group's list is created only when its first picture arrives, so no group is ever empty.
    for (Picture picture : pictureList) {
      final String dateStr = picture.dateStr;
      ArrayList<Picture> array = map.get(dateStr);
      if (array == null) {
        array = new ArrayList<Picture>();
        map.put(dateStr, array);
      }
      array.add(picture);
    }

    // HashMap key order is undefined, so the folders built from these keys are sorted explicitly
    // afterwards.
    Set<String> dlist = map.keySet();

    HashMap<ItemGroup, ArrayList<Picture>> foldersToItems = new HashMap<ItemGroup, ArrayList<Picture>>();
    ArrayList<ItemGroup> folders = new ArrayList<ItemGroup>();
    for (String date : dlist) {
      ItemGroup folder = new ItemGroup(date);
      ArrayList<Picture> array = map.get(date);
      Collections.sort(array, new PictureDateComparator(this));
      folder.items = array;
      foldersToItems.put(folder, array);
      folders.add(folder);
    }

    // The comparison is reverse and case-sensitive on the group name, which here is the dateStr.
    Collections.sort(folders, new GroupNameDescComparator(this));

    VideoPickFragment.VideoGroupData result = new VideoPickFragment.VideoGroupData();
    result.folders = folders;
    result.foldersToItems = foldersToItems;
    return result;
  }

  @Override
  protected void onPostExecute(VideoPickFragment.VideoGroupData result) {
    if (fragment.getActivity() == null) return;
    // An empty or missing result only switches the list to its empty display and returns, leaving
    // the adapter's current contents in place.
    if (result == null || result.folders == null || result.folders.size() <= 0) {
      fragment.listView.setEmptyType(1);
      return;
    }

    VideoPickFragment.VideoAdapter adapter = fragment.adapter;
    ArrayList<ItemGroup> folders = result.folders;
    HashMap<ItemGroup, ArrayList<Picture>> foldersToItems = result.foldersToItems;
    if (folders != null && foldersToItems != null) {
      // The adapter's groups and child map are replaced, not appended to, so a reload does not
      // duplicate groups.
      adapter.groups.clear();
      adapter.groups.addAll(folders);
      adapter.childrenByGroup.clear();
      adapter.childrenByGroup.putAll(foldersToItems);
      for (Map.Entry<ItemGroup, ArrayList<Picture>> entry : foldersToItems.entrySet()) {
        ArrayList<Picture> pics = entry.getValue();
        // A group starts as checked and is cleared at the first unchecked picture. Because every
        // group holds at least one picture, a group is checked only when every one of its pictures
        // is.
        boolean checked = true;
        for (Picture pic : pics) {
          if (pic.checked == false) {
            checked = false;
            break;
          }
        }
        entry.getKey().checked = checked;
      }
      adapter.notifyDataSetChanged();
    }
    fragment.listView.expandAllGroups();
  }

}
