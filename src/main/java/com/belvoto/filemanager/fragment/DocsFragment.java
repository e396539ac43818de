/*
 * Shows document files grouped into expandable sections, loaded once in the background on the
 * first resume. loadData asks DiskScanner for a map from group name to files, wraps each name in
 * an ItemGroup and sorts the groups. It then passes the groups and a group-to-files map to
 * DocsAdapter inside a DocsData. A child tap opens the file or, in select mode, toggles its
 * selection through the base BaseSelectableAdapter, and onSelectionCleared clears that selection.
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
import com.belvoto.transfer.holder.DocItemHolder;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.FileTypeComparator2;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DocsFragment extends BaseExplorerFragment
		implements ExpandableListView.OnChildClickListener
{

	DocsAdapter adapter;
	EmptyExpandableListView listView;
	/**
	 * Set on the first onResume, so later resumes keep the loaded groups without scanning the disk
	 * again.
	 */
	private boolean loaded;

	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
		adapter = new DocsAdapter(layoutInflater);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (!loaded)
		{
			loaded = true;
			loadDataDeferred();
		}
	}

	@Override
	public final void loadData()
	{
		super.loadData();
		new AsyncTask()
		{
			@Override
			protected final Object doInBackground(Object[] params)
			{
				ArrayList arraylist = new ArrayList();
				HashMap<ItemGroup, ArrayList<FileItem>> hashmap1 = new HashMap<ItemGroup, ArrayList<FileItem>>();
				HashMap<String, ArrayList<FileItem>> hashmap = new HashMap<String, ArrayList<FileItem>>();
				// DiskScanner fills hashmap in place, keyed by group name.
				new DiskScanner().getDocsCount(hashmap);
				if (hashmap.size() > 0)
				{
					for (Map.Entry<String, ArrayList<FileItem>> entry : hashmap.entrySet())
					{
						String key = entry.getKey();
						ArrayList<FileItem> value = entry.getValue();
						ItemGroup itemgroup = new ItemGroup(key);
						arraylist.add(itemgroup);
						// The same file list is stored in hashmap1 and on itemgroup.items, so both
						// refer to one list.
						hashmap1.put(itemgroup, value);
						itemgroup.items = value;
						Iterator<FileItem> iterator = value.iterator();
						while (iterator.hasNext())
						{
							// Every document item is given type 18 before it reaches the adapter.
							iterator.next().type = 18;
						}
					}
				}
				// HashMap iteration has no fixed order, so the groups are sorted with
				// FileTypeComparator2 to fix their display order.
				Collections.sort(arraylist, new FileTypeComparator2());
				DocsData data = new DocsData();
				data.groups = arraylist;
				data.groupItems = hashmap1;
				return data;
			}

			@Override
			protected final void onPostExecute(Object obj)
			{
				DocsData data = (DocsData) obj;
				// Skips the update when the fragment has lost its activity during the scan.
				if (getActivity() != null && data != null)
				{
					ArrayList<ItemGroup> arraylist = data.groups;
					HashMap<ItemGroup, ArrayList<FileItem>> hashmap = data.groupItems;
					if (arraylist == null || arraylist.size() == 0)
					{
						listView.setEmptyType(1);
					}
					// setData runs even when there are no groups; expandAllGroups follows so each
					// section shows its children without a tap.
					adapter.setData(arraylist, hashmap);
					listView.expandAllGroups();
				}
			}
		}.execute(new Context[] {
			getActivity()
		});
	}

	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		View view = layoutinflater.inflate(R.layout.fragment_pick_audio, viewgroup, false);
		listView = (EmptyExpandableListView) view.findViewById(R.id.lvAudio);
		listView.setNoContentTextRes(R.string.no_files);
		ExpandableListView expandableListView = listView.getListView();
		// The footer is added before setAdapter, the order that older ListView versions require
		// for header and footer views.
		expandableListView.addFooterView(layoutinflater.inflate(R.layout.lv_foot, expandableListView, false));
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle)
	{
		super.onViewCreated(view, bundle);
		setTitleRes(R.string.docs);
	}

	@Override
	public final boolean isTitleVisible()
	{
		return false;
	}

	@Override
	public final boolean onChildClick(ExpandableListView expandablelistview, View view, int i, int j, long l)
	{
		FileItem item = adapter.getItemAt(i, j);
		if (selectMode)
		{
			adapter.toggleChildSelection(item, i);
		} else
		if (Throttle.allow() && FileUtils.openFile(context, item.getFile()))
		{
			markNavigationShown();
		}
		return true;
	}

	@Override
	protected final void onSelectionCleared()
	{
		super.onSelectionCleared();
		adapter.clearSelection();
	}

	private final class DocsAdapter extends BaseExplorerFragment.BaseSelectableAdapter<FileItem>
	{
		public DocsAdapter(LayoutInflater layoutInflater)
		{
			super(layoutInflater);
		}

		@Override
		public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewgroup)
		{
			int visible = 0;
			if (view == null)
			{
				view = inflater.inflate(R.layout.item_pick_common_group, viewgroup, false);
				view.setTag(new ItemHolder(view));
			}
			ItemGroup group = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) view.getTag();
			// The title is the group name followed by its child count, so a group "x" with 3 files
			// reads "x(3)".
			holder.titleView.setText(group.name + "(" + getChildrenCount(groupPosition) + ")");
			holder.checkBox.setChecked(group.checked);
			// 0 and 8 are View.VISIBLE and View.GONE, so the shadow shows only under an expanded
			// group.
			holder.shadowView.setVisibility(!isExpanded ? 8 : visible);
			bindGroupCheckbox(holder.checkBox, group, groupPosition);
			return view;
		}

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewgroup)
		{
			boolean last = true;
			if (view == null)
			{
				view = inflater.inflate(R.layout.item_pick_doc_list, viewgroup, false);
				DocItemHolder docHolder = new DocItemHolder(view, R.drawable.icon_resource_doc);
				docHolder.checkBox.setClickable(true);
				view.setTag(docHolder);
			}
			FileItem item = (FileItem) getItemAt(groupPosition, childPosition);
			DocItemHolder holder = (DocItemHolder) view.getTag();
			holder.bind(item.name, item.path);
			holder.checkBox.setChecked(item.checked);
			// last is always true, so the third argument is true only for children of the final
			// group; the first two arguments mark the group's first and last child.
			holder.updateBackground(childPosition == 0, isLastChild, groupPosition != getGroupCount() - 1 ? false : last);
			bindChildCheckbox(holder.checkBox, item, groupPosition);
			return view;
		}
	}

	/**
	 * Carries the scan result from doInBackground to onPostExecute.
	 */
	static final class DocsData
	{
		ArrayList<ItemGroup> groups;
		HashMap<ItemGroup, ArrayList<FileItem>> groupItems;
	}

}
