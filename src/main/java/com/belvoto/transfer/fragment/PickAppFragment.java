/*
 * Lists the device's non-system apps, plus a second group from IntentHelper.queryInstalledApks, in
 * an expandable list where the user ticks apps to pick them. Loading runs in AppLoadTask off the
 * main thread. The first group is built, copied and published through publishProgress so it shows
 * at once. The second group is then queried and added, and onPostExecute hands the full data set
 * to the adapter. AppAdapter forwards each tick to the base fragment's notifyItemChecked and
 * setAllChecked, and on each setData it reports again any items already marked checked. Row icons
 * come from the item's own drawable when it has one, and from the ImageFetcher, keyed by the
 * item's label, when it does not.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.adapter.ExpandableGroupAdapter;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.PickResourceItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PickAppFragment extends BasePickFragment
		implements ExpandableListView.OnChildClickListener {
	/**
	 * Built in onCreate and bound to listView in createContentView; AppLoadTask reaches both
	 * through its fragment reference on the main thread, so the content view must exist before the
	 * task reports back.
	 */
	private AppAdapter adapter;
	private EmptyExpandableListView listView;
	private ImageFetcher imageLoader;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new AppAdapter(inflater);

		// The placeholder drawable shows while an icon for an item without its own drawable is
		// fetched by its label key.
		imageLoader = ImageFetcher.createFetcher(getActivity());
		imageLoader.setLoadingImage(R.drawable.icon_app_empty);
	}

	@Override
	public void ensureLoaded() {
		super.ensureLoaded();
		// Logged after the base class's ensureLoaded, on every call.
		StatsLogger.logEventWithDefaults("access_pickApp");
	}

	@Override
	protected final void loadOrRestore() {
		super.loadOrRestore();
		// Each call starts a fresh AppLoadTask; nothing here checks for a task already running.
		startLoading();
	}

	@Override
	protected final void startLoading() {
		new AppLoadTask(this).execute();
	}

	/**
	 * Static, holding the fragment through an explicit field. groups and childrenMap collect the
	 * full result on the worker thread. shownGroups and shownChildren are copies taken for the
	 * early progress update, so group 2, added later, reaches the adapter only in onPostExecute.
	 */
	private static final class AppLoadTask extends AsyncTask<Void, Void, Void> {
		ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
		HashMap<ItemGroup, ArrayList<ApkFile>> childrenMap = new HashMap<ItemGroup, ArrayList<ApkFile>>();
		ArrayList<ItemGroup> shownGroups;
		HashMap<ItemGroup, ArrayList<ApkFile>> shownChildren;

		private PickAppFragment fragment;

		public AppLoadTask(PickAppFragment f) {
			this.fragment = f;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return buildAppList();
		}

		private Void buildAppList() {
			FragmentActivity activity = fragment.getActivity();
			// Without an attached activity there is no PackageManager, so both lists stay empty
			// and onPostExecute shows empty type 1.
			if (activity != null) {
				PackageManager packageManager = activity.getPackageManager();

				final ArrayList<ApkFile> apks = new ArrayList<ApkFile>();
				ArrayList<ApkFile> fileList = AppCache.ContactCache.fileList;
				// A non-empty cached list is reused as it is, which skips the package query, the
				// preselection and the sort.
				if (fileList == null || fileList.size() == 0) {
					List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();
					// If the query throws, installedApps stays empty and no installed group is
					// built.
					try {
						installedApps = packageManager
								.getInstalledApplications(0);
					} catch (Exception e) {
					}

					HashSet<String> selectedIds = null;
					boolean hasSelected = false;
					// Preselection applies only when selectedPosition is 14 and stringIds is
					// non-empty; apps whose package names are in that set are ticked below.
					if (SelectionState.selectedPosition == 14) {
						if (SelectionState.stringIds != null
								&& SelectionState.stringIds.size() > 0) {
							selectedIds = SelectionState.stringIds;
							hasSelected = true;
						}
					}
					// Reset after reading, so the preselection affects this load only.
					SelectionState.selectedPosition = -1;

					for (ApplicationInfo info : installedApps) {
						// FLAG_SYSTEM is bit 0, so the masked value is 1 exactly for system apps,
						// and those are skipped.
						boolean isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
						if (!isSystemApp) {
							// A failure on one app, such as reading its label, drops only that
							// app, because it is added to apks only after every field is set.
							try {
								ApkFile af = new ApkFile();
								af.path = info.sourceDir;
								af.name = info.loadLabel(packageManager)
										.toString();
								// label holds the cache key built from the package name;
								// getChildView passes it to the image fetcher for items without an
								// icon.
								af.label = CacheKeys
										.buildPackageKey(info.packageName);
								File file = new File(info.sourceDir);
								// File.length gives the APK size in bytes, or 0 if sourceDir
								// cannot be read.
								af.setSize(file.length());

								apks.add(af);
								if (hasSelected) {
									if (selectedIds.contains(info.packageName)) {
										af.checked = true;
									}
								}
							} catch (Exception e) {
							}
						}
					}

					// sort apks
					Collections.sort(apks, new Comparator<ApkFile>() {

						// Case-insensitive by display name, so "alpha" sorts before "Beta".
						@Override
						public int compare(ApkFile lhs, ApkFile rhs) {
							return lhs.name.compareToIgnoreCase(rhs.name);
						}
					});
				} else {
					// Cached items keep their cached order and checked flags.
					apks.addAll(fileList);
				}

				// group 1
				int appSize = apks.size();
				// The title carries the count: 12 apps give the installed-category string followed
				// by "(12)". No group is added for an empty list.
				if (appSize > 0) {
					String c1Name = activity
							.getString(R.string.pick_app_category_installed)
							+ "(" + appSize + ")";
					ItemGroup group = new ItemGroup(c1Name);
					// The same list object is both the group's items and the map value, so a tick
					// made through either one changes the same ApkFile.
					group.items = apks;
					groups.add(group);
					childrenMap.put(group, apks);
				}

				// The copies are taken before group 2 exists. publishProgress hands them to
				// onProgressUpdate on the main thread, so the installed apps show while the second
				// query runs.
				shownGroups = new ArrayList<ItemGroup>(groups);
				shownChildren = new HashMap<ItemGroup, ArrayList<ApkFile>>(childrenMap);
				publishProgress();

				// group 2, apps not installed on the device
				final ArrayList<ApkFile> fileList2 = IntentHelper
						.queryInstalledApks(packageManager);
				int fileList2Size = fileList2.size();
				if (fileList2Size > 0) {
					String c2Name = activity
							.getString(R.string.pick_app_category_not_installed)
							+ "(" + fileList2Size + ")";
					ItemGroup group = new ItemGroup(c2Name);
					// Sorted by name case-sensitively, so names starting with an uppercase letter
					// come before those starting with a lowercase one.
					Collections.sort(fileList2, new Comparator<ApkFile>() {
						@Override
						public int compare(ApkFile lhs, ApkFile rhs) {
							return lhs.name.compareTo(rhs.name);
						}
					});
					group.items = fileList2;
					groups.add(group);
					childrenMap.put(group, fileList2);
				}
			}
			return null;
		}

		@Override
		protected final void onProgressUpdate(Void... values) {
			// Runs on the main thread with the group-1 copy only. An empty copy switches the empty
			// view to type 1, even though onPostExecute may still add group 2.
			if (shownGroups.size() == 0) {
				fragment.listView.setEmptyType(1);
			}
			fragment.adapter.setData(shownGroups, shownChildren);
			fragment.listView.expandAllGroups();
		}

		@Override
		protected final void onPostExecute(Void result) {
			// The final set replaces the copy. Group 1 is the same object in both, so its checked
			// flags carry over.
			if (groups.size() == 0) {
				fragment.listView.setEmptyType(1);
			}
			fragment.adapter.setData(groups, childrenMap);
			fragment.listView.expandAllGroups();
		}
	}

	@Override
	protected final View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		View contentView = inflater.inflate(R.layout.fragment_pick_apps, container, false);
		
		listView = (EmptyExpandableListView) contentView.findViewById(R.id.exp);
		
		ExpandableListView expListView = listView.getListView();
		// The footer row is added to the inner ExpandableListView before the adapter is set.
		View footerView = inflater.inflate(R.layout.lv_foot, expListView, false);
		expListView.addFooterView(footerView);
		
		// Empty type 2 stays until a load reports; the task switches it to type 1 when it finds no
		// groups.
		listView.setEmptyType(2);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		
		return contentView;
	}

	private final class AppAdapter extends ExpandableGroupAdapter<ApkFile> {
		@Override
		protected void onChildToggled(BaseItem item, boolean isChecked) {
			ApkFile apk = (ApkFile) item;
			setAppChecked(apk, isChecked);
		}

		public AppAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		@Override
		public int getGroupCount() {
			int groupCount = super.getGroupCount();
			return groupCount;
		}

		/**
		 * After the base class stores the data, each group is walked. Every item already marked
		 * checked is reported again through notifyItemChecked and counted. The count is stored in
		 * expandedCounts under the group's index. A group whose items are all checked is marked
		 * checked and passed to setAllChecked. Example: a group of 5 with 2 checked stores 2 and
		 * stays unchecked. An empty item list counts as fully checked, since 0 equals its size.
		 */
		@Override
		public void setData(ArrayList groups, HashMap map) {
			super.setData(groups, map);

			Set<Map.Entry<ItemGroup, ArrayList<ApkFile>>> entries = map.entrySet();
			for (Map.Entry<ItemGroup, ArrayList<ApkFile>> entry : entries) {
				ItemGroup group = entry.getKey();

				ArrayList<ApkFile> fileItems = entry.getValue();
				int checkedCount = 0;
				for (ApkFile apk : fileItems) {
					if (apk.checked) {
						setAppChecked(apk, true);
						checkedCount++;
					}
				}

				// This is the group's index in the groups argument, or -1 if the map holds a group
				// that the list lacks.
				final int groupIndex = groups.indexOf(group);
				expandedCounts.put(groupIndex, checkedCount);

				if (checkedCount == fileItems.size()) {
					group.checked = true;
					onGroupToggled(fileItems, true);
				}
			}

		}

		/**
		 * A group checkbox change ticks or clears every item in that group through the fragment's
		 * setAllChecked.
		 */
		@Override
		protected void onGroupToggled(ArrayList items, boolean isChecked) {
			PickAppFragment.this.setAllChecked(items, isChecked);
		}

		/**
		 * Every single-item change, whether it comes from a click or from setData, reaches the
		 * fragment through this method.
		 */
		private void setAppChecked(ApkFile apk, boolean isChecked) {
			PickAppFragment.this.notifyItemChecked(apk, isChecked);
		}

		/**
		 * Reuses the ItemHolder stored in convertView's tag. The shadow shows only while the group
		 * is expanded, and bindGroupToggle ties the checkbox to this group.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_common_group,
						parent, false);
				ItemHolder holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			}
			ItemGroup itemGroup = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.titleView.setText(itemGroup.name);
			holder.checkBox.setChecked(itemGroup.checked);
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE
					: View.GONE);
			bindGroupToggle(holder.checkBox, groupPosition, itemGroup);
			return convertView;
		}

		@Override
		public final int getChildTypeCount() {
			return 2;
		}

		/**
		 * Type 0 is for items without a flag and type 1 for flagged ones. The list recycles rows
		 * only within one type, so a reused row always has the layout its item needs.
		 */
		@Override
		public final int getChildType(int groupPosition, int childPosition) {
			ApkFile apk = (ApkFile) getChildItem(groupPosition, childPosition);
			return apk.flag == null ? 0 : 1;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The layout is chosen only when a row is inflated; recycled rows rely on
				// getChildType to come back with the matching layout.
				int type = getChildType(groupPosition, childPosition);
				int layoutId = type == 0 ? R.layout.item_pick_app
						: R.layout.item_pick_apk;
				PickResourceItemView itemView = (PickResourceItemView) inflater
						.inflate(layoutId, null);
				AppViewHolder holder = new AppViewHolder(itemView);
				convertView = itemView;
				convertView.setTag(holder);
			}

			AppViewHolder holder = (AppViewHolder) convertView.getTag();
			ApkFile apk = (ApkFile) getChildItem(groupPosition, childPosition);

			PickResourceItemView resourceView = holder.resourceView;
			resourceView.getTitleTV().setText(apk.name);
			resourceView.getContentTV().setText(apk.sizeStr);
			// An item's own drawable wins; otherwise the fetcher loads by label into the same
			// ImageView, showing the placeholder meanwhile.
			if (apk.icon != null) {
				resourceView.getLeftBigImageIV().setImageDrawable(apk.icon);
			} else {
				imageLoader.loadBitmap(apk.label, resourceView.getLeftBigImageIV());
			}

			// flagView is null when the inflated layout has no tvApkFlag view. Text and background
			// are set only for flagged items.
			if (holder.flagView != null) {
				if (apk.flag != null) {
					holder.flagView.setText(apk.flag.textRes);
					holder.flagView
							.setBackgroundResource(apk.flag.iconRes);
				}
			}

			resourceView.getRightActionCB().setChecked(apk.checked);
			// Dividers depend on the row's position in its group and on the group's position among
			// all groups.
			resourceView.updateDividers(childPosition,
					getChildrenCount(groupPosition), groupPosition,
					getGroupCount());
			return convertView;
		}
	}

	/**
	 * Adds the flag label from the apk layout to the common resource holder; the lookup yields
	 * null on layouts without it.
	 */
	private static final class AppViewHolder extends PickResourceHolder {
		public final TextView flagView;
		private final View flagShadow;

		public AppViewHolder(View view) {
			super(view);
			flagView = (TextView) view.findViewById(R.id.tvApkFlag);
			flagShadow = view.findViewById(R.id.vFlagShadow);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning true marks the click as handled; the adapter flips the child at that position.
		adapter.toggleChild(groupPosition, childPosition);
		return true;
	}
}
