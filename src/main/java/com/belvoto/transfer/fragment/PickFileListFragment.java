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
import com.belvoto.transfer.model.BaseItem;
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
  private String currentPath;
  private HashMap<String, FileItem> selectedFiles;
  private boolean onlyFolders;
  private String rootPath;
  private EmptyListView emptyListView;

  // Loader finished: marks already selected files and shows the list
  @Override
  public final void onLoadFinished(Loader<ArrayList<FileItem>> paramLoader, ArrayList<FileItem> paramObject)
  {
    ArrayList localList = (ArrayList) paramObject;
    for (FileItem localFileItem : (ArrayList<FileItem>) localList)
    {
      if (this.selectedFiles.containsKey(localFileItem.path))
      {
        localFileItem.checked = true;
      }
    }
    FileListAdapter localAdapter = this.adapter;
    localAdapter.files.clear();
    localAdapter.files.addAll(localList);
    PickFileListFragment.this.emptyListView.setEmptyType(1);
    localAdapter.notifyDataSetChanged();
  }

  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.adapter = new FileListAdapter((LayoutInflater)this.context.getSystemService("layout_inflater"));
    this.selectedFiles = AppCache.NameCache.getNameMap();
    this.onlyFolders = ((PickTransferFileActivity) getActivity()).shareLocal;
  }

  @Override
  protected final void loadOrRestore()
  {
    super.loadOrRestore();
    getLoaderManager().initLoader(0, this.extraBundle, this);
    this.extraBundle = null;
  }

  @Override
  protected final View createContentView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
  {
    View localView = paramLayoutInflater.inflate(R.layout.fragment_pick_file, paramViewGroup, false);
    this.pathView = (TextView)localView.findViewById(R.id.tvPath);
    this.pathView.setOnClickListener(this);
    localView.findViewById(R.id.ivUp).setOnClickListener(this);
    this.emptyListView = (EmptyListView)localView.findViewById(R.id.lv);
    ListView internalListView = this.emptyListView.getInternalListView();
    internalListView.addFooterView(paramLayoutInflater.inflate(R.layout.lv_foot, internalListView, false));
    this.emptyListView.setAdapter(this.adapter);
    this.emptyListView.setEmptyType(0);
    this.emptyListView.setOnItemClickListener(this);
    return localView;
  }

  @Override
  public final void onClick(View paramView)
  {
    if (!Throttle.allow())
      return;
    switch (paramView.getId())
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
      navigateTo("");
    }
    return false;
  }

  @Override
  public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    FileListAdapter localAdapter = this.adapter;
    FileItem localFileItem;
    if ((paramInt >= 0) && (paramInt < localAdapter.files.size()))
    {
      localFileItem = localAdapter.files.get(paramInt);
    }
    else
    {
      localFileItem = null;
    }
    if (localFileItem == null)
      return;
    boolean bool;
    if (localFileItem.directory)
    {
      if ((this.onlyFolders) || (!localFileItem.checked))
      {
        navigateTo(localFileItem.path);
        return;
      }
      bool = false;
    }
    else if (!localFileItem.checked)
    {
      bool = true;
    }
    else
    {
      bool = false;
    }
    setItemSelected(localFileItem, bool);
  }

  private void setItemSelected(FileItem paramFileItem, boolean paramBoolean)
  {
    paramFileItem.checked = paramBoolean;
    if (paramBoolean)
    {
      this.selectedFiles.put(paramFileItem.path, paramFileItem);
    }
    else
    {
      paramFileItem = this.selectedFiles.remove(paramFileItem.path);
    }
    notifyItemChecked((BaseItem) paramFileItem, paramBoolean);
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public final boolean isSelectable()
  {
    return !TextUtils.isEmpty(this.currentPath) && navigateUp() ? true : super.isSelectable();
  }

  private void navigateTo(String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("path", paramString);
    getLoaderManager().restartLoader(0, localBundle, this);
    this.currentPath = paramString;
    this.pathView.setText(paramString);
  }

  // Creates the loader for the folder in the "path" argument, or for the storage list
  @Override
  public final Loader<ArrayList<FileItem>> onCreateLoader(int paramId, Bundle paramBundle)
  {
    FragmentActivity localActivity = getActivity();
    FileListLoader localLoader;
    if (paramBundle != null)
    {
      String str1 = paramBundle.getString("path");
      if (TextUtils.isEmpty(this.rootPath) && !TextUtils.isEmpty(str1))
      {
        this.rootPath = str1;
      }
      this.pathView.setText(str1);
      localLoader = TextUtils.equals("/", str1) ? new FileListLoader(localActivity, null) : new FileListLoader(localActivity, str1);
    }
    else
    {
      localLoader = new FileListLoader(localActivity, null);
    }
    return localLoader;
  }

  @Override
  public final void onLoaderReset(Loader<ArrayList<FileItem>> paramLoader)
  {
  }

  private final class FileListAdapter extends BaseAdapter
  {
    ArrayList<FileItem> files = new ArrayList<>();
    private LayoutInflater inflater;

    public FileListAdapter(LayoutInflater paramLayoutInflater)
    {
      this.inflater = paramLayoutInflater;
    }

    @Override
    public final int getCount()
    {
      return this.files.size();
    }

    @Override
    public final Object getItem(int paramInt)
    {
      return this.files.get(paramInt);
    }

    @Override
    public final long getItemId(int paramInt)
    {
      return paramInt;
    }

    @Override
    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      if (paramView == null)
      {
        paramView = this.inflater.inflate(R.layout.item_pick_file_list, paramViewGroup, false);
        paramView.setTag(new ItemHolder(paramView));
      }
      ItemHolder localItemHolder = (ItemHolder)paramView.getTag();
      final FileItem localFileItem = this.files.get(paramInt);
      if (localFileItem.directory)
      {
        localItemHolder.iconView.setImageResource(R.drawable.icon_resource_files);
        localItemHolder.contentView.setVisibility(8);
        localItemHolder.checkBox.setVisibility(!PickFileListFragment.this.onlyFolders ? 0 : 8);
      }
      else
      {
        localItemHolder.checkBox.setVisibility(0);
        localItemHolder.iconView.setImageResource(R.drawable.icon_resource_doc);
        localItemHolder.contentView.setVisibility(0);
        localItemHolder.contentView.setText(localFileItem.sizeStr);
      }
      localItemHolder.titleView.setText(localFileItem.name);
      PaddingCheckBox localCheckBox = localItemHolder.checkBox;
      if (localCheckBox.getVisibility() == 0)
      {
        localCheckBox.setCheckedNotify(localFileItem.checked, false);
        localCheckBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
        {
          @Override
          public final void onCheckChanged(boolean paramBoolean)
          {
            PickFileListFragment.this.setItemSelected(localFileItem, paramBoolean);
          }
        });
      }
      localItemHolder.setSpacingVisibility(paramInt == 0, paramInt == getCount() - 1);
      return paramView;
    }
  }

  static final class FileListLoader extends DataLoader<ArrayList<FileItem>>
  {
    private static HashSet<String> selectedRoots = new HashSet<>();
    private Activity activity;
    private String path;

    @Override
    public final ArrayList<FileItem> loadInBackground()
    {
      ArrayList localList;
      if (!TextUtils.isEmpty(this.path))
      {
        localList = new ArrayList<>();
        File localFile = new File(this.path);
        if (localFile.isDirectory())
        {
          localList.addAll(FileUtils.listDirectoryFiles(this.activity, localFile));
        }
        Collections.sort(localList, new FileNameComparator(this));
      }
      else
      {
        // No folder given: list the storage volumes
        localList = new ArrayList<>();
        SparseArray<String> localSparseArray = CommonUtils.getExternalStorageVolumes();
        String str1 = localSparseArray.get(0);
        if (!TextUtils.isEmpty(str1))
        {
          FileItem localFileItem = new FileItem();
          localFileItem.name = getContext().getString(R.string.internal_storage);
          localFileItem.setPath(str1);
          localList.add(localFileItem);
          selectedRoots.add(str1);
        }
        String str2 = localSparseArray.get(1);
        if (!TextUtils.isEmpty(str2))
        {
          FileItem localFileItem = new FileItem();
          localFileItem.name = getContext().getString(R.string.external_storage);
          localFileItem.setPath(str2);
          localList.add(localFileItem);
          selectedRoots.add(str2);
        }
      }
      return localList;
    }

    public FileListLoader(Activity paramActivity, String paramString)
    {
      super(paramActivity);
      this.activity = paramActivity;
      this.path = paramString;
    }

    public static HashSet<String> getSelectedRoots()
    {
      return selectedRoots;
    }
  }
}
