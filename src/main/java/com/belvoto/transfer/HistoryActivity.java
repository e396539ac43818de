package com.belvoto.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.transfer.fragment.HistoryDeviceListFragment;
import com.belvoto.transfer.widget.GradientLineDrawable;

import common.util.Throttle;

import java.util.Iterator;

/**
 * Hosts the history device list. When opened with history ids, it starts the main screen on
 * leaving if none is open.
 */
public class HistoryActivity
  extends BaseActivity
{
  private boolean hasHistoryIds;
  
  public static Intent createIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(paramContext, HistoryActivity.class);
    localIntent.putExtra("extra_history_ids", paramString);
    return localIntent;
  }
  
  @Override
  public void finish()
  {
    // Starts NewMainActivity only if no instance is among BaseActivity.activities, so leaving this
    // page does not end without the main screen.
    if (this.hasHistoryIds)
    {
      boolean bool = false;
      Iterator<Activity> localIterator = BaseActivity.activities.iterator();
      while (localIterator.hasNext()) {
        if (((Activity)localIterator.next()).getClass() == NewMainActivity.class)
        {
          bool = true;
          break;
        }
      }
      if (!bool) {
        NewMainActivity.start(this.appContext);
      }
    }
    super.finish();
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.act_history);
    findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
    findViewById(R.id.ivBack).setOnClickListener(this);
    getSupportFragmentManager().beginTransaction().add(R.id.vContent, new HistoryDeviceListFragment()).commit();
    Intent localIntent = getIntent();
    // Any non-empty ids string sets the flag. The value itself is not read here.
    if ((localIntent != null) && (!TextUtils.isEmpty(localIntent.getStringExtra("extra_history_ids")))) {
      this.hasHistoryIds = true;
    }
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (!Throttle.allow()) {
      return;
    }
    if (paramView.getId() == R.id.ivBack) {
      onBackPressed();
    }
  }
}
