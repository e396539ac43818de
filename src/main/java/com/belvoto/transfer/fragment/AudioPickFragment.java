/*
 * Shows the device's audio files in an expandable list grouped by bucket name, with multi-select.
 * On first load, loadOrRestore reuses the groups and map cached in AppCache.LinkCache when both
 * are present; otherwise LoadAudioTask queries audio in the background, groups songs by
 * bucketName, sorts the groups and passes the result to showData on the UI thread. showData hands
 * the data to AudioAdapter, which replays each song's saved checked flag to the host activity and
 * marks groups whose songs are all checked. Child clicks toggle selection through the adapter, and
 * album art is looked up asynchronously with the fragment's handler.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.adapter.ExpandableGroupAdapter;
import com.belvoto.transfer.adapter2.FileItemHolder;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.MessageCallback;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.EmptyExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 音乐多选页Fragment
 */
public final class AudioPickFragment extends BasePickFragment implements ExpandableListView.OnChildClickListener {
	/**
	 * Passed to MediaScanner.loadAlbumArtAsync; onDestroy removes every callback and message still
	 * queued on it.
	 */
	private Handler handler = new Handler();
	/**
	 * Built in onCreate, which the Fragment lifecycle runs before createContentView attaches it to
	 * listView.
	 */
	private AudioAdapter adapter;
	private EmptyExpandableListView listView;
    private LoadAudioTask loadTask;
    /**
     * Filled only from the cache in loadOrRestore; results from LoadAudioTask go straight to
     * showData and are not stored here.
     */
    private ArrayList<ItemGroup> groups;
    private HashMap<ItemGroup, ArrayList<Song>> childrenMap;
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // context is the application context stored in onAttach.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new AudioAdapter(inflater);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public final void ensureLoaded() {
		super.ensureLoaded();
		// The event is logged on every call, while super.ensureLoaded loads data only on the
		// first.
		StatsLogger.logEventWithDefaults("access_pickMusic");
	}
	
	@Override
	protected final void loadOrRestore() {
		super.loadOrRestore();
		groups = AppCache.LinkCache.deviceList;
		childrenMap = AppCache.LinkCache.deviceItemMap;
		
		// Both cached parts must be present to skip the query; if either is null the full list is
		// reloaded.
		if (groups == null || childrenMap == null) {
			startLoading();
			return;
		}

		showData(groups, childrenMap);
	}

	@Override
	protected final void startLoading() {
		super.startLoading();
		// A new task is built on each call and holds this fragment as its owner.
		loadTask = new LoadAudioTask(this);
		loadTask.execute();
	}

	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_pick_audio, container, false);
		listView = (EmptyExpandableListView) view.findViewById(R.id.lvAudio);
		ExpandableListView lv = listView.getListView();
		// The footer is added before the adapter is set, as older ListView versions require.
		lv.addFooterView(inflater.inflate(R.layout.lv_foot, lv, false));
		listView.setOnChildClickListener(this);
		listView.setAdapter(adapter);
		return view;
	}

	public final void showData(ArrayList<ItemGroup> groups, HashMap<ItemGroup, ArrayList<Song>> childrenMap) {
		// A null or empty group list switches the empty view to type 1, but the adapter still
		// receives the data.
		if (groups == null || groups.size() == 0) {
			listView.setEmptyType(1);
		}
		
		adapter.setData(groups, childrenMap);
		listView.expandAllGroups();
	}

	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning true marks the click as handled.
		adapter.toggleChild(groupPosition, childPosition);
		return true;
	}
	
	/**
	 * 音乐分组列表的Adapter，负责绑定视图和恢复多选状态
	 */
    private final class AudioAdapter extends ExpandableGroupAdapter<Song> {
		private final ImageFetcher imageLoader;
		/**
		 * Maps each recycled row holder to the song it shows now, so an album-art callback can
		 * tell whether its row still shows that song.
		 */
		private final HashMap<FileItemHolder, Song> boundSongs = new HashMap<FileItemHolder, Song>();

		public AudioAdapter(LayoutInflater inflater) {
			super(inflater);
			this.imageLoader = ImageFetcher.createFetcher(inflater.getContext());
			imageLoader.setLoadingImage(R.drawable.icon_music_list_item);
		}
		
		@Override
		protected final void onChildToggled(BaseItem item, boolean checked) {
			setChildChecked((Song) item, checked);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public final void setData(@SuppressWarnings("rawtypes") ArrayList groups, @SuppressWarnings("rawtypes") HashMap childrenMap) {
			// The base data is set first, then the saved checked flags are replayed on top of it.
			super.setData(groups, childrenMap);
			
			// 恢复多选的值
			for (Iterator<HashMap.Entry<ItemGroup, ArrayList<Song>>> iter = childrenMap.entrySet().iterator(); iter.hasNext();) {
				HashMap.Entry<ItemGroup, ArrayList<Song>> entry = iter.next();
				ItemGroup group = entry.getKey();
				ArrayList<Song> children = entry.getValue();

				// Counts checked songs in this group.
				int count = 0;
				// 回填之前缓存的业务对象多选状态值
				for (Iterator<?> iterator = children.iterator(); iterator.hasNext();) {
					Song child = (Song) iterator.next();
					if (child.checked) {
						// child.checked is already true; this only reports the selection to the
						// activity.
						setChildChecked(child, true);
						count++;
					}
				}
				
				// expandedCounts is keyed by the group's position in the groups list.
				int index = groups.indexOf(group);
				expandedCounts.put(index, count);
				
				int totalCount = children.size();
				// For example, a group of 3 songs with all 3 checked gives count 3 == 3, so the
				// group is checked too; setAllChecked then skips the songs, since their flags
				// already match.
				if (count == totalCount) {
					group.checked = true;
					onGroupToggled(children, true);
				}
			}
		}
		
		@Override
		protected final void onGroupToggled(ArrayList children, boolean checked) {
			// setAllChecked changes and reports only items whose flag differs from checked.
			setAllChecked(children, checked);
		}

//    	<editor-fold desc="setChecked imp" defaultstate="collapsed">	
		private void setChildChecked(final Song child, boolean checked) {
			// Only forwards to the activity through notifyItemChecked; the song's checked field is
			// not changed here.
			notifyItemChecked(child, checked);
		}
//    	</editor-fold>

//    	<editor-fold desc="getView imp" defaultstate="collapsed">	
		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_common_group,
						parent, false);
	            convertView.setTag(new ItemHolder(convertView));
			}
			
			ItemGroup group = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) convertView.getTag();
			// Shows the group name with its song count, such as "Music (12)".
			holder.titleView.setText(group.name + " ("+ getChildrenCount(groupPosition) + ")");
			holder.checkBox.setChecked(group.checked);
			// The shadow is shown only under an expanded group.
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			bindGroupToggle(holder.checkBox, groupPosition, group);

			return convertView;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_music, parent, false);
	            convertView.setTag(new FileItemHolder(convertView));
			}
			
			final Song song = (Song) getChildItem(groupPosition, childPosition);
        	final FileItemHolder holder = (FileItemHolder) convertView.getTag();
			// Overwrites the previous song for this holder when the row is recycled.
			boundSongs.put(holder, song);
			holder.title.setText(song.title);
			holder.artist.setText(song.mimeType);
			holder.duration.setText(song.dateAdded);
			holder.size.setText(song.sizeStr);
            // The checkbox ignores taps, so a tap reaches the row and goes through onChildClick.
            holder.checkBox.setClickable(false);
            holder.checkBox.setChecked(song.checked);
            // artistName holds the album-art path here; when it is empty the path is looked up by
            // albumName and stored back on the song, so later binds find it set.
            if (TextUtils.isEmpty(song.artistName)) {
				MediaScanner.loadAlbumArtAsync(context, handler, song.albumName, new MessageCallback() {
					@Override
					public void onMessage(String str) {
						song.artistName = str;
						// Reference check: the image is loaded only if this holder still shows the
						// same song, so a recycled row never gets another song's art.
						if (boundSongs.get(holder) == song)
							loadImage(song.artistName, holder.icon);
					}
				});
            }
			
            // For a group of 5 songs, only childPosition 4 is the bottom tile.
            boolean isBottomTile = (childPosition == (getChildrenCount(groupPosition) - 1));
			holder.topSpacing.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
			if (isBottomTile) {
				holder.divider.setVisibility(View.GONE);
                holder.bottomSpacing.setVisibility(View.VISIBLE);
                // divider2 is hidden under the last tile of the last group.
                holder.divider2.setVisibility(groupPosition == getGroupCount() - 1 ? View.GONE : View.VISIBLE);
			} else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.bottomSpacing.setVisibility(View.GONE);
                holder.divider2.setVisibility(View.GONE);
			}
            
            // Also resets a recycled row's icon: with no path yet, the placeholder is shown until
            // the callback loads the art.
            loadImage(song.artistName, holder.icon);
			return convertView;
		}
//    	</editor-fold>
		
		private void loadImage(String imgUrl, ImageView iView) {
			// A null or empty path shows the placeholder instead of fetching.
			if (!TextUtils.isEmpty(imgUrl))
				imageLoader.loadBitmap(imgUrl, iView);
			else
				iView.setImageResource(R.drawable.icon_music_list_item);
		}
    }
    
    /**
     * Static, so it refers to the fragment only through the explicit owner field.
     */
    static final class LoadAudioTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Built in doInBackground and read in onPostExecute on the UI thread.
    	 */
    	private ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
    	private HashMap<ItemGroup, ArrayList<Song>> childrenMap = new HashMap<ItemGroup, ArrayList<Song>>();
    	
    	AudioPickFragment owner;
    	
    	public LoadAudioTask(AudioPickFragment owner) {
    		this.owner = owner;
    	}
    	
    	@Override
    	protected final Void doInBackground(Void... params) {
    		// If the fragment is detached, nothing is queried and showData gets empty lists, which
    		// shows the empty view.
    		FragmentActivity activity = owner.getActivity();
    		if (activity != null) {
    			ArrayList<Song> audioBucketList = MediaScanner.queryAudio(activity);
    			HashSet<Long> ids = null;
    			
    			boolean restore = false;
    			// Saved ids are reapplied only when selectedPosition equals 13 and longIds is
    			// non-empty.
    			if (SelectionState.selectedPosition == 13) {
        			ids = (HashSet<Long>) SelectionState.longIds;
        			restore = (ids != null && ids.size() > 0);
    			}
    			
    			// Reset whether or not ids were restored, so a later load does not reapply them.
    			SelectionState.selectedPosition = -1;
    			if (audioBucketList.size() > 0) {
    				ArrayList<String> names = new ArrayList<String>();
    				HashMap<String, ArrayList<Song>> maps = new HashMap<String, ArrayList<Song>>();
    				HashMap<String, ItemGroup> group = new HashMap<String, ItemGroup>();
    				
    				ItemGroup g;
    				String name;
    				ArrayList<Song> files;
    				for (Song s : audioBucketList) {
    					// Songs are matched to saved selections by songId.
    					if (restore && ids.contains(s.songId))
    						s.checked = true;
    					
    					name = s.bucketName;
    					// names keeps buckets in first-seen order; each song joins the list of its
    					// bucket name.
    					if (!names.contains(name)) {// 组
    						names.add(name);
    						files = new ArrayList<Song>();
    						files.add(s);
    						maps.put(name, files);

    						g = new ItemGroup(name);
    						groups.add(g);
    						group.put(name, g);
    					} else {
    						files = maps.get(name);
    						files.add(s);
    					}
    				}
    				
    				// 分组顺序，按组名排序
    		    	Collections.sort(groups, new Comparator<ItemGroup>() {
    		    		@Override
    		    		public final int compare(ItemGroup lhs, ItemGroup rhs) {
    		    			return lhs.name.compareToIgnoreCase(rhs.name);
    		    		}
    		    	});

    				// 填充组中的子项
    				for (String key : names) {
    					g = group.get(key);
    					files = maps.get(key);
    					childrenMap.put(g, files);
    					// The group's items and its map entry are the same list.
    					g.items = files;
    				}
    			}
    		}
    		
			return null;
    	}
    	
    	@Override
    	protected final void onPostExecute(Void result) {
			// Runs on the UI thread, where showData can update listView.
			this.owner.showData(this.groups, this.childrenMap);
		}
    }
}
