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

/**
 * Grid of one directory's pictures with a checkbox per item and a select-all box. It hands the
 * checked paths back as a HashSet under "data".
 */
public class DirectoryPicturesActivity
  extends BaseActivity
  implements AdapterView.OnItemClickListener, PaddingCheckBox.OnCheckChangedListener
{
  /**
   * Running selection total, seeded from the "selected_count" extra and moved by setItemChecked.
   * It is passed on to the image reader.
   */
  int selectedCount;
  private DirectoryPicturesActivity.PictureAdapter adapter;
  private boolean allowHideSend;
  private EmptyView emptyView;
  private GridView gridView;
  private Picture lastClickedItem;
  private ArrayList<Picture> pictures;
  private PaddingCheckBox selectAllCheckBox;
  private View sendButton;
  
  private void sendAndFinish()
  {
    // -1 is Activity.RESULT_OK, so the caller applies the returned paths.
    setResultWithPaths(-1);
    finish();
  }
  
  private void setResultWithPaths(int paramInt)
  {
    Intent localIntent = new Intent();
    // Paths are attached on every exit, including back with result 0 (RESULT_CANCELED), so the
    // caller can always read the current checks.
    localIntent.putExtra("data", this.adapter.getCheckedPaths());
    setResult(paramInt, localIntent);
  }
  
  final void setSelectAllChecked(boolean paramBoolean)
  {
    // Passing false updates the box without calling onCheckChanged, which would otherwise re-check
    // or clear every item.
    this.selectAllCheckBox.setCheckedNotify(paramBoolean, false);
  }
  
  final void setSendButtonVisible(boolean paramBoolean)
  {
    if (paramBoolean)
    {
      this.sendButton.setVisibility(View.VISIBLE);
      return;
    }
    // Hiding is allowed only while "allow_hide_send" is true (its default). Otherwise the button
    // stays visible once shown.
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
   * Select-all was toggled, so every item takes the new state and checkedCount jumps straight to
   * all or zero.
   */
  @Override
  public final void onCheckChanged(boolean paramBoolean)
  {
    DirectoryPicturesActivity.PictureAdapter localPictureAdapter = this.adapter;
    int i = localPictureAdapter.items.size();
    int j = 0;
    while (j < i)
    {
      Picture localPicture = (Picture)localPictureAdapter.items.get(j);
      if (localPicture.checked != paramBoolean) {
        this.selectedCount += paramBoolean ? 1 : -1;
      }
      localPicture.checked = paramBoolean;
      j += 1;
    }
    localPictureAdapter.checkedCount = 0;
    if (paramBoolean) {
      localPictureAdapter.checkedCount = localPictureAdapter.getCount();
    }
    localPictureAdapter.notifyDataSetChanged();
    setSendButtonVisible(paramBoolean);
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Clicks that Throttle rejects are ignored, so rapid taps do not send or go back twice.
    if (!Throttle.allow()) {
      return;
    }
    super.onClick(paramView);
    switch (paramView.getId())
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
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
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
    Intent localIntent = getIntent();
    String str = localIntent.getStringExtra("path");
    if (!TextUtils.isEmpty(str)) {
      ((TitleBar)findViewById(R.id.titleBar)).setTitle(str);
    }
    this.selectedCount = localIntent.getIntExtra("selected_count", 0);
    try
    {
      // Any failure reading "pics" finishes the activity. An absent extra gives null, and size()
      // then throws.
      this.pictures = ((ArrayList)localIntent.getSerializableExtra("pics"));
      if (this.pictures.size() > 0)
      {
        DirectoryPicturesActivity.PictureAdapter localPictureAdapter = this.adapter;
        ArrayList<Picture> localArrayList = this.pictures;
        localPictureAdapter.items = localArrayList;
        // Counts the pictures the caller already checked, so select-all and later increments start
        // from the right value. For example, 3 checked out of 3 ticks select-all.
        localPictureAdapter.checkedCount = 0;
        int k = localArrayList.size();
        int i = 0;
        while (i < k)
        {
          if (localArrayList.get(i).checked) {
            localPictureAdapter.checkedCount += 1;
          }
          i += 1;
        }
        localPictureAdapter.activity.setSelectAllChecked(localPictureAdapter.checkedCount == k);
        localPictureAdapter.notifyDataSetChanged();
        this.emptyView.setVisibility(View.GONE);
        this.gridView.setVisibility(View.VISIBLE);
        // These extras are read only when the list is non-empty.
        this.allowHideSend = localIntent.getBooleanExtra("allow_hide_send", true);
        if (localIntent.getBooleanExtra("default_send_display", false)) {
          this.sendButton.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        this.emptyView.setEmptyType(1);
      }
    }
    catch (Exception localException)
    {
      finish();
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    if (!Throttle.allow()) {
      return;
    }
    Picture localPicture = (Picture)this.adapter.getItem(paramInt);
    Intent localIntent = ActivityLauncher.createImageReaderIntent(this, this.adapter.items, paramInt, this.selectedCount);
    // Request code 10 identifies the image reader's result in onActivityResult.
    startActivityForResult(localIntent, 10);
    this.lastClickedItem = localPicture;
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    if (paramInt1 == 10)
    {
      ArrayList localArrayList = (ArrayList)paramIntent.getSerializableExtra("result_checked_paths");
      DirectoryPicturesActivity.PictureAdapter localPictureAdapter = this.adapter;
      int j = localPictureAdapter.items.size();
      int i = 0;
      while (i < j)
      {
        Picture localPicture = (Picture)localPictureAdapter.items.get(i);
        // The reader returns checked paths. Only items whose state differs are toggled, so each
        // counter moves once per real change.
        if (localPicture.checked != localArrayList.contains(localPicture.path)) {
          localPictureAdapter.setItemChecked(localPicture, !localPicture.checked);
        }
        i += 1;
      }
      // The reader sets result 3 when its send button is pressed, so sending there also sends and
      // finishes here.
      if (paramInt2 == 3) {
        sendAndFinish();
      }
    }
  }
  
  /**
   * Holds the pictures and checkedCount, the number of checked items, which drives select-all and
   * the send button.
   */
  private static final class PictureAdapter
    extends BaseAdapter
  {
    int checkedCount;
    DirectoryPicturesActivity activity;
    private final ImageFetcher imageLoader;
    private ImageLoadOption options;
    
    public PictureAdapter(DirectoryPicturesActivity paramDirectoryPicturesActivity, LayoutInflater paramLayoutInflater)
    {
      this.activity = paramDirectoryPicturesActivity;
      this.inflater = paramLayoutInflater;
      ImageCache localImageCache = ImageCache.create(new ImageCache.ImageCacheConfigBuilder(paramDirectoryPicturesActivity.getApplicationContext(), "directory"));
      this.imageLoader = ImageFetcher.createFetcher(paramDirectoryPicturesActivity.getApplicationContext(), localImageCache);
      int i = paramDirectoryPicturesActivity.getResources().getDisplayMetrics().widthPixels;
      // Three columns share the screen width minus 6dp. For example, at 1080px wide with 6dp as
      // 18px, (1080 - 18) / 3 = 354px square thumbnails.
      i = (i - CommonUtils.dpToPx(paramDirectoryPicturesActivity, 6.0F)) / 3;
      this.options = new ImageLoadOption();
      this.options.scaleIncreaseFactor = 1;
      this.options.requestImgWidth = i;
      this.options.requestImgHeight = i;
    }
    
    /**
     * A set, so each path is returned once.
     */
    public final HashSet<String> getCheckedPaths()
    {
      HashSet<String> localHashSet = new HashSet<>();
      int j = this.items.size();
      int i = 0;
      while (i < j)
      {
        Picture localPicture = (Picture)this.items.get(i);
        if (localPicture.checked) {
          localHashSet.add(localPicture.path);
        }
        i += 1;
      }
      return localHashSet;
    }
    
    private LayoutInflater inflater;
    
    public final void setItemChecked(Picture paramPicture, boolean paramBoolean)
    {
      // Does nothing when the state is unchanged, keeping both counters in step with the flags.
      if (paramPicture.checked != paramBoolean)
      {
        if (paramBoolean) {
          this.activity.selectedCount += 1;
        } else {
          this.activity.selectedCount -= 1;
        }
        paramPicture.checked = paramBoolean;
        int j = this.checkedCount;
        this.checkedCount = (paramBoolean ? j + 1 : j - 1);
        // Select-all is ticked on reaching every item and cleared only when leaving that state,
        // not on every click.
        int i = getCount();
        if (this.checkedCount == i) {
          this.activity.setSelectAllChecked(true);
        } else if (j == i) {
          this.activity.setSelectAllChecked(false);
        }
        // The send button changes only when the count crosses zero: 0 to 1 shows it, and 1 to 0
        // hides it.
        if ((j == 0) || (this.checkedCount == 0)) {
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
    public final Object getItem(int paramInt)
    {
      return this.items.get(paramInt);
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
        paramView = this.inflater.inflate(R.layout.item_picture_gridview_item, paramViewGroup, false);
        paramView.setTag(new DirectoryPicturesActivity.PictureViewHolder(paramView));
      }
      final Picture localPicture = (Picture)this.items.get(paramInt);
      final DirectoryPicturesActivity.PictureViewHolder localPictureViewHolder = (DirectoryPicturesActivity.PictureViewHolder)paramView.getTag();
      boolean bool1 = localPicture.checked;
      localPictureViewHolder.checkBox.setChecked(bool1);
      localPictureViewHolder.icon.setSelected(bool1);
      localPictureViewHolder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
      {
        @Override
        public final void onCheckChanged(boolean paramAnonymousBoolean)
        {
          // The listener is replaced on every bind and toggles the picture's stored state, so it
          // always acts on the picture this row currently shows.
          boolean bool = !localPicture.checked;
          localPictureViewHolder.icon.setSelected(bool);
          localPictureViewHolder.checkBox.setChecked(bool);
          DirectoryPicturesActivity.PictureAdapter.this.setItemChecked(localPicture, bool);
        }
      });
      this.imageLoader.loadBitmap(localPicture.path, this.options, localPictureViewHolder.icon);
      return paramView;
    }
    
    ArrayList<Picture> items = new ArrayList<>();
  }
  
  private static final class PictureViewHolder
  {
    public PaddingCheckBox checkBox;
    public ImageView icon;
    
    public PictureViewHolder(View paramView)
    {
      this.icon = ((ImageView)paramView.findViewById(R.id.ivItemIcon));
      this.checkBox = ((PaddingCheckBox)paramView.findViewById(R.id.itemCB));
    }
  }
}
