/*
 * Shows transfer history as an expandable list grouped by each record's short date string, with
 * checkbox selection from the base fragment. The first onResume calls loadDataDeferred. An
 * AsyncTask then queries the records off the main thread, groups and sorts them, hands them to the
 * adapter and expands all groups. In select mode a child click toggles its check; otherwise the
 * file is opened.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.MediaItemHolder;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class HistoryFragment extends BaseExplorerFragment implements ExpandableListView.OnChildClickListener {
	EmptyExpandableListView listView;
	HistoryAdapter adapter;
	private ThumbnailLoader thumbLoader;

	/**
	 * Makes onResume load only once for each fragment instance. Returning to the fragment does not
	 * reload.
	 */
	private boolean loaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pick_history, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context is already set here, because onAttach runs before onCreate.
		adapter = new HistoryAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		thumbLoader = ThumbnailLoader.getInstance();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = (EmptyExpandableListView) view.findViewById(R.id.lv);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		listView.setNoContentTextRes(R.string.no_history);
		listView.setEmptyType(1);
		setTitleRes(R.string.history);
	}

	/**
	 * Result of the background load. The fields start as empty collections, so an empty history
	 * still gives the adapter non-null data.
	 */
	final static class HistoryGroupData {
		ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
		HashMap<ItemGroup, ArrayList<TransferHistory>> childrenByGroup = new HashMap<ItemGroup, ArrayList<TransferHistory>>();
	}

	@Override
	public void loadData() {
		super.loadData();
		new AsyncTask<Context, Void, HistoryGroupData>() {
			@Override
			protected HistoryGroupData doInBackground(Context... params) {
				// A missing context returns null, which onPostExecute ignores.
				if (null == params || params.length == 0 || null == params[0]) return null;
				Context context = params[0];
				ArrayList<TransferHistory> received = TransferHistory.queryAllAndCleanup(context);

				ArrayList<String> groupNameList = new ArrayList<String>();
				HashMap<String, ArrayList<TransferHistory>> groupMap = new HashMap<String, ArrayList<TransferHistory>>();
				HistoryGroupData groupData = new HistoryGroupData();

				// adding to the HashMap
				if (received.size() > 0) {
					for (TransferHistory item : received) {
						String dateStr = item.shortDateStr;
						// groupNameList keeps the date strings in first-seen order. contains is a
						// linear scan, so each record costs time in proportion to the number of
						// groups.
						if (!groupNameList.contains(dateStr)) {
							groupNameList.add(dateStr);
							ArrayList<TransferHistory> itemList = new ArrayList<TransferHistory>();
							itemList.add(item);
							groupMap.put(dateStr, itemList);
						} else {
							ArrayList<TransferHistory> itemList = groupMap.get(dateStr);
							itemList.add(item);
						}
					}
					ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
					HashMap<ItemGroup, ArrayList<TransferHistory>> childrenByGroup = new HashMap<ItemGroup, ArrayList<TransferHistory>>();
					for (String dateStr : groupNameList) {
						ItemGroup group = new ItemGroup(dateStr);
						groups.add(group);
						ArrayList<TransferHistory> group_items = groupMap.get(dateStr);
						// Newest first within a group: compare returns -1 when lhs.date is larger,
						// so dates 200 and 100 stay in that order.
						Collections.sort(group_items, new Comparator<TransferHistory>() {
							@Override
							public int compare(TransferHistory lhs, TransferHistory rhs) {
								return lhs.date > rhs.date ? -1 : ((lhs.date == rhs.date) ? 0 : 1) ;
							}
						});
						for (TransferHistory item : group_items) {
							item.group = group;
						}
						// group.items and the map value are the same list, which the group
						// checkbox toggle relies on.
						group.items = group_items;
						childrenByGroup.put(group, group_items);
					}
					// Groups are ordered by name as plain strings, descending, so "b" comes before
					// "a".
					Collections.sort(groups, new Comparator<ItemGroup>() {

						@Override
						public int compare(ItemGroup lhs, ItemGroup rhs) {
							return rhs.name.compareTo(lhs.name);
						}
					});
					groupData.groups = groups;
					groupData.childrenByGroup = childrenByGroup;
				}
				return groupData;
			}

			@Override
			protected void onPostExecute(HistoryGroupData groupData) {
				// Skips the update once the fragment is detached.
				if (null == getActivity() || null == groupData) return;
				adapter.setData(groupData.groups, groupData.childrenByGroup);
				// Expansion is posted so it runs after the list has taken the new data.
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (null == getActivity()) return;
						listView.expandAllGroups();
					}
				});
			}
		}.execute(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!loaded) {
			loaded = true;
			loadDataDeferred();
		}
	}

	@Override
	protected void onSelectionCleared() {
		super.onSelectionCleared();
		adapter.clearSelection();
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		TransferHistory item = adapter.getItemAt(groupPosition, childPosition);
		if (selectMode) { // toggle item check state
			adapter.toggleChildSelection(item, groupPosition);
		} else { // open the item
			// Throttle.allow() is checked first, so when it refuses nothing is opened.
			// markNavigationShown runs only when openFile reports success.
			if (Throttle.allow() && FileUtils.openFile(activity, item.getFile())) {
				markNavigationShown();
			}
		}
		// Returning false leaves the click unconsumed.
		return false;
	}

	final class HistoryAdapter extends BaseSelectableAdapter<TransferHistory> {

		public HistoryAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		@Override
		public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
				// The holder is stored in the view's tag so a recycled row reuses its lookups.
				convertView.setTag(new ItemHolder(convertView));
			}
			ItemGroup group = groups.get(position);
			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.titleView.setText(group.name);
			holder.checkBox.setChecked(group.checked);
			// The shadow shows only under expanded groups.
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			// The listener is rebound every time, because a recycled view may now show another
			// group.
			bindGroupCheckbox(holder.checkBox, group, position);
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_history, parent, false);
				convertView.setTag(new HistoryChildHolder(convertView));
			}
			HistoryChildHolder holder = (HistoryChildHolder) convertView.getTag();
			ArrayList<TransferHistory> items = childrenByGroup.get(groups.get(groupPosition));
			final TransferHistory item = items.get(childPosition);
			holder.nameView.setText(item.title);
			holder.sizeView.setText(item.sizeStr);
			// send picks the "to" or "from" string. Both are filled with dateStr and otherName.
			if (item.send) {
				holder.info.setText(getString(R.string.history_item_info_to, item.dateStr, item.otherName));
			} else {
				holder.info.setText(getString(R.string.history_item_info_from, item.dateStr, item.otherName));
			}
			holder.checkBox.setChecked(item.checked);
			bindChildCheckbox(holder.checkBox, item, groupPosition);
			// The media type code picks a placeholder icon, and type 12 also starts a thumbnail
			// load from dataPath. A code not listed keeps whatever image the view already had.
			switch (item.mediaType) {
				case 11:
					holder.coverView.setImageResource(R.drawable.icon_movie_list_item_default);
					break;
				case 12:
					holder.coverView.setImageResource(R.drawable.icon_picture_empty);
					thumbLoader.display(item.dataPath, holder.coverView, new ThumbnailLoader.ImageCallback() {
						@Override
						public void onImageLoaded(Bitmap bitmap, ImageView view) {
							if (null != bitmap) view.setImageBitmap(bitmap);
						}
					});
					break;
				case 13:
					holder.coverView.setImageResource(R.drawable.icon_item_music);
					break;
				case 14:
					holder.coverView.setImageResource(R.drawable.icon_app_empty);
					break;
				case 15:
					holder.coverView.setImageResource(R.drawable.icon_item_contact);
					break;
				case 16:
					holder.coverView.setImageResource(R.drawable.icon_item_file);
					break;
				case 17:
					holder.coverView.setImageResource(R.drawable.icon_item_folder);
					break;
				case 18:
					holder.coverView.setImageResource(R.drawable.icon_item_doc);
					break;
			}
			// A non-empty thumbFilePath starts a further load into the same view. A null bitmap
			// leaves the current image in place.
			if (!TextUtils.isEmpty(item.thumbFilePath)) {
				thumbLoader.display(item.thumbFilePath, holder.coverView, new ThumbnailLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView view) {
						if (null != bitmap) view.setImageBitmap(bitmap);
					}
				});
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Row holder that adds the info line to the fields inherited from MediaItemHolder.
	 */
	private final class HistoryChildHolder extends MediaItemHolder {
		public TextView info;

		public HistoryChildHolder(View convertView) {
			coverView = (ImageView) convertView.findViewById(R.id.itemCover);
			nameView = (TextView) convertView.findViewById(R.id.itemTVName);
			sizeView = (TextView) convertView.findViewById(R.id.itemTVSize);
			info = (TextView) convertView.findViewById(R.id.itemTVInfo);
			checkBox = (PaddingCheckBox) convertView.findViewById(R.id.cbItem);
			checkBox.setClickable(false); // avoid receiving children check event
		}
	}
}
