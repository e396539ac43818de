/*
 * Lists the device's audio grouped by folder in an expandable list, where a tap opens the song or,
 * in select mode, toggles its selection. The first resume starts a deferred load, and
 * LoadAudioTask builds the folder groups in the background. It then hands them to audioAdapter and
 * expands every group through listView. While rows are bound, the adapter starts album-art lookups
 * that post through handler2. Each result is stored on the Song and is drawn only if the row still
 * shows that song.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.belvoto.R;
import com.belvoto.transfer.adapter2.FileItemHolder;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.MessageCallback;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.HashMap;

public final class AudioPickFragment extends BaseExplorerFragment
    implements ExpandableListView.OnChildClickListener {

  /**
   * Set in onCreateView; LoadAudioTask reaches into this field directly to set the empty state and
   * expand all groups, so it must exist before that task finishes.
   */
  EmptyExpandableListView listView;

  /**
   * Built in onCreate, before any view exists, so onCreateView can attach it and LoadAudioTask can
   * fill it later with setData.
   */
  AudioAdapter audioAdapter;

  private ThumbnailLoader imageLoader;

  private boolean loaded;

  /**
   * Passed to every album-art lookup; onDestroy clears whatever is still queued on it.
   */
  private Handler handler2 = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    audioAdapter = new AudioAdapter(inflater);
    imageLoader = ThumbnailLoader.getInstance();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops all pending callbacks and messages on handler2, so art results still waiting in its
    // queue are not delivered to rows of a destroyed fragment.
    handler2.removeCallbacksAndMessages(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only the first resume triggers a load; later resumes keep the list already shown.
    if (!loaded) {
      loaded = true;
      loadDataDeferred();
    }
  }

  @Override
  public void loadData() {
    super.loadData();
    // The activity is the Context handed to the background query; the task's onPostExecute returns
    // early if the fragment has since lost its activity.
    new LoadAudioTask(this).execute(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pick_audio, container,
        false);
    listView = (EmptyExpandableListView) view.findViewById(R.id.lvAudio);
    listView.setAdapter(audioAdapter);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    listView.setOnChildClickListener(this);
    setTitleRes(R.string.music);
  }

  @Override
  protected void onSelectionCleared() {
    super.onSelectionCleared();
    // The adapter holds the per-song checked flags, so it clears them itself; the notify then
    // redraws every visible checkbox as unchecked.
    audioAdapter.clearSelection();
    audioAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v,
      int groupPosition, int childPosition, long id) {
    Song song = audioAdapter.getItemAt(groupPosition, childPosition);
    if (selectMode) {
      audioAdapter.toggleChildSelection(song, groupPosition);
    } else {
      // Throttle.allow() is checked first, so a refused tap never calls openFile; navigation is
      // marked shown only when the file actually opened.
      if (Throttle.allow() && FileUtils.openFile(context, song.getFile())) markNavigationShown();
    }
    // Returning false leaves the click unconsumed, so the list still handles it in the usual way.
    return false;
  }

  @Override
  public boolean isTitleVisible() {
    return false;
  }

  /**
   * Carries the result of LoadAudioTask from its background thread to the UI thread: folders in
   * display order, and each folder's songs.
   */
  static final class GroupData {
    ArrayList<ItemGroup> folders;

    HashMap<ItemGroup, ArrayList<Song>> foldersToItems;
  }

  final class AudioAdapter extends BaseSelectableAdapter<Song> {
    /**
     * Records which song each recycled row holder currently shows, so a late art callback can tell
     * whether its row now belongs to another song.
     */
    private final HashMap<FileItemHolder, Song> boundSongs = new HashMap<FileItemHolder, Song>();

    public AudioAdapter(LayoutInflater inflater) {
      super(inflater);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_pick_common_group,
            parent, false);
        ItemHolder holder = new ItemHolder(convertView);
        convertView.setTag(holder);
      }

      ItemGroup group = groups.get(groupPosition);
      int childrenCount = getChildrenCount(groupPosition);
      ItemHolder holder = (ItemHolder) convertView.getTag();
      // The title shows the folder name with its song count, e.g. a folder "Music" holding 3 songs
      // reads "Music(3)".
      holder.titleView.setText(group.name + "(" + childrenCount + ")");
      holder.checkBox.setChecked(group.checked);
      holder.shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

      bindGroupCheckbox(holder.checkBox, group, groupPosition);
      return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_pick_music, parent,
            false);
        FileItemHolder holder = new FileItemHolder(convertView);
        holder.checkBox.setClickable(true);
        convertView.setTag(holder);
      }

      final Song song = (Song) getItemAt(groupPosition, childPosition);
      final FileItemHolder holder = (FileItemHolder) convertView.getTag();
      // Must run before any lookup is started, because the callbacks compare against the song
      // stored here for this holder.
      boundSongs.put(holder, song);
      holder.title.setText(song.title);
      holder.artist.setText(song.mimeType);
      holder.duration.setText(song.dateAdded);
      holder.size.setText(song.sizeStr);
      holder.checkBox.setChecked(song.checked);
      // Resets the icon to the default music image, so a recycled row does not keep the art of the
      // song it showed before.
      holder.icon.setImageResource(R.drawable.icon_item_music);

      // A lookup is started only while the song has no stored path; once a callback fills
      // artistName, later binds of the same song skip the lookup.
      if (TextUtils.isEmpty(song.artistName)) {
        MediaScanner.loadAlbumArtAsync(context,
            handler2, song.albumName, new MessageCallback() {
              @Override
              public void onMessage(String arg) {
                song.artistName = arg;
                // Rows are reused while scrolling, so the art is drawn only if this holder still
                // shows the song the lookup was made for.
                if (boundSongs.get(holder) == song)
                  loadImage(song.artistName, holder.icon);
              }
            });
      }

      // With 3 songs in a group, child 0 gets the top spacing, children 0 and 1 show the normal
      // divider, and child 2 hides it in favour of the bottom spacing and divider2.
      boolean lastInGroup = childPosition == (getChildrenCount(groupPosition) - 1);
      holder.topSpacing.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
      if (lastInGroup) {
        holder.divider.setVisibility(View.GONE);
        holder.bottomSpacing.setVisibility(View.VISIBLE);
        holder.divider2.setVisibility(View.VISIBLE);
      } else {
        holder.divider.setVisibility(View.VISIBLE);
        holder.bottomSpacing.setVisibility(View.GONE);
        holder.divider2.setVisibility(View.GONE);
      }

      if (TextUtils.isEmpty(song.artistName)) {
        MediaScanner.loadAlbumArtAsync(context,
            handler2, song.albumName, new MessageCallback() {
              @Override
              public void onMessage(String arg) {
                song.artistName = arg;
                if (boundSongs.get(holder) == song)
                  loadImage(song.artistName, holder.icon);
              }
            });
      }
      // Draws the art at once when the song already has a stored path; with an empty path
      // loadImage does nothing and the default icon stays.
      loadImage(song.artistName, holder.icon);

      bindChildCheckbox(holder.checkBox, song, groupPosition);
      return convertView;
    }

    private void loadImage(String artPath, ImageView iv) {
      // An empty path is skipped, and a null bitmap leaves the current icon, so a failed load
      // keeps the default music image.
      if (!TextUtils.isEmpty(artPath)) {
        imageLoader.display(artPath, iv, new ThumbnailLoader.ImageCallback() {
          @Override
          public void onImageLoaded(Bitmap result, ImageView iv) {
            if (result != null) {
              iv.setImageBitmap(result);
            }
          }
        });
      }
    }

  }

}
