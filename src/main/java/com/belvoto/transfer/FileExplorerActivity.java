package com.belvoto.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvoto.R;
import com.belvoto.transfer.model.DataLoader;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.GradientLineDrawable;

import common.util.Throttle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Browses files from the "extra_directory" root, opens files and tallies clicks for a stats event
 * sent on destroy.
 */
public class FileExplorerActivity
  extends FragmentActivity
  implements LoaderManager.LoaderCallbacks<ArrayList<FileItem>>, View.OnClickListener, AdapterView.OnItemClickListener
{
  private TextView pathText;
  private View upButton;
  private File rootDirectory;
  private String rootPath;
  /**
   * From "extra_allowOver". When false, the up button is disabled at the root so browsing stays
   * inside it.
   */
  private boolean allowNavigateAboveRoot;
  private FileExplorerActivity.FileAdapter adapter;
  private File currentDirectory;
  private HashMap<String, Integer> folderClickCounts = new HashMap();
  
  private void navigateTo(File paramFile)
  {
    this.currentDirectory = paramFile;
    if (this.currentDirectory != null) {
      this.pathText.setText(this.currentDirectory.getAbsolutePath());
    } else {
      this.pathText.setText("");
    }
    if (!this.allowNavigateAboveRoot) {
      this.upButton.setEnabled(!TextUtils.equals(this.currentDirectory.getAbsolutePath(), this.rootPath));
    }
    // The path travels in a Bundle under "path", which onCreateLoader reads to build the loader for the
    // new directory.
    Bundle localBundle = new Bundle();
    localBundle.putString("path", paramFile.getAbsolutePath());
    getSupportLoaderManager().restartLoader(0, localBundle, this);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    FlurryAgent.onPageView();
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.act_file_explorer);
    findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
    this.pathText = ((TextView)findViewById(R.id.tvPath));
    findViewById(R.id.ivBack).setOnClickListener(this);
    TextView localTextView = (TextView)findViewById(R.id.tvTitleBarText);
    this.upButton = findViewById(R.id.ivUp);
    this.upButton.setOnClickListener(this);
    EmptyListView localEmptyListView = (EmptyListView)findViewById(R.id.lv);
    this.adapter = new FileExplorerActivity.FileAdapter(getLayoutInflater());
    localEmptyListView.setOnItemClickListener(this);
    localEmptyListView.setAdapter(this.adapter);
    Intent localIntent = getIntent();
    this.allowNavigateAboveRoot = localIntent.getBooleanExtra("extra_allowOver", false);
    String str = localIntent.getStringExtra("extra_directory");
    if (!TextUtils.isEmpty(str))
    {
      this.rootDirectory = new File(str);
      this.rootPath = this.rootDirectory.getAbsolutePath();
      localTextView.setText(this.rootDirectory.getName());
      this.pathText.setText(str);
      this.currentDirectory = this.rootDirectory;
    }
    navigateTo(this.rootDirectory);
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (!Throttle.allow()) {
      return;
    }
    switch (paramView.getId())
    {
    case R.id.ivBack: 
      finish();
      return;
    case R.id.ivUp: 
      navigateTo(this.currentDirectory.getParentFile());
      return;
    default: 
      return;
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    File localFile = ((FileItem)this.adapter.getItem(paramInt)).getFile();
    if (localFile.isDirectory())
    {
      navigateTo(localFile);
      // Directory taps are tallied under "folder" and file taps under their extension, all in
      // folderClickCounts.
      countEvent("folder");
      return;
    }
    FileUtils.openFile((Context)this, localFile);
    countEvent(FileUtils.getFileExtension(localFile));
  }
  
  @Override
  public final Loader<ArrayList<FileItem>> onCreateLoader(int paramInt, Bundle paramBundle)
  {
    return new FileExplorerActivity.FileListLoader(this, paramBundle.getString("path"));
  }
  
  /**
   * Replaces the whole list so rows from the previous directory do not linger.
   */
  @Override
  public final void onLoadFinished(Loader<ArrayList<FileItem>> paramLoader, ArrayList<FileItem> paramObject)
  {
    ArrayList localArrayList = (ArrayList)paramObject;
    FileExplorerActivity.FileAdapter localFileAdapter = this.adapter;
    localFileAdapter.files.clear();
    localFileAdapter.files.addAll(localArrayList);
    localFileAdapter.notifyDataSetChanged();
  }

  @Override
  public final void onLoaderReset(Loader<ArrayList<FileItem>> paramLoader) {}
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // All tallies go out as one event. With no clicks, the event is still sent with no entries.
    StatsLogger.EventBuilder localEventBuilder = new StatsLogger.EventBuilder("event_click_in_folder_page");
    for (Map.Entry<String, Integer> localEntry : this.folderClickCounts.entrySet()) {
      localEventBuilder.put(localEntry.getKey(), localEntry.getValue());
    }
    localEventBuilder.send();
  }
  
  private void countEvent(String paramString)
  {
    // A first occurrence stores 1 and later ones add 1, so three taps on one extension leave 3
    // under that key.
    Integer localInteger = (Integer)this.folderClickCounts.get(paramString);
    if (localInteger == null) {
      this.folderClickCounts.put(paramString, 1);
    } else {
      this.folderClickCounts.put(paramString, localInteger.intValue() + 1);
    }
  }
  
  public final class FileViewHolder
  {
    public TextView nameText;
    public ImageView icon;
    public TextView sizeText;
    
    public FileViewHolder(View paramView)
    {
      this.nameText = ((TextView)paramView.findViewById(R.id.itemTVName));
      this.icon = ((ImageView)paramView.findViewById(R.id.itemCover));
      this.sizeText = ((TextView)paramView.findViewById(R.id.itemTVSize));
    }
  }
  
  private final class FileAdapter
    extends BaseAdapter
  {
    ArrayList<FileItem> files = new ArrayList<>();
    private LayoutInflater inflater;
    
    public FileAdapter(LayoutInflater paramLayoutInflater)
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
        paramView = this.inflater.inflate(R.layout.item_file_explorer, paramViewGroup, false);
        paramView.setTag(new FileViewHolder(paramView));
      }
      FileViewHolder localFileViewHolder = (FileViewHolder)paramView.getTag();
      FileItem localFileItem = (FileItem)this.files.get(paramInt);
      if (localFileItem.directory)
      {
        localFileViewHolder.icon.setImageResource(R.drawable.icon_item_folder);
        localFileViewHolder.sizeText.setVisibility(View.GONE);
      }
      else
      {
        localFileViewHolder.icon.setImageResource(R.drawable.icon_item_file);
        localFileViewHolder.sizeText.setVisibility(View.VISIBLE);
        localFileViewHolder.sizeText.setText(localFileItem.sizeStr);
      }
      localFileViewHolder.nameText.setText(localFileItem.name);
      return paramView;
    }
  }
  
  /**
   * Lists the non-hidden children of path, folders first, then by name ignoring case. A path that
   * is not a directory gives an empty list.
   */
  static final class FileListLoader
    extends DataLoader<ArrayList<FileItem>>
  {
    private String path;
    
    @Override
    public final ArrayList<FileItem> loadInBackground()
    {
      ArrayList<FileItem> localArrayList = new ArrayList<>();
      File localFile = new File(this.path);
      if (localFile.isDirectory())
      {
        File[] arrayOfFile = localFile.listFiles();
        // listFiles() returns null on an I/O error or when access is denied, which leaves the list
        // empty.
        if (arrayOfFile != null) {
          for (File localChild : arrayOfFile) {
            if (!localChild.isHidden()) {
              localArrayList.add(new FileItem(localChild));
            }
          }
        }
      }
      Collections.sort(localArrayList, new Comparator<FileItem>()
      {
        @Override
        public int compare(FileItem paramFileItem1, FileItem paramFileItem2)
        {
          // folders are listed before files
          if (paramFileItem1.directory != paramFileItem2.directory) {
            return paramFileItem1.directory ? -1 : 1;
          }
          // Ignoring case, "b.txt" sorts between "A.txt" and "C.txt".
          return paramFileItem1.name.compareToIgnoreCase(paramFileItem2.name);
        }
      });
      return localArrayList;
    }
    
    public FileListLoader(Context paramContext, String paramString)
    {
      super(paramContext);
      this.path = paramString;
    }
  }
}
