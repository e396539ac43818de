/*
 * Hosts the history device list fragment under a title bar with a back button. When launched with
 * a non-empty "extra_history_ids", finishing also starts NewMainActivity if no instance of that
 * exact class is in BaseActivity.activities.
 */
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

public class HistoryActivity
  extends BaseActivity
{
  /**
   * True only when "extra_history_ids" held a non-empty string.
   */
  private boolean hasHistoryIds;
  
  public static Intent createIntent(Context context, String historyIds)
  {
    Intent intent = new Intent(context, HistoryActivity.class);
    intent.putExtra("extra_history_ids", historyIds);
    return intent;
  }
  
  @Override
  public void finish()
  {
    if (this.hasHistoryIds)
    {
      boolean mainOpen = false;
      // Matches on exact class, so only a NewMainActivity instance itself counts as open.
      Iterator<Activity> iterator = BaseActivity.activities.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().getClass() == NewMainActivity.class)
        {
          mainOpen = true;
          break;
        }
      }
      if (!mainOpen) {
        NewMainActivity.start(this.appContext);
      }
    }
    super.finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_history);
    findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
    findViewById(R.id.ivBack).setOnClickListener(this);
    // The fragment is added on every onCreate call.
    getSupportFragmentManager().beginTransaction().add(R.id.vContent, new HistoryDeviceListFragment()).commit();
    Intent intent = getIntent();
    if ((intent != null) && (!TextUtils.isEmpty(intent.getStringExtra("extra_history_ids")))) {
      this.hasHistoryIds = true;
    }
  }
  
  @Override
  public void onClick(View view)
  {
    if (!Throttle.allow()) {
      return;
    }
    if (view.getId() == R.id.ivBack) {
      onBackPressed();
    }
  }
}
