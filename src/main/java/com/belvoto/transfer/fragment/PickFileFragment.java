/*
 * Lets the user pick documents or archives found on disk, grouped by the keys of a scan map into
 * an expandable list. The kind comes from the package-level field type (0 for documents, any other
 * value for archives). It is read in onCreate for the row icon, and in ensureLoaded and FileLoader
 * to choose which cache and scan to use. ensureLoaded runs once per instance: it shows groups
 * already cached in AppCache, or it starts FileLoader. FileLoader reuses or performs the disk
 * scan, builds sorted groups, caches them, and hands them to showResults through onLoadFinished.
 * Item and group ticks are forwarded to the base fragment's notifyItemChecked and setAllChecked.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belvoto.R;
import com.belvoto.transfer.adapter.ExpandableGroupAdapter;
import com.belvoto.transfer.holder.DocItemHolder;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.FileTypeComparator;
import com.belvoto.transfer.utils.FileTypeComparator2;
import com.belvoto.transfer.widget.EmptyExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 文件选择界面
 */
public class PickFileFragment extends BasePickFragment
		implements LoaderManager.LoaderCallbacks<Void>, ExpandableListView.OnChildClickListener {
	private FileAdapter adapter;

	/**
	 * 文件大类 0文档 1压缩包
	 */
	int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// FileAdapter receives the icon drawable id, not the kind, as its type. type must be set
		// before onCreate runs, or the document icon is used.
		adapter = new FileAdapter(inflater, type == 0 ? R.drawable.icon_resource_doc
				: R.drawable.icon_resource_zip);
	}

	@Override
	public void ensureLoaded() {
		super.ensureLoaded();
		
		// loaded2 lets the rest of this method run once per fragment instance, however often
		// ensureLoaded is called.
		if(loaded2) {
			return;
		}
		
		loaded2 = true;
		if (type == 0) {
			// Both the group list and the map must be cached for the loader to be skipped; if
			// either is null, the loader rebuilds them.
			groups = AppCache.DeviceCache.deviceList;
			childMap = AppCache.DeviceCache.deviceFileMap;
		} else {
			groups = AppCache.FileListCache.deviceList;
			childMap = AppCache.FileListCache.deviceFileMap;
		}
		
		if (groups == null || childMap == null) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			showResults(groups, childMap);
		}
	}
	
	@Override
	protected final View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		// Reuses the audio-picking layout and its lvAudio list.
		View contentView = inflater.inflate(R.layout.fragment_pick_audio, container, false);

		emptyList = (EmptyExpandableListView) contentView.findViewById(R.id.lvAudio);
		emptyList.setNoContentTextRes(R.string.no_content);
		
		ExpandableListView expListView = emptyList.getListView();
		View footerView = inflater.inflate(R.layout.lv_foot, expListView, false);
		// The footer is added to the inner ExpandableListView before the adapter is set.
		expListView.addFooterView(footerView);
		
		emptyList.setAdapter(adapter);
		emptyList.setOnChildClickListener(this);
		
		return contentView;
	}

	@Override
	public Loader<Void> onCreateLoader(int id, Bundle args) {
		return new FileLoader(context, type);
	}

	@Override
	public void onLoadFinished(Loader<Void> loader, Void data) {
		// The loader's result is Void; the data travels in the loader's groups and groupMap
		// fields.
		FileLoader fl = (FileLoader) loader;
		showResults(fl.groups, fl.groupMap);
	}

	@Override
	public void onLoaderReset(Loader<Void> loader) {
	}
	
	/**
	 * type here is the drawable id from onCreate, passed on to every DocItemHolder.
	 */
	private final class FileAdapter extends ExpandableGroupAdapter<FileItem> {
		private int type;

		@Override
		protected void onChildToggled(BaseItem item, boolean isChecked) {
			FileItem fileItem = (FileItem) item;
			PickFileFragment.this.notifyItemChecked(fileItem, isChecked);
		}

		public FileAdapter(LayoutInflater inflater, int type) {
			super(inflater);
			this.type = type;
		}

		@Override
		protected void onGroupToggled(ArrayList items, boolean isChecked) {
			PickFileFragment.this.setAllChecked(items, isChecked);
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
			ItemGroup itemGroup = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) convertView.getTag();
			// The title appends the child count: a group named Downloads with 3 files reads
			// "Downloads(3)".
			holder.titleView.setText(itemGroup.name + "(" + getChildrenCount(groupPosition) + ")");
			holder.checkBox.setChecked(itemGroup.checked);
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE
					: View.GONE);
			bindGroupToggle(holder.checkBox, groupPosition, itemGroup);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (View) inflater.inflate(
						R.layout.item_pick_doc_list, parent, false);
				// ViewHolder
				DocItemHolder holder = new DocItemHolder(convertView, type);
				// The checkbox is made non-clickable so taps reach the list row, where
				// onChildClick toggles the item.
				holder.checkBox.setClickable(false);
				convertView.setTag(holder);
			}

			FileItem file = (FileItem) getChildItem(groupPosition, childPosition);
			DocItemHolder holder = (DocItemHolder) convertView.getTag();
			holder.bind(file.name, file.sizeStr);
			holder.checkBox.setChecked(file.checked);
			// The background depends on whether the row is first or last in its group and whether
			// its group is the last one.
			holder.updateBackground(childPosition == 0, isLastChild,
					groupPosition == getGroupCount() - 1);
			return convertView;
		}

	}

	/**
	 * 获取磁盘上的文档或压缩包
	 */
	private static final class FileLoader extends AsyncTaskLoader {
		/**
		 * Rebuilt on every load and read by onLoadFinished after the result is delivered.
		 */
		ArrayList<ItemGroup> groups;
		HashMap<ItemGroup, ArrayList<FileItem>> groupMap;
		private int type;

		public FileLoader(Context context, int type) {
			super(context);
			this.type = type;
		}

		@Override
		protected final void onStartLoading() {
			// Every start forces a new load. The disk scan itself is cached in AppCache, so later
			// loads only rebuild the groups from it.
			forceLoad();
		}

		@Override
		public final Object loadInBackground() {
			groups = new ArrayList<ItemGroup>();
			groupMap = new HashMap<ItemGroup, ArrayList<FileItem>>();

			HashMap<String, ArrayList<FileItem>> cloneMap;
			if (type == 0) {
				// 文档类型
				cloneMap = AppCache.DeviceCache.fileMap;
				// The scan map is cached after the first scan and reused by later loads of the
				// same kind; documents and archives have separate caches.
				if (cloneMap == null) {
					cloneMap = new HashMap<String, ArrayList<FileItem>>();
					DiskScanner diskScanner = new DiskScanner();
					diskScanner.getDocsCount(cloneMap);
					AppCache.DeviceCache.fileMap = cloneMap;
				}
			} else {
				// 压缩包类型
				cloneMap = AppCache.FileListCache.fileMap;
				if (cloneMap == null) {
					cloneMap = new HashMap<String, ArrayList<FileItem>>();
					DiskScanner diskScanner = new DiskScanner();
					diskScanner.getPackagesCount(cloneMap);
					AppCache.FileListCache.fileMap = cloneMap;
				}
			}

			// Files are tagged 18 when type is 0 and 16 otherwise; the value is written into every
			// FileItem below.
			int fileType = type == 0 ? 18 : 16;

			int size = cloneMap.size();

			// An empty scan leaves groups empty, and the group caches are not written.
			if (size > 0) {
				ArrayList<String> parentKeys = new ArrayList<String>();
				HashMap<String, String> childKeys = new HashMap<String, String>();
				HashMap<String, ItemGroup> keyGroupMap = new HashMap<String, ItemGroup>();

				Set<Map.Entry<String, ArrayList<FileItem>>> entries = cloneMap
						.entrySet();
				for (Map.Entry<String, ArrayList<FileItem>> entry : entries) {
					String key = entry.getKey();
					parentKeys.add(key);

					ArrayList<FileItem> fileItems = entry.getValue();
					
					// Each map key becomes one group's name. The group's items, the groupMap value
					// and the scan-cache entry are the same list, so they share the same FileItem
					// objects and checked flags.
					ItemGroup group = new ItemGroup(key);
					groups.add(group);

					keyGroupMap.put(key, group);
					groupMap.put(group, fileItems);

					// set sub type for file
					group.items = fileItems;
					
					for (FileItem fileItem : fileItems) {
						fileItem.type = fileType;
					}
				}

				// Sorted with a different comparator for each kind, then stored as the group
				// caches that ensureLoaded checks.
				if (type == 0) {
					Collections.sort(groups, new FileTypeComparator2());

					AppCache.DeviceCache.deviceList = groups;
					AppCache.DeviceCache.deviceFileMap = groupMap;
				} else {
					Collections.sort(groups, new FileTypeComparator());

					AppCache.FileListCache.deviceList = groups;
					AppCache.FileListCache.deviceFileMap = groupMap;
				}
			}

			return null;
		}

		/**
		 * Narrows the raw loader's result to Void; loadInBackground always returns null.
		 */
		@Override
		protected final Object onLoadInBackground() {
			return (Void) super.onLoadInBackground();
		}
	}

	/**
	 * 显示查询结果
	 */
	private void showResults(
			ArrayList<ItemGroup> groups,
			HashMap<ItemGroup, ArrayList<FileItem>> results) {
		// A null or empty group list switches the empty view to type 1. setData is still called
		// with that list, and every group is then expanded.
		if (groups == null) {
			emptyList.setEmptyType(1);
		} else {
			int size = groups.size();
			if (size == 0) {
				emptyList.setEmptyType(1);
			}
		}
		
		adapter.setData(groups, results);
		emptyList.expandAllGroups();
	}

	/**
	 * Set only in ensureLoaded, from the AppCache entries that match type.
	 */
	private ArrayList<ItemGroup> groups;
	private HashMap<ItemGroup, ArrayList<FileItem>> childMap;
	private EmptyExpandableListView emptyList;
	private boolean loaded2;
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning true marks the click as handled; the adapter flips the child at that position.
		adapter.toggleChild(groupPosition, childPosition);
		return true;
	}
}
