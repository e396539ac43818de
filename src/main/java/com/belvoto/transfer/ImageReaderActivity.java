/*
 * Full-screen pager for one picture given by "path", or a list given by "pics". A checkbox ticks
 * the picture on the current page, and an optional send bar shows the selected total. Page changes
 * set the checkbox from the picture at that page; checkbox changes write back to that picture and
 * adjust selectedCount. Back returns -1 and send returns 3, each with the checked paths, which
 * DirectoryPicturesActivity reconciles.
 */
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

public class ImageReaderActivity
  extends BaseActivity
  implements ViewPager.OnPageChangeListener, PaddingCheckBox.OnCheckChangedListener
{
  private ImageReaderActivity.ImagePagerAdapter adapter;
  private PaddingCheckBox selectCheckBox;
  /**
   * Seeded from the "count" extra, so it can exceed the number of pictures shown here.
   */
  private int selectedCount;
  private View sendBar;
  private TextView sendButton;
  private boolean supportSend;
  private View titleBar;
  private ArrayList<Picture> pictures;
  private ViewPager viewPager;
  
  /**
   * Does nothing unless "support_send" was set. A count of 3 labels the button as the send string
   * followed by " (3)"; zero or less hides the bar.
   */
  private void updateSendButton()
  {
    if (this.supportSend)
    {
      if (this.selectedCount > 0)
      {
        this.sendBar.setVisibility(View.VISIBLE);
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
    Intent data = new Intent();
    data.putExtra("result_checked_paths", this.adapter.getCheckedPaths());
    setResult(-1, data);
    super.onBackPressed();
  }
  
  @Override
  public final void onCheckChanged(boolean checked)
  {
    // Writes to the picture on the page now shown, skipped if out of range; the count moves even
    // then.
    if (this.pictures != null)
    {
      int position = this.viewPager.getCurrentItem();
      if (position < this.pictures.size()) {
        this.pictures.get(position).checked = checked;
      }
    }
    if (checked) {
      this.selectedCount += 1;
    } else {
      this.selectedCount -= 1;
    }
    updateSendButton();
  }
  
  @Override
  public void onClick(View view)
  {
    if (!Throttle.allow()) {
      return;
    }
    super.onClick(view);
    switch (view.getId())
    {
    // Any other clicked view toggles both bars together, and also shows the send bar when nothing
    // is selected.
    default: 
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
      // Only returns when something is selected, but the stats event is logged on every tap.
      if (this.selectedCount > 0)
      {
        Intent data = new Intent();
        data.putExtra("result_checked_paths", this.adapter.getCheckedPaths());
        setResult(3, data);
        finish();
      }
      StatsLogger.logEvent("clickSendInBigImage");
      return;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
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
    Intent intent = getIntent();
    String path = intent.getStringExtra("path");
    // A single path takes precedence over the "pics" list.
    if (!TextUtils.isEmpty(path))
    {
      Picture picture = new Picture();
      picture.path = path;
      picture.checked = intent.getBooleanExtra("checked", false);
      this.pictures = new ArrayList<>();
      this.pictures.add(picture);
      this.adapter.setPictures(this.pictures);
    }
    else
    {
      this.pictures = ((ArrayList)intent.getSerializableExtra("pics"));
      if (this.pictures != null) {
        this.adapter.setPictures(this.pictures);
      }
    }
    this.supportSend = intent.getBooleanExtra("support_send", false);
    int defaultIndex = intent.getIntExtra("default_index", 0);
    if (defaultIndex != 0) {
      // Jumps to the page without animation.
      this.viewPager.setCurrentItem(defaultIndex, false);
    }
    if (intent.getBooleanExtra("support_choose", true))
    {
      boolean checked = intent.getBooleanExtra("checked", false);
      this.selectCheckBox.setCheckedNotify(checked, false);
      this.selectCheckBox.setOnCheckChangedListener(this);
    }
    else
    {
      this.selectCheckBox.setVisibility(View.GONE);
    }
    this.selectedCount = intent.getIntExtra("count", 0);
    updateSendButton();
    // Called explicitly so the checkbox matches the picture on the starting page, overriding the
    // "checked" extra when that page exists.
    onPageSelected(defaultIndex);
  }
  
  @Override
  public final void onPageScrollStateChanged(int state) {}
  
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
  
  @Override
  public final void onPageSelected(int position)
  {
    if ((this.pictures != null) && (this.pictures.size() > position))
    {
      BaseItem item = this.pictures.get(position);
      this.selectCheckBox.setCheckedNotify(item.checked, false);
    }
  }
  
  private static final class ImagePagerAdapter
    extends PagerAdapter
  {
    private Context context;
    private final ThumbnailLoader imageLoader;
    private ArrayList<Picture> pictures = new ArrayList<>();
    
    public ImagePagerAdapter(Context context)
    {
      this.context = context;
      this.imageLoader = ThumbnailLoader.getInstance();
    }
    
    /**
     * Keeps list order and duplicates, unlike the HashSet in DirectoryPicturesActivity.
     */
    public final ArrayList<String> getCheckedPaths()
    {
      ArrayList<String> paths = new ArrayList<>();
      int count = this.pictures.size();
      int i = 0;
      while (i < count)
      {
        Picture picture = this.pictures.get(i);
        if (picture.checked) {
          paths.add(picture.path);
        }
        i += 1;
      }
      return paths;
    }
    
    @Override
    public final int getCount()
    {
      return this.pictures.size();
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      ScaleImageView imageView = new ScaleImageView(this.context);
      container.addView(imageView);
      this.imageLoader.display("file://" + this.pictures.get(position).path, imageView, new ThumbnailLoader.ImageCallback()
      {
        @Override
        public final void onImageLoaded(Bitmap bitmap, ImageView view)
        {
          view.setImageBitmap(bitmap);
        }
      });
      return imageView;
    }
    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View)object);
    }
    
    @Override
    public final boolean isViewFromObject(View view, Object object)
    {
      // Each page's key object is its own view.
      return view == object;
    }
    
    /**
     * Copies references into the adapter's list. Checks written onto the activity's Picture
     * objects are therefore the ones getCheckedPaths reads.
     */
    public final void setPictures(ArrayList<Picture> pictures)
    {
      this.pictures.clear();
      this.pictures.addAll(pictures);
      notifyDataSetChanged();
    }
  }
}
