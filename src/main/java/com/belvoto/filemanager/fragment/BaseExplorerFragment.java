/*
 * Base fragment for the explorer screens hosted by FileExplorerActivity. It keeps the activity
 * from onAttach until onDetach, and most of its calls to the activity check for null first, so
 * calls made while detached do nothing. When the "isFromDrawer" argument is set, loadDataDeferred
 * runs loadData 300 ms later on a handler, and onDestroy drops any pending callbacks. Selection
 * state is selectMode plus selectedItems: setItemSelected keeps the two in step, and the inner
 * adapter keeps per-group counts and group check flags in step with the item checks.
 */
package com.belvoto.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.transfer.adapter.DrawerMenuAdapter;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public abstract class BaseExplorerFragment extends Fragment {
	/**
	 * Items that are currently checked. Because it is a set, selecting the same item twice keeps
	 * one entry, so the count shown in the title stays right.
	 */
	public HashSet<BaseItem> selectedItems = new HashSet<BaseItem>();

	/**
	 * Application context taken in onAttach, so it outlives the activity. It is null before
	 * attach.
	 */
	protected Context context;

	protected boolean selectMode;
	private String title;
	/**
	 * Read in onCreate from the "isFromDrawer" argument. It stays false when there are no
	 * arguments.
	 */
	protected boolean fromDrawer = false;
	/**
	 * Set in onAttach and cleared in onDetach. Null checks on it turn calls made while detached
	 * into no-ops.
	 */
	protected FileExplorerActivity activity;

	/**
	 * Used only to delay loadData. The fragment creates it, so it is bound to the thread that
	 * creates the fragment.
	 */
	private Handler handler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (null != arguments) {
			fromDrawer = arguments.getBoolean("isFromDrawer", false);
		}
	}
	
	/**
	 * load data deferred, if from drawer.
	 * Called in fragment's onResume.
	 */
	protected final void loadDataDeferred() {
		// From the drawer, loadData runs 300 ms later on the handler. Otherwise it runs at once on
		// the calling thread.
		if (fromDrawer) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			}, 300);
		} else {
			loadData();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != handler) {
			// Passing null removes every pending callback and message, so a deferred loadData
			// cannot run after destroy.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a FileExplorerActivity.
		this.activity = (FileExplorerActivity) activity;
		context = this.activity.getApplicationContext();
	}

	/**
	 * load data
	 */
	public void loadData() {
		// Subclasses call super first, so each reload starts with no selection. The items' own
		// checked flags are not reset here.
		selectMode = false;
		selectedItems.clear();
	}

	public final void openDrawer() {
		if (null != activity) {
			// Only asks the activity to refresh its file list. Does nothing while detached.
			activity.refreshFileList();
		}
	}
	
	protected final void populateSidebar() {
		if (null == activity) return;
		// The drawer fragment must be present under navigation_drawer, because its adapter is used
		// below.
		NavigationDrawerFragment drawerFg = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		ArrayList<DrawerMenuAdapter.MenuItem> menuList = new ArrayList<DrawerMenuAdapter.MenuItem>();

		// Entries are added in display order. Single-argument entries carry only a label, and the
		// others add an icon, a flag and a numeric id. The ids do not follow list order: 13 comes
		// between 7 and 8, 15 is last, and 2 and 14 are absent.
		menuList.add(new DrawerMenuAdapter.MenuItem(R.string.filemanager_sidebar_menu_local));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_home, R.string.filemanager_sidebar_menu_home, true, 0));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_storage, R.string.filemanager_sidebar_menu_phone_storage, true, 1));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_search, R.string.filemanager_sidebar_menu_search, false, 3));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.string.filemanager_sidebar_menu_library));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_filemanager_movie, R.string.filemanager_sidebar_menu_videos, true, 4));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_music, R.string.filemanager_sidebar_menu_music, true, 5));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_image, R.string.filemanager_sidebar_menu_pictures, true, 6));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_doc, R.string.filemanager_sidebar_menu_docs, true, 7));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_apk, R.string.filemanager_sidebar_menu_apks, true, 13));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_file_kind_history, R.string.filemanager_sidebar_menu_history, true, 8));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_filemanager_download, R.string.filemanager_sidebar_menu_downloads, false, 9));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.string.filemanager_sidebar_menu_tools));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_tshare, R.string.filemanager_sidebar_menu_tshare, false, 10));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.string.filemanager_sidebar_menu_others));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_facebook, R.string.filemanager_sidebar_menu_like_us_on_fb, true, 11));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_rate, R.string.filemanager_sidebar_menu_rate_us, true, 12));
		menuList.add(new DrawerMenuAdapter.MenuItem(R.drawable.icon_sidebar_feedback, R.string.filemanager_sidebar_menu_feedback, false, 15));

		// Replaces the adapter's items with this list each time it is called.
		drawerFg.drawerAdapter.setItems(menuList);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != activity) {
			if (null != activity.shadowView) {
				activity.shadowView.setVisibility(View.VISIBLE);
			}
			// Reports this fragment to the activity on every resume, not only the first.
			activity.onFragmentChanged(this);
		}
	}

	public void onDetach() {
		super.onDetach();
		// Clearing the reference here is what makes the null checks in the other methods skip
		// their work after detach.
		activity = null;
	}

	/**
	 * navigate to fragment
	 * 
	 * @param pathOrflag
	 * @param params
	 */
	protected final void navigateTo(String pathOrflag, Bundle params) {
		if (null != activity) {
			activity.openFolder(pathOrflag, params);
		}
	}

	protected void runOnUi(Runnable run) {
		if (null != activity) {
			// While detached the runnable is dropped, not queued for later.
			activity.runOnUiThread(run);
		}
	}

	/**
	 * set fragment title
	 * 
	 * @param title
	 */
	protected final void setTitleText(CharSequence title) {
		if (null != activity) {
			activity.setTitle(title);
		}
		// Only the first title is kept. Later calls, such as the selected-count titles, change the
		// activity title, but getTitle still returns the first one.
		if (null == this.title) {
			this.title = title.toString();
		}
	}
	
	public String getTitle() {
		return title;
	}

	protected final void markNavigationShown() {
		if (null != activity) {
			// Sets the activity's operationDone flag. HistoryFragment calls this after a file
			// opens.
			activity.operationDone = true;
		}
	}

	/**
	 * set fragment title with resource id
	 * 
	 * @param resId
	 */
	protected final void setTitleRes(int resId) {
		// getString needs the fragment to be attached.
		setTitleText(getString(resId));
	}

	/**
	 * @return whether fragment will keep the title
	 */
	public boolean isTitleVisible() {
		return true;
	}

	/**
	 * @return handle click back event
	 */
	public boolean canGoBack() {
		return true;
	}

	/**
	 * @return whether the back press was used
	 */
	public boolean onBackPressed() {
		// The back press counts as used only when it ended selection mode.
		return exitSelectionMode();
	}

	/**
	 * Hook run by exitSelectionMode after the set is cleared. The default does nothing.
	 */
	protected void onSelectionCleared() {

	}

	/**
	 * exit selection mode if in selection mode.
	 * 
	 * @return whether in multi selection mode
	 */
	public boolean exitSelectionMode() {
		if (selectMode) {
			selectMode = false;
			// Unchecks every selected item before the set is cleared, so the item flags and the
			// set agree. After that the subclass hook and the activity are told.
			Iterator<BaseItem> it = selectedItems.iterator();
			while (it.hasNext()) {
				it.next().checked = false;
			}
			selectedItems.clear();
			onSelectionCleared();
			activity.exitSelectionMode();
			return true;
		}
		return false;
	}

	/**
	 * @return whether can enter selection mode
	 */
	public boolean isSelectable() {
		return false;
	}

	public boolean isNavigable() {
		return true;
	}
	public final boolean isSelectionMode() {
		return selectMode;
	}

	/**
	 * toggle one item select status
	 * 
	 * @param item
	 * @param selected
	 */
	protected final void setItemSelected(BaseItem item, boolean selected) {
		// The previous mode is kept so the activity is told only when the mode flips. Selecting
		// the first item goes false to true and calls updateSelectionUi(true). Removing the last
		// one empties the set, goes back to false and calls updateSelectionUi(false). Removing an
		// item that is not in the set changes nothing.
		boolean prevSelectMode = selectMode;
		if (selected) {
			selectedItems.add(item);
			selectMode = true;
		} else {
			selectedItems.remove(item);

			if (selectedItems.size() == 0) {
				selectMode = false;
			}
		}

		if (selectMode != prevSelectMode) {
			activity.updateSelectionUi(selectMode);
		}

		// The count title is set only while in select mode. Leaving select mode does not restore
		// the old title here.
		if (selectMode) { // update title
			// The selected count fills the resource pattern through MessageFormat. With three
			// items checked, the pattern is formatted with 3.
			setTitleText(MessageFormat.format(getString(R.string.filemanager_title_x_files_selected), selectedItems.size()));
		}
	}

	/**
	 * Expandable-list adapter with ItemGroup headers and T children, looked up in childrenByGroup
	 * by group object. selectedCounts tracks how many children of each group position are checked,
	 * and decides when a group's checkbox turns on or off.
	 */
	abstract protected class BaseSelectableAdapter<T extends BaseItem> extends BaseExpandableListAdapter {

		protected ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
		protected LayoutInflater inflater;
		protected HashMap<ItemGroup, ArrayList<T>> childrenByGroup = new HashMap<ItemGroup, ArrayList<T>>();

		/**
		 * Keyed by group position. SparseIntArray returns 0 for a missing key, so a group not seen
		 * yet counts as none selected.
		 */
		private SparseIntArray selectedCounts = new SparseIntArray();

		public BaseSelectableAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		/**
		 * clear all selected
		 */
		public final void clearSelection() {
			// Resets only the group flags and counts. The children's flags are reset by
			// exitSelectionMode.
			for (ItemGroup group : groups) {
				group.checked = false;
			}
			selectedCounts.clear();
			notifyDataSetChanged();
		}

		/**
		 * set data
		 * 
		 * @param groups
		 * @param childrenByGroup
		 */
		public final void setData(ArrayList<ItemGroup> groups, HashMap<ItemGroup, ArrayList<T>> childrenByGroup) {
			// The lists are stored as given. Counts are cleared because the positions may now
			// point to other groups.
			this.groups = groups;
			this.childrenByGroup = childrenByGroup;
			selectedCounts.clear();
			notifyDataSetChanged();
		}

		protected final T getItemAt(int groupPosition, int childPosition) {
			// Unlike getChildrenCount, this throws NullPointerException for a group with no list
			// in the map.
			return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<T> list = childrenByGroup.get(groups.get(groupPosition));
			// A group with no child list counts as empty.
			return null == list ? 0 : list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions serve as ids, so hasStableIds returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		protected final void bindGroupCheckbox(View checkbox, final ItemGroup group, final int groupPosition) {
			checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flips the group, then passes each child whose flag differs through
					// setItemSelected, so the fragment's set and title follow. The count becomes
					// all or none. Iterates group.items, so it must hold the same children as
					// childrenByGroup.
					boolean checked = !group.checked;
					group.checked = checked;
					for (BaseItem child : group.items) {
						if (child.checked != checked) {
							child.checked = checked;
							setItemSelected(child, checked);
						}
					}
					selectedCounts.put(groupPosition, checked ? group.items.size() : 0);
					notifyDataSetChanged();
				}
			});
		}

		protected final void bindChildCheckbox(View checkbox, final BaseItem item, final int groupPosition) {
			checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checkbox clicks take the same path as list clicks in select mode.
					toggleChildSelection(item, groupPosition);
				}
			});
		}

		public final void toggleChildSelection(BaseItem item, int groupPosition) {
			boolean checked = !item.checked;
			item.checked = checked;
			setItemSelected(item, checked);

			int prevSelectedCount = selectedCounts.get(groupPosition);
			// Example with 3 children: checking the last raises the count from 2 to 3 and sets the
			// group flag. Unchecking one from 3 gives 2, and because prevSelectedCount equals
			// childCount the group flag is cleared. Counts in between leave the flag unchanged.
			int selectedCount = checked ? (prevSelectedCount + 1) : (prevSelectedCount - 1);
			selectedCounts.put(groupPosition, selectedCount);
			ItemGroup group = groups.get(groupPosition);
			int childCount = group.items.size();

			if (prevSelectedCount == childCount) {
				group.checked = false;
			} else if (selectedCount == childCount) {
				group.checked = true;
			}
			notifyDataSetChanged();
		}
	}
}
