/*
 * Lets the user browse folders and pick files and folders for transfer. Each folder is read off
 * the main thread by FileListLoader, which returns the entries sorted folders first. When no path
 * or "/" is given, the loader instead returns one entry per storage volume and adds those volume
 * paths to a static set. onLoadFinished marks entries whose path is already in the shared
 * selection map and swaps them into the adapter. Taps and the up button change the current folder
 * through navigateTo, which restarts loader 0, and taps and checkboxes add or remove paths in the
 * selection map. isSelectable walks up one level per call before falling back to the base class.
 */
package com.belvoto.transfer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.holder.ItemHolder;
import com.belvoto.transfer.model.DataLoader;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.PaddingCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import common.util.Throttle;

public final class PickFileListFragment extends BasePickFragment
  implements LoaderManager.LoaderCallbacks<ArrayList<FileItem>>, View.OnClickListener, AdapterView.OnItemClickListener
{
  private TextView pathView;
  private FileListAdapter adapter;
  /**
   * The folder last opened by navigateTo. It stays null until the first navigation, and "" means
   * the storage list.
   */
  private String currentPath;
  /**
   * Selection shared through AppCache and keyed by file path, so picks survive reloads and moves
   * between folders.
   */
  private HashMap<String, FileItem> selectedFiles;
  /**
   * Copied from the activity's shareLocal flag. When set, folders get no checkbox and a tap on a
   * folder always opens it.
   */
  private boolean onlyFolders;
  /**
   * The first non-empty path a loader was created for. Up navigation stops at this path.
   */
  private String rootPath;
  private EmptyListView emptyListView;

  // Loader finished: marks already selected files and shows the list
  @Override
  public final void onLoadFinished(Loader<ArrayList<FileItem>> loader, ArrayList<FileItem> files)
  {
    // Every load produces new FileItem objects, so the checked state is restored from the
    // selection map by path.
    for (FileItem item : files)
    {
      if (this.selectedFiles.containsKey(item.path))
      {
        item.checked = true;
      }
    }
    this.adapter.files.clear();
    this.adapter.files.addAll(files);
    // Switches the list away from the empty type set in createContentView now that data has
    // arrived.
    this.emptyListView.setEmptyType(1);
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.adapter = new FileListAdapter((LayoutInflater)this.context.getSystemService("layout_inflater"));
    this.selectedFiles = AppCache.NameCache.getNameMap();
    this.onlyFolders = ((PickTransferFileActivity) getActivity()).shareLocal;
  }

  @Override
  protected final void loadOrRestore()
  {
    super.loadOrRestore();
    // The initial arguments hold the starting path and, for the all-files view, the storage
    // records and title. They are cleared afterwards so they serve only this first load.
    getLoaderManager().initLoader(0, this.extraBundle, this);
    this.extraBundle = null;
  }

  @Override
  protected final View createContentView(LayoutInflater inflater, ViewGroup container)
  {
    View view = inflater.inflate(R.layout.fragment_pick_file, container, false);
    this.pathView = (TextView)view.findViewById(R.id.tvPath);
    this.pathView.setOnClickListener(this);
    view.findViewById(R.id.ivUp).setOnClickListener(this);
    this.emptyListView = (EmptyListView)view.findViewById(R.id.lv);
    ListView internalListView = this.emptyListView.getInternalListView();
    internalListView.addFooterView(inflater.inflate(R.layout.lv_foot, internalListView, false));
    this.emptyListView.setAdapter(this.adapter);
    this.emptyListView.setEmptyType(0);
    this.emptyListView.setOnItemClickListener(this);
    return view;
  }

  @Override
  public final void onClick(View view)
  {
    if (!Throttle.allow())
      return;
    switch (view.getId())
    {
    case R.id.ivUp:
      navigateUp();
      break;
    default:
      break;
    }
  }

  // Goes to the parent folder; at a storage root with "/" as root it shows the storage list again
  private boolean navigateUp()
  {
    // Moving up is allowed only below rootPath and below any volume root the loader has recorded.
    // Returns true only when a parent folder was opened; showing the storage list from a root
    // returns false.
    if ((!TextUtils.equals(this.currentPath, this.rootPath)) && (!FileListLoader.getSelectedRoots().contains(this.currentPath)))
    {
      String parentPath = FileUtils.getParentPath(this.currentPath);
      if (!TextUtils.isEmpty(parentPath))
      {
        navigateTo(parentPath);
        return true;
      }
    }
    else if (TextUtils.equals(this.rootPath, "/"))
    {
      // An empty path makes onCreateLoader build a loader that lists the volumes.
      navigateTo("");
    }
    return false;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    FileItem item;
    // Positions past the list, such as the footer row added in createContentView, give no item and
    // are ignored.
    if ((position >= 0) && (position < this.adapter.files.size()))
    {
      item = this.adapter.files.get(position);
    }
    else
    {
      item = null;
    }
    if (item == null)
      return;
    boolean checked;
    if (item.directory)
    {
      // A folder tap opens the folder, unless the folder is checked and folders can be picked, in
      // which case the tap unchecks it. Folders can therefore only be checked through their
      // checkbox.
      if ((this.onlyFolders) || (!item.checked))
      {
        navigateTo(item.path);
        return;
      }
      checked = false;
    }
    else if (!item.checked)
    {
      checked = true;
    }
    else
    {
      checked = false;
    }
    setItemSelected(item, checked);
  }

  private void setItemSelected(FileItem item, boolean checked)
  {
    // On uncheck, item is replaced by the entry removed from the map under the same path, which
    // can be an instance from an earlier listing. That entry is what notifyItemChecked receives.
    item.checked = checked;
    if (checked)
    {
      this.selectedFiles.put(item.path, item);
    }
    else
    {
      item = this.selectedFiles.remove(item.path);
    }
    notifyItemChecked(item, checked);
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public final boolean isSelectable()
  {
    // Example with rootPath "/" and a volume root V. In V/a, one call opens V and returns true. In
    // V, the call opens the storage list and also falls through to the base class. With
    // currentPath "", the call goes straight to the base class.
    return !TextUtils.isEmpty(this.currentPath) && navigateUp() ? true : super.isSelectable();
  }

  private void navigateTo(String path)
  {
    // Restarts loader 0 with the new path. The old listing stays in the adapter until
    // onLoadFinished replaces it.
    Bundle args = new Bundle();
    args.putString("path", path);
    getLoaderManager().restartLoader(0, args, this);
    this.currentPath = path;
    this.pathView.setText(path);
  }

  // Creates the loader for the folder in the "path" argument, or for the storage list
  @Override
  public final Loader<ArrayList<FileItem>> onCreateLoader(int id, Bundle args)
  {
    FragmentActivity activity = getActivity();
    FileListLoader loader;
    if (args != null)
    {
      String path = args.getString("path");
      // Only the first non-empty path becomes rootPath; later navigation never changes it.
      if (TextUtils.isEmpty(this.rootPath) && !TextUtils.isEmpty(path))
      {
        this.rootPath = path;
      }
      this.pathView.setText(path);
      // "/" is handled like a missing path, so the loader lists storage volumes instead of the
      // file system root.
      loader = TextUtils.equals("/", path) ? new FileListLoader(activity, null) : new FileListLoader(activity, path);
    }
    else
    {
      loader = new FileListLoader(activity, null);
    }
    return loader;
  }

  /**
   * The adapter keeps its entries when the loader is reset.
   */
  @Override
  public final void onLoaderReset(Loader<ArrayList<FileItem>> loader)
  {
  }

  private final class FileListAdapter extends BaseAdapter
  {
    /**
     * Refilled in place by onLoadFinished, and list positions index this list directly.
     */
    ArrayList<FileItem> files = new ArrayList<>();
    private LayoutInflater inflater;

    public FileListAdapter(LayoutInflater inflater)
    {
      this.inflater = inflater;
    }

    @Override
    public final int getCount()
    {
      return this.files.size();
    }

    @Override
    public final Object getItem(int position)
    {
      return this.files.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      if (convertView == null)
      {
        convertView = this.inflater.inflate(R.layout.item_pick_file_list, parent, false);
        convertView.setTag(new ItemHolder(convertView));
      }
      ItemHolder holder = (ItemHolder)convertView.getTag();
      final FileItem item = this.files.get(position);
      if (item.directory)
      {
        holder.iconView.setImageResource(R.drawable.icon_resource_files);
        holder.contentView.setVisibility(View.GONE);
        // Folders get a checkbox only when folders can be picked; files always get one.
        holder.checkBox.setVisibility(!PickFileListFragment.this.onlyFolders ? View.VISIBLE : View.GONE);
      }
      else
      {
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.iconView.setImageResource(R.drawable.icon_resource_doc);
        holder.contentView.setVisibility(View.VISIBLE);
        holder.contentView.setText(item.sizeStr);
      }
      holder.titleView.setText(item.name);
      if (holder.checkBox.getVisibility() == View.VISIBLE)
      {
        // The listener is replaced on every bind, so a recycled row toggles the item it now shows.
        holder.checkBox.setCheckedNotify(item.checked, false);
        holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
        {
          @Override
          public final void onCheckChanged(boolean checked)
          {
            PickFileListFragment.this.setItemSelected(item, checked);
          }
        });
      }
      // Spacing is shown above the first row and below the last row.
      holder.setSpacingVisibility(position == 0, position == getCount() - 1);
      return convertView;
    }
  }

  static final class FileListLoader extends DataLoader<ArrayList<FileItem>>
  {
    /**
     * Static, so volume paths recorded by any loader are known to every fragment. navigateUp reads
     * this set to stop at a volume root.
     */
    private static HashSet<String> selectedRoots = new HashSet<>();
    private Activity activity;
    private String path;

    @Override
    public final ArrayList<FileItem> loadInBackground()
    {
      ArrayList<FileItem> files;
      if (!TextUtils.isEmpty(this.path))
      {
        files = new ArrayList<>();
        File dir = new File(this.path);
        // A path that is not a directory, or no longer exists, yields an empty list.
        if (dir.isDirectory())
        {
          files.addAll(FileUtils.listDirectoryFiles(this.activity, dir));
        }
        Collections.sort(files, new FileNameComparator(this));
      }
      else
      {
        // No folder given: list the storage volumes
        files = new ArrayList<>();
        // Key 0 is internal storage and key 1 is external. Empty entries are skipped, so the list
        // holds zero, one or two volumes.
        SparseArray<String> volumes = CommonUtils.getExternalStorageVolumes();
        String internalPath = volumes.get(0);
        if (!TextUtils.isEmpty(internalPath))
        {
          FileItem item = new FileItem();
          item.name = getContext().getString(R.string.internal_storage);
          item.setPath(internalPath);
          files.add(item);
          selectedRoots.add(internalPath);
        }
        String externalPath = volumes.get(1);
        if (!TextUtils.isEmpty(externalPath))
        {
          FileItem item = new FileItem();
          item.name = getContext().getString(R.string.external_storage);
          item.setPath(externalPath);
          files.add(item);
          selectedRoots.add(externalPath);
        }
      }
      return files;
    }

    public FileListLoader(Activity activity, String path)
    {
      super(activity);
      this.activity = activity;
      this.path = path;
    }

    public static HashSet<String> getSelectedRoots()
    {
      return selectedRoots;
    }
  }
}
