/*
 * A small file browser that starts at the directory given in "extra_directory", lists its
 * non-hidden entries with folders first, and opens files through FileUtils.openFile. Each
 * navigation restarts loader 0 with the new path. FileListLoader reads the directory in the
 * background, and onLoadFinished copies the result into the adapter. Taps are tallied per kind,
 * "folder" or file extension, and sent as one stats event when the activity is destroyed.
 */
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

public class FileExplorerActivity
  extends FragmentActivity
  implements LoaderManager.LoaderCallbacks<ArrayList<FileItem>>, View.OnClickListener, AdapterView.OnItemClickListener
{
  private TextView pathText;
  private View upButton;
  private File rootDirectory;
  private String rootPath;
  /**
   * From "extra_allowOver". When false, the up button is disabled at the root path; when true, the
   * button's enabled state is never changed here.
   */
  private boolean allowNavigateAboveRoot;
  private FileExplorerActivity.FileAdapter adapter;
  private File currentDirectory;
  /**
   * Tap counts keyed by "folder" or file extension; countEvent fills it and onDestroy sends it.
   */
  private HashMap<String, Integer> folderClickCounts = new HashMap();
  
  /**
   * Updates the path label and the up button, then reloads. restartLoader makes each call load the
   * new path instead of reusing data from the earlier load.
   */
  private void navigateTo(File directory)
  {
    this.currentDirectory = directory;
    if (this.currentDirectory != null) {
      this.pathText.setText(this.currentDirectory.getAbsolutePath());
    } else {
      this.pathText.setText("");
    }
    if (!this.allowNavigateAboveRoot) {
      // Compares absolute paths as strings. With root /sdcard/DCIM, the button is enabled in
      // /sdcard/DCIM/Camera and disabled back at /sdcard/DCIM.
      this.upButton.setEnabled(!TextUtils.equals(this.currentDirectory.getAbsolutePath(), this.rootPath));
    }
    // The path travels in a Bundle under "path", which onCreateLoader reads to build the loader for the
    // new directory.
    Bundle args = new Bundle();
    args.putString("path", directory.getAbsolutePath());
    getSupportLoaderManager().restartLoader(0, args, this);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    FlurryAgent.onPageView();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_file_explorer);
    findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
    this.pathText = ((TextView)findViewById(R.id.tvPath));
    findViewById(R.id.ivBack).setOnClickListener(this);
    TextView titleText = (TextView)findViewById(R.id.tvTitleBarText);
    this.upButton = findViewById(R.id.ivUp);
    this.upButton.setOnClickListener(this);
    EmptyListView listView = (EmptyListView)findViewById(R.id.lv);
    this.adapter = new FileExplorerActivity.FileAdapter(getLayoutInflater());
    listView.setOnItemClickListener(this);
    listView.setAdapter(this.adapter);
    Intent intent = getIntent();
    this.allowNavigateAboveRoot = intent.getBooleanExtra("extra_allowOver", false);
    String path = intent.getStringExtra("extra_directory");
    if (!TextUtils.isEmpty(path))
    {
      this.rootDirectory = new File(path);
      this.rootPath = this.rootDirectory.getAbsolutePath();
      // The title shows only the root folder's name, while the path label shows the full path as
      // given.
      titleText.setText(this.rootDirectory.getName());
      this.pathText.setText(path);
      this.currentDirectory = this.rootDirectory;
    }
    navigateTo(this.rootDirectory);
  }
  
  @Override
  public void onClick(View view)
  {
    if (!Throttle.allow()) {
      return;
    }
    switch (view.getId())
    {
    case R.id.ivBack: 
      finish();
      return;
    case R.id.ivUp: 
      // Goes to the parent of the current directory, however that directory was reached.
      navigateTo(this.currentDirectory.getParentFile());
      return;
    default: 
      return;
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Directories open in place and count as "folder"; any other file is opened and counted under
    // its extension.
    File file = ((FileItem)this.adapter.getItem(position)).getFile();
    if (file.isDirectory())
    {
      navigateTo(file);
      countEvent("folder");
      return;
    }
    FileUtils.openFile(this, file);
    countEvent(FileUtils.getFileExtension(file));
  }
  
  @Override
  public final Loader<ArrayList<FileItem>> onCreateLoader(int id, Bundle args)
  {
    // The path comes from the bundle that navigateTo builds.
    return new FileExplorerActivity.FileListLoader(this, args.getString("path"));
  }
  
  @Override
  public final void onLoadFinished(Loader<ArrayList<FileItem>> loader, ArrayList<FileItem> files)
  {
    // Replaces the adapter's list contents in place; the adapter keeps its own list object.
    this.adapter.files.clear();
    this.adapter.files.addAll(files);
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public final void onLoaderReset(Loader<ArrayList<FileItem>> loader) {}
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Sends one event per destroy, with one entry per distinct key, even when nothing was tapped.
    StatsLogger.EventBuilder event = new StatsLogger.EventBuilder("event_click_in_folder_page");
    for (Map.Entry<String, Integer> entry : this.folderClickCounts.entrySet()) {
      event.put(entry.getKey(), entry.getValue());
    }
    event.send();
  }
  
  /**
   * The first occurrence stores 1 and each later one adds 1. For example, folder, pdf, folder
   * gives folder=2 and pdf=1.
   */
  private void countEvent(String key)
  {
    Integer count = this.folderClickCounts.get(key);
    if (count == null) {
      this.folderClickCounts.put(key, 1);
    } else {
      this.folderClickCounts.put(key, count.intValue() + 1);
    }
  }
  
  public final class FileViewHolder
  {
    public TextView nameText;
    public ImageView icon;
    public TextView sizeText;
    
    public FileViewHolder(View view)
    {
      this.nameText = ((TextView)view.findViewById(R.id.itemTVName));
      this.icon = ((ImageView)view.findViewById(R.id.itemCover));
      this.sizeText = ((TextView)view.findViewById(R.id.itemTVSize));
    }
  }
  
  private final class FileAdapter
    extends BaseAdapter
  {
    ArrayList<FileItem> files = new ArrayList<>();
    private LayoutInflater inflater;
    
    public FileAdapter(LayoutInflater inflater)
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
        convertView = this.inflater.inflate(R.layout.item_file_explorer, parent, false);
        convertView.setTag(new FileViewHolder(convertView));
      }
      FileViewHolder holder = (FileViewHolder)convertView.getTag();
      FileItem item = this.files.get(position);
      // Folders show no size; files show their preformatted sizeStr.
      if (item.directory)
      {
        holder.icon.setImageResource(R.drawable.icon_item_folder);
        holder.sizeText.setVisibility(View.GONE);
      }
      else
      {
        holder.icon.setImageResource(R.drawable.icon_item_file);
        holder.sizeText.setVisibility(View.VISIBLE);
        holder.sizeText.setText(item.sizeStr);
      }
      holder.nameText.setText(item.name);
      return convertView;
    }
  }
  
  static final class FileListLoader
    extends DataLoader<ArrayList<FileItem>>
  {
    private String path;
    
    @Override
    public final ArrayList<FileItem> loadInBackground()
    {
      ArrayList<FileItem> files = new ArrayList<>();
      File dir = new File(this.path);
      // A path that is missing or is not a directory yields an empty list. listFiles can return
      // null on an I/O error, hence the null check.
      if (dir.isDirectory())
      {
        File[] children = dir.listFiles();
        if (children != null) {
          for (File child : children) {
            if (!child.isHidden()) {
              files.add(new FileItem(child));
            }
          }
        }
      }
      // Within each group, names sort case-insensitively: "b", "A", "c" become "A", "b", "c".
      Collections.sort(files, new Comparator<FileItem>()
      {
        @Override
        public int compare(FileItem first, FileItem second)
        {
          // folders are listed before files
          if (first.directory != second.directory) {
            return first.directory ? -1 : 1;
          }
          return first.name.compareToIgnoreCase(second.name);
        }
      });
      return files;
    }
    
    public FileListLoader(Context context, String path)
    {
      super(context);
      this.path = path;
    }
  }
}
