package com.belvoto.transfer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.ScaleImageView;

import common.util.Throttle;

import java.util.ArrayList;

/**
 * Full-screen pager over one or many pictures with a checkbox for the current page. It returns the
 * checked paths under "result_checked_paths".
 */
public class ImageReaderActivity
  extends BaseActivity
  implements ViewPager.OnPageChangeListener, PaddingCheckBox.OnCheckChangedListener
{
  private ImageReaderActivity.ImagePagerAdapter adapter;
  private PaddingCheckBox selectCheckBox;
  /**
   * Selection total from the "count" extra, adjusted by each checkbox change and shown on the send
   * button.
   */
  private int selectedCount;
  private View sendBar;
  private TextView sendButton;
  private boolean supportSend;
  private View titleBar;
  private ArrayList<Picture> pictures;
  private ViewPager viewPager;
  
  private void updateSendButton()
  {
    if (this.supportSend)
    {
      if (this.selectedCount > 0)
      {
        this.sendBar.setVisibility(View.VISIBLE);
        // For example, 4 selected shows the send label followed by " (4)".
        this.sendButton.setText(getString(R.string.send) + " (" + this.selectedCount + ")");
        return;
      }
      this.sendBar.setVisibility(View.GONE);
      this.sendButton.setText(R.string.send);
    }
  }
  
  @Override
  public void onBackPressed()
  {
    Intent localIntent = new Intent();
    localIntent.putExtra("result_checked_paths", this.adapter.getCheckedPaths());
    // RESULT_OK on back, so the caller reconciles its items with these paths.
    setResult(-1, localIntent);
    super.onBackPressed();
  }
  
  @Override
  public final void onCheckChanged(boolean paramBoolean)
  {
    if (this.pictures != null)
    {
      // The checkbox belongs to the current page, so its change is written to that picture. An
      // index past the list is skipped.
      int i = this.viewPager.getCurrentItem();
      if (i < this.pictures.size()) {
        ((Picture)this.pictures.get(i)).checked = paramBoolean;
      }
    }
    if (paramBoolean) {
      this.selectedCount += 1;
    } else {
      this.selectedCount -= 1;
    }
    updateSendButton();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (!Throttle.allow()) {
      return;
    }
    super.onClick(paramView);
    switch (paramView.getId())
    {
    default: 
      // Any other clicked view toggles the title and send bars together.
      if (this.titleBar.getVisibility() == View.VISIBLE)
      {
        this.titleBar.setVisibility(View.GONE);
        this.sendBar.setVisibility(View.GONE);
        return;
      }
      this.titleBar.setVisibility(View.VISIBLE);
      this.sendBar.setVisibility(View.VISIBLE);
      return;
    case R.id.ivBack: 
      onBackPressed();
      return;
    case R.id.btnSend: 
      // Result 3 tells the caller to send. With nothing selected, only the stats event is logged.
      if (this.selectedCount > 0)
      {
        Intent localIntent = new Intent();
        localIntent.putExtra("result_checked_paths", this.adapter.getCheckedPaths());
        setResult(3, localIntent);
        finish();
      }
      StatsLogger.logEvent("clickSendInBigImage");
      return;
    }
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.act_image_reader);
    findViewById(R.id.ivBack).setOnClickListener(this);
    this.selectCheckBox = ((PaddingCheckBox)findViewById(R.id.cb));
    this.titleBar = findViewById(R.id.vTitleBar);
    this.sendBar = findViewById(R.id.vSendButtonLayout);
    this.sendButton = ((TextView)findViewById(R.id.btnSend));
    this.sendButton.setOnClickListener(this);
    this.viewPager = ((ViewPager)findViewById(R.id.vp));
    this.adapter = new ImageReaderActivity.ImagePagerAdapter(this.appContext);
    this.viewPager.addOnPageChangeListener(this);
    this.viewPager.setAdapter(this.adapter);
    Intent localIntent = getIntent();
    String str = localIntent.getStringExtra("path");
    // A single "path" extra builds a one-picture list. Otherwise the list comes from "pics", and a
    // missing list leaves the pager empty.
    if (!TextUtils.isEmpty(str))
    {
      Picture localPicture = new Picture();
      localPicture.path = str;
      localPicture.checked = localIntent.getBooleanExtra("checked", false);
      this.pictures = new ArrayList<>();
      this.pictures.add(localPicture);
      this.adapter.setPictures(this.pictures);
    }
    else
    {
      this.pictures = ((ArrayList)localIntent.getSerializableExtra("pics"));
      if (this.pictures != null) {
        this.adapter.setPictures(this.pictures);
      }
    }
    this.supportSend = localIntent.getBooleanExtra("support_send", false);
    int i = localIntent.getIntExtra("default_index", 0);
    // Index 0 is already current. Other indexes are jumped to without animation.
    if (i != 0) {
      this.viewPager.setCurrentItem(i, false);
    }
    if (localIntent.getBooleanExtra("support_choose", true))
    {
      boolean bool = localIntent.getBooleanExtra("checked", false);
      // false so the initial state does not run onCheckChanged and shift selectedCount.
      this.selectCheckBox.setCheckedNotify(bool, false);
      this.selectCheckBox.setOnCheckChangedListener(this);
    }
    else
    {
      this.selectCheckBox.setVisibility(View.GONE);
    }
    this.selectedCount = localIntent.getIntExtra("count", 0);
    updateSendButton();
    // Syncs the checkbox with the starting page, overriding the "checked" extra when the list has
    // that index.
    onPageSelected(i);
  }
  
  @Override
  public final void onPageScrollStateChanged(int paramInt) {}
  
  @Override
  public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {}
  
  /**
   * Shows the page's stored checked state without notifying, so paging never changes
   * selectedCount.
   */
  @Override
  public final void onPageSelected(int paramInt)
  {
    if ((this.pictures != null) && (this.pictures.size() > paramInt))
    {
      BaseItem localBaseItem = (BaseItem)this.pictures.get(paramInt);
      this.selectCheckBox.setCheckedNotify(localBaseItem.checked, false);
    }
  }
  
  private static final class ImagePagerAdapter
    extends PagerAdapter
  {
    private Context context;
    private final ThumbnailLoader imageLoader;
    private ArrayList<Picture> pictures = new ArrayList<>();
    
    public ImagePagerAdapter(Context paramContext)
    {
      this.context = paramContext;
      this.imageLoader = ThumbnailLoader.getInstance();
    }
    
    /**
     * Paths come back in list order.
     */
    public final ArrayList<String> getCheckedPaths()
    {
      ArrayList<String> localArrayList = new ArrayList<>();
      int j = this.pictures.size();
      int i = 0;
      while (i < j)
      {
        Picture localPicture = (Picture)this.pictures.get(i);
        if (localPicture.checked) {
          localArrayList.add(localPicture.path);
        }
        i += 1;
      }
      return localArrayList;
    }
    
    @Override
    public final int getCount()
    {
      return this.pictures.size();
    }
    
    @Override
    public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
    {
      ScaleImageView localScaleImageView = new ScaleImageView(this.context);
      paramViewGroup.addView(localScaleImageView);
      this.imageLoader.display("file://" + ((Picture)this.pictures.get(paramInt)).path, localScaleImageView, new ThumbnailLoader.ImageCallback()
      {
        @Override
        public final void onImageLoaded(Bitmap paramAnonymousBitmap, ImageView paramAnonymousImageView)
        {
          paramAnonymousImageView.setImageBitmap(paramAnonymousBitmap);
        }
      });
      return localScaleImageView;
    }
    
    @Override
    public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject)
    {
      // Each page object is its ScaleImageView, so removal and isViewFromObject use that view
      // directly.
      paramViewGroup.removeView((View)paramObject);
    }
    
    @Override
    public final boolean isViewFromObject(View paramView, Object paramObject)
    {
      return paramView == paramObject;
    }
    
    /**
     * addAll copies references, so the Picture objects stay shared with the activity's list and
     * its checks show in getCheckedPaths.
     */
    public final void setPictures(ArrayList<Picture> paramArrayList)
    {
      this.pictures.clear();
      this.pictures.addAll(paramArrayList);
      notifyDataSetChanged();
    }
  }
}
