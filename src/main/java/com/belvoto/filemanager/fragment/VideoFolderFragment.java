/*
 * Shows the device's videos in an expandable list, with one group per distinct video dateStr and a
 * thumbnail, size and checkbox on each row. onCreate builds the adapter and a 36dp thumbnail
 * loader, and onCreateView wires the list to that adapter. The first onResume requests loadData,
 * whose background task groups the MediaScanner results and passes them to the adapter on the UI
 * thread. Tapping a row toggles its selection in select mode and opens the file otherwise.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;
import common.util.PlaceholderTransform;
import common.util.Throttle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class VideoFolderFragment extends BaseExplorerFragment implements
		ExpandableListView.OnChildClickListener {
	/**
	 * Assigned in onCreateView. Data is first requested from onResume, which runs after the view
	 * exists, so onPostExecute finds this set.
	 */
	EmptyExpandableListView videoList;
	VideoGroupAdapter adapter;
	private ImageFetcher imageLoader;
	private ImageLoadOption imageOptions;
	/**
	 * Lets only the first onResume of this fragment instance request data; later resumes keep the
	 * current list.
	 */
	private boolean dataLoaded;

	@Override
	public void onCreate(final Bundle save) {
		super.onCreate(save);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new VideoGroupAdapter(inflater);
		// Thumbnails are requested as a 36dp square, converted to pixels for this screen's
		// density.
		int thumbSize = CommonUtils.dpToPx(context, 36.0f);

		ImageCache.ImageCacheConfigBuilder builder = new ImageCache.ImageCacheConfigBuilder(
				context.getApplicationContext(), "video");
		// Thumbnail cache is built from a config named "video".
		ImageCache thumbCache = ImageCache.getInstance(builder);
		imageLoader = ImageFetcher.createFetcher(context, thumbCache);
		imageOptions = new ImageLoadOption();
		imageOptions.requestImgHeight = thumbSize;
		imageOptions.requestImgWidth = thumbSize;
		imageLoader.setLoadingImage(R.drawable.icon_movie_list_item_default);
		imageLoader.placeholderTransform = new PlaceholderTransform(getResources());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!dataLoaded) {
			dataLoaded = true;
			loadDataDeferred();
		}
	}

	@Override
	public void loadData() {

		new AsyncTask<Void, Void, FolderData>() {

			@Override
			protected FolderData doInBackground(Void... params) {
				ArrayList<Video> videoList = MediaScanner
						.queryVideos(context);
				ArrayList<ItemGroup> videoGroups = new ArrayList<ItemGroup>();
				HashMap<ItemGroup, ArrayList<Video>> videoMap = new HashMap<ItemGroup, ArrayList<Video>>();
				if (videoList.size() > 0) {
					// keeps the order in which the groups first appear
					ArrayList<String> tempList = new ArrayList<String>();
					HashMap<String, ArrayList<Video>> groupMap = new HashMap<String, ArrayList<Video>>();
					// Single pass that buckets every video by dateStr. For example, dateStr values
					// A, B, A give tempList [A, B], with A holding two videos and B one.
					// tempList.contains is a linear scan, so the cost grows with videos times
					// groups.
					for (Video vi : videoList) {
						String dateStr = vi.dateStr;
						if (!tempList.contains(dateStr)) {
							tempList.add(dateStr);
						}
						ArrayList<Video> subList = groupMap.get(dateStr);
						if (null == subList) {
							subList = new ArrayList<Video>();
						}
						subList.add(vi);
						groupMap.put(dateStr, subList);
					}
					HashMap<String, ItemGroup> groupHeaderMap = new HashMap<String, ItemGroup>();
					// HashMap key order is arbitrary, so the groups are built here and put in
					// display order afterwards from tempList.
					for (String date : groupMap.keySet()) {
						ItemGroup group = new ItemGroup(date);
						groupHeaderMap.put(date, group);
						ArrayList<Video> voList = groupMap.get(date);
						// newest first
						Collections.sort(voList, new Comparator<Video>() {
							// Descending by date: dates 5 and 9 return 1, which puts 9 first.
							// Collections.sort is stable, so videos with equal dates keep their
							// query order.
							public int compare(Video lhs, Video rhs) {
								if (rhs.date == lhs.date) {
									return 0;
								} else if (rhs.date > lhs.date) {
									return 1;
								} else {
									return -1;
								}
							}

						});
						// group.items and the map value are the same list object.
						group.items = voList;
						videoMap.put(group, groupMap.get(date));
					}
					// Display order is the order in which each dateStr first appeared in the query
					// result.
					for (String date : tempList) {
						videoGroups.add(groupHeaderMap.get(date));
					}
				}
				// With no videos, both collections stay empty and the adapter receives empty data.
				FolderData data = new FolderData();
				data.folders = videoGroups;
				data.filesByFolder = videoMap;
				return data;
			}

			@Override
			protected void onPostExecute(FolderData result) {
				// Skips the update if the fragment was detached while the query ran.
				if (getActivity() != null) {
					adapter.setData(result.folders, result.filesByFolder);
					videoList.setEmptyType(1);
					// Expands every group so all rows show without tapping headers.
					videoList.expandAllGroups();
				}
			}

		}.execute();
	}

	class VideoGroupAdapter extends BaseSelectableAdapter<Video> {

		public VideoGroupAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, final ViewGroup parent) {
			ItemHolder holder;
			// Only new views are inflated and tagged with a holder; recycled views reuse the tag
			// read back just below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_common_group,
						parent, false);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			}
			ItemGroup group = groups.get(groupPosition);
			holder = (ItemHolder) convertView.getTag();
			holder.titleView.setText(group.name);
			holder.checkBox.setChecked(group.checked);
			// The shadow shows only under expanded headers.
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE
					: View.GONE);
			bindGroupCheckbox(holder.checkBox, group, groupPosition);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				PickResourceItemView view = (PickResourceItemView) inflater
						.inflate(R.layout.item_pick_video2, parent, false);
				// The left icon is set to wrap its content once per inflated row, since recycled
				// rows keep these params.
				ViewGroup.LayoutParams vlp = view.getLeftIconIV().getLayoutParams();
				vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				PickResourceHolder holder = new PickResourceHolder(view);
				view.setTag(holder);
				view.getRightActionCB().setClickable(true);
				convertView = view;
			}
			// A recycled row is fully rebound from the video at this position, so nothing carries
			// over from the item it showed before.
			Video video = (Video) getItemAt(groupPosition, childPosition);
			PickResourceHolder holder2 = (PickResourceHolder) convertView
					.getTag();
			PickResourceItemView view = holder2.resourceView;
			view.getTitleTV().setText(video.name);
			view.getContentTV().setText(video.sizeStr);
			PaddingCheckBox checkBox = view.getRightActionCB();
			checkBox.setCheckedNotify(video.checked, false);
			bindChildCheckbox(checkBox, video, groupPosition);
			String url = video.coverPath;
			// coverPath is the load key; the movie placeholder shows until the thumbnail arrives
			// at the requested 36dp size.
			imageLoader.loadBitmap(url, imageOptions, view.getLeftIconIV());
			// Passes the row's position and the group and list counts so the row can choose its
			// dividers.
			view.updateDividers(childPosition, getChildrenCount(groupPosition),
					groupPosition, getGroupCount());
			return convertView;
		}
	}

	/**
	 * Carries the grouped result from doInBackground to onPostExecute.
	 */
	static final class FolderData {
		ArrayList<ItemGroup> folders = new ArrayList<ItemGroup>();
		HashMap<ItemGroup, ArrayList<Video>> filesByFolder = new HashMap<ItemGroup, ArrayList<Video>>();
	}

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filemanager_video_fragment,
				container, false);
		videoList = (EmptyExpandableListView) v.findViewById(R.id.lv);
		videoList.setNoContentTextRes(R.string.no_video);
		ExpandableListView list = videoList.getListView();
		View footer = inflater.inflate(R.layout.lv_foot, list, false);
		// The footer is added before setAdapter, which older ListView versions require.
		list.addFooterView(footer);
		videoList.setAdapter(adapter);
		videoList.setOnChildClickListener(this);
		setTitleRes(R.string.videos);
		return v;
	}

	@Override
	protected void onSelectionCleared() {
		super.onSelectionCleared();
		// Also clears the adapter's per-item checked flags along with the base class selection
		// state.
		adapter.clearSelection();
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent,
			final View view, int group, int position, long id) {
		Video vo = (Video) adapter.getChild(group, position);
		// In select mode a tap toggles this video within its group; otherwise it opens the file.
		if (selectMode) {
			adapter.toggleChildSelection(vo, group);
		} else {
			// The file opens only when Throttle.allow returns true, so rapid repeated taps can be
			// dropped.
			if (Throttle.allow()) {
				File file = vo.getFile();
				if (FileUtils.openFile(context, file)) {
					// Marked only when openFile reports success.
					markNavigationShown();
				}
			}
		}
		// Returning true consumes the click.
		return true;
	}
}
