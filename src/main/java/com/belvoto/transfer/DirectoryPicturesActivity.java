/*
 * Shows a grid of pictures passed in through the launching intent, lets the user tick them one by
 * one or all at once, and returns the ticked paths to the caller as the activity result. The
 * adapter holds the picture list and a running count of checked items. It calls back into the
 * activity to keep the select-all box and the send button in step. Tapping a cell opens a
 * full-screen viewer on the same list; when the viewer returns, its checked paths are applied back
 * onto the list, and a result code of 3 sends at once.
 */
package com.belvoto.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.widget.EmptyView;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.TitleBar;

import common.util.Throttle;

import java.util.ArrayList;
import java.util.HashSet;

public class DirectoryPicturesActivity
  extends BaseActivity
  implements AdapterView.OnItemClickListener, PaddingCheckBox.OnCheckChangedListener
{
  /**
   * Total seeded from the "selected_count" extra, so it can include selections made outside this
   * list. It moves with every check change made here or in the adapter, and is passed on to the
   * image viewer.
   */
  int selectedCount;
  private DirectoryPicturesActivity.PictureAdapter adapter;
  /**
   * When false, the send button stays visible once shown, even if nothing is checked. It is read
   * from "allow_hide_send" (default true), and only when the list is non-empty.
   */
  private boolean allowHideSend;
  private EmptyView emptyView;
  private GridView gridView;
  private Picture lastClickedItem;
  private ArrayList<Picture> pictures;
  private PaddingCheckBox selectAllCheckBox;
  private View sendButton;
  
  /**
   * Returns RESULT_OK (-1) with the checked paths, then closes.
   */
  private void sendAndFinish()
  {
    setResultWithPaths(-1);
    finish();
  }
  
  /**
   * Packs the checked paths under "data". Both send (-1) and back (0) use it, so the caller
   * receives the current selection either way.
   */
  private void setResultWithPaths(int resultCode)
  {
    Intent data = new Intent();
    data.putExtra("data", this.adapter.getCheckedPaths());
    setResult(resultCode, data);
  }
  
  /**
   * Called from the adapter when its checked count reaches or leaves the total, to mirror that
   * state in the select-all box.
   */
  final void setSelectAllChecked(boolean checked)
  {
    this.selectAllCheckBox.setCheckedNotify(checked, false);
  }
  
  /**
   * Showing always takes effect; hiding does so only when allowHideSend is true.
   */
  final void setSendButtonVisible(boolean visible)
  {
    if (visible)
    {
      this.sendButton.setVisibility(View.VISIBLE);
      return;
    }
    if (this.allowHideSend) {
      this.sendButton.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void onBackPressed()
  {
    setResultWithPaths(0);
    super.onBackPressed();
  }
  
  /**
   * Select-all handler. It changes selectedCount only for pictures whose state actually flips:
   * with 5 items, 2 of them checked and selectedCount 2, checking all adds 3 to give 5.
   * checkedCount is then set to the full count or to zero rather than recounted.
   */
  @Override
  public final void onCheckChanged(boolean checked)
  {
    int count = this.adapter.items.size();
    int j = 0;
    while (j < count)
    {
      Picture picture = this.adapter.items.get(j);
      if (picture.checked != checked) {
        this.selectedCount += checked ? 1 : -1;
      }
      picture.checked = checked;
      j += 1;
    }
    this.adapter.checkedCount = 0;
    if (checked) {
      this.adapter.checkedCount = this.adapter.getCount();
    }
    this.adapter.notifyDataSetChanged();
    setSendButtonVisible(checked);
  }
  
  @Override
  public void onClick(View view)
  {
    // Drops taps that Throttle rejects before the base handler sees them.
    if (!Throttle.allow()) {
      return;
    }
    super.onClick(view);
    switch (view.getId())
    {
    case R.id.ivBack: 
      onBackPressed();
      return;
    case R.id.btnSend: 
      sendAndFinish();
      return;
    default: 
      return;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_directory_pictures);
    findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
    findViewById(R.id.ivBack).setOnClickListener(this);
    this.selectAllCheckBox = ((PaddingCheckBox)findViewById(R.id.cbSelectAll));
    this.selectAllCheckBox.setOnCheckChangedListener(this);
    this.gridView = ((GridView)findViewById(R.id.gv));
    this.adapter = new DirectoryPicturesActivity.PictureAdapter(this, getLayoutInflater());
    this.gridView.setAdapter(this.adapter);
    this.gridView.setOnItemClickListener(this);
    this.emptyView = ((EmptyView)findViewById(R.id.vEmpty));
    this.sendButton = findViewById(R.id.btnSend);
    this.sendButton.setOnClickListener(this);
    Intent intent = getIntent();
    String path = intent.getStringExtra("path");
    if (!TextUtils.isEmpty(path)) {
      ((TitleBar)findViewById(R.id.titleBar)).setTitle(path);
    }
    this.selectedCount = intent.getIntExtra("selected_count", 0);
    try
    {
      // A missing "pics" extra makes size() throw, which the catch turns into finish().
      this.pictures = ((ArrayList)intent.getSerializableExtra("pics"));
      if (this.pictures.size() > 0)
      {
        // The adapter shares this same list object, so check changes made through the adapter are
        // also seen in pictures.
        this.adapter.items = this.pictures;
        this.adapter.checkedCount = 0;
        int count = this.pictures.size();
        // Counts the pictures already checked on arrival, so later increments in setItemChecked
        // start from the right value.
        int i = 0;
        while (i < count)
        {
          if (this.pictures.get(i).checked) {
            this.adapter.checkedCount += 1;
          }
          i += 1;
        }
        // Ticked only when every picture arrived checked: 4 of 4 ticks it, while 3 of 4 leaves it
        // clear.
        this.adapter.activity.setSelectAllChecked(this.adapter.checkedCount == count);
        this.adapter.notifyDataSetChanged();
        this.emptyView.setVisibility(View.GONE);
        this.gridView.setVisibility(View.VISIBLE);
        this.allowHideSend = intent.getBooleanExtra("allow_hide_send", true);
        // Shows the send button up front, whatever number of pictures is checked.
        if (intent.getBooleanExtra("default_send_display", false)) {
          this.sendButton.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        // For an empty list only the empty view's type is set; the send settings are not read.
        this.emptyView.setEmptyType(1);
      }
    }
    catch (Exception e)
    {
      finish();
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (!Throttle.allow()) {
      return;
    }
    Picture picture = (Picture)this.adapter.getItem(position);
    // The viewer gets the whole list, the tapped position and the running selectedCount. Request
    // code 10 marks its result for onActivityResult.
    Intent intent = ActivityLauncher.createImageReaderIntent(this, this.adapter.items, position, this.selectedCount);
    startActivityForResult(intent, 10);
    this.lastClickedItem = picture;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 10)
    {
      // Reconciles each picture with the viewer's returned paths. Only pictures that differ are
      // flipped, through setItemChecked, so both counters and the select-all and send controls
      // stay in step.
      ArrayList checkedPaths = (ArrayList)data.getSerializableExtra("result_checked_paths");
      int count = this.adapter.items.size();
      int i = 0;
      while (i < count)
      {
        Picture picture = this.adapter.items.get(i);
        if (picture.checked != checkedPaths.contains(picture.path)) {
          this.adapter.setItemChecked(picture, !picture.checked);
        }
        i += 1;
      }
      // Result code 3 is what the viewer sets from its send button, so the selection is sent on
      // from here as well.
      if (resultCode == 3) {
        sendAndFinish();
      }
    }
  }
  
  /**
   * Grid adapter over the shared picture list. It owns checkedCount and updates the activity's
   * selectedCount and controls whenever an item changes.
   */
  private static final class PictureAdapter
    extends BaseAdapter
  {
    /**
     * Number of checked items. setItemChecked compares it with getCount to drive select-all, and
     * with zero to drive the send button.
     */
    int checkedCount;
    DirectoryPicturesActivity activity;
    private final ImageFetcher imageLoader;
    private ImageLoadOption options;
    
    public PictureAdapter(DirectoryPicturesActivity activity, LayoutInflater inflater)
    {
      this.activity = activity;
      this.inflater = inflater;
      ImageCache imageCache = ImageCache.create(new ImageCache.ImageCacheConfigBuilder(activity.getApplicationContext(), "directory"));
      this.imageLoader = ImageFetcher.createFetcher(activity.getApplicationContext(), imageCache);
      int i = activity.getResources().getDisplayMetrics().widthPixels;
      // Square cell size for three columns: screen width minus 6 dp, divided by 3. For example,
      // 1080 px with 6 dp converting to 18 px gives (1080 - 18) / 3 = 354 px.
      i = (i - CommonUtils.dpToPx(activity, 6.0F)) / 3;
      this.options = new ImageLoadOption();
      this.options.scaleIncreaseFactor = 1;
      this.options.requestImgWidth = i;
      this.options.requestImgHeight = i;
    }
    
    /**
     * A HashSet, so duplicate paths collapse into one entry.
     */
    public final HashSet<String> getCheckedPaths()
    {
      HashSet<String> paths = new HashSet<>();
      int count = this.items.size();
      int i = 0;
      while (i < count)
      {
        Picture picture = this.items.get(i);
        if (picture.checked) {
          paths.add(picture.path);
        }
        i += 1;
      }
      return paths;
    }
    
    private LayoutInflater inflater;
    
    /**
     * Does nothing when the state already matches, so counts never double. Select-all ticks when
     * checkedCount reaches the total and clears only on leaving it: with 4 items, 4→3 clears it
     * and 3→2 leaves it. The send button is touched only when crossing zero: 0→1 shows it, 1→0
     * hides it.
     */
    public final void setItemChecked(Picture picture, boolean checked)
    {
      if (picture.checked != checked)
      {
        if (checked) {
          this.activity.selectedCount += 1;
        } else {
          this.activity.selectedCount -= 1;
        }
        picture.checked = checked;
        int previousCount = this.checkedCount;
        this.checkedCount = (checked ? previousCount + 1 : previousCount - 1);
        int count = getCount();
        if (this.checkedCount == count) {
          this.activity.setSelectAllChecked(true);
        } else if (previousCount == count) {
          this.activity.setSelectAllChecked(false);
        }
        if ((previousCount == 0) || (this.checkedCount == 0)) {
          this.activity.setSendButtonVisible(this.checkedCount > 0);
        }
        notifyDataSetChanged();
      }
    }
    
    @Override
    public final int getCount()
    {
      return this.items.size();
    }
    
    @Override
    public final Object getItem(int position)
    {
      return this.items.get(position);
    }
    
    @Override
    public final long getItemId(int position)
    {
      return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      // Cells are recycled through the holder tag. Each bind replaces the checkbox listener so
      // that it refers to this position's picture.
      if (convertView == null)
      {
        convertView = this.inflater.inflate(R.layout.item_picture_gridview_item, parent, false);
        convertView.setTag(new DirectoryPicturesActivity.PictureViewHolder(convertView));
      }
      final Picture picture = this.items.get(position);
      final DirectoryPicturesActivity.PictureViewHolder holder = (DirectoryPicturesActivity.PictureViewHolder)convertView.getTag();
      boolean checked = picture.checked;
      holder.checkBox.setChecked(checked);
      holder.icon.setSelected(checked);
      holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
      {
        @Override
        public final void onCheckChanged(boolean isChecked)
        {
          // Toggles from the model's state rather than the isChecked argument, and syncs both
          // views before the counts are updated.
          boolean newChecked = !picture.checked;
          holder.icon.setSelected(newChecked);
          holder.checkBox.setChecked(newChecked);
          DirectoryPicturesActivity.PictureAdapter.this.setItemChecked(picture, newChecked);
        }
      });
      // Loads at the cell size worked out in the constructor.
      this.imageLoader.loadBitmap(picture.path, this.options, holder.icon);
      return convertView;
    }
    
    ArrayList<Picture> items = new ArrayList<>();
  }
  
  /**
   * Caches the icon and checkbox lookups once per inflated cell.
   */
  private static final class PictureViewHolder
  {
    public PaddingCheckBox checkBox;
    public ImageView icon;
    
    public PictureViewHolder(View view)
    {
      this.icon = ((ImageView)view.findViewById(R.id.ivItemIcon));
      this.checkBox = ((PaddingCheckBox)view.findViewById(R.id.itemCB));
    }
  }
}
