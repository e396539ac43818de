package com.belvoto.transfer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.R;
import com.belvoto.transfer.model.DiskSpaceInfo;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.PickResourceItemView;

import java.io.File;
import java.io.FilenameFilter;

import common.util.Throttle;

public final class PickFileCategoryFragment extends BasePickFragment
  implements View.OnClickListener, SafeHandler.MessageCallback
{
  private BasePickFragment downloadFragment;
  private BasePickFragment historyFragment;
  private BasePickFragment currentFragment;
  private PickFileFragment documentFragment;
  private PickFileFragment packageFragment;
  private PickFileListFragment fileFragment;
  private DiskSpaceInfo phoneStorage;
  private DiskSpaceInfo externalStorage;
  private SafeHandler handler = new SafeHandler(this);

  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
  }

  @Override
  public final void ensureLoaded()
  {
    super.ensureLoaded();
    StatsLogger.logEventWithDefaults("access_pickFiles");
  }

  @Override
  protected final void loadOrRestore()
  {
    super.loadOrRestore();
    startLoading();
  }

  @Override
  protected final void startLoading()
  {
    super.startLoading();
    org.base.lib.thread.ThreadPool executor = org.base.lib.thread.ThreadPool.getInstance();
    // Counts the visible entries of the public download folder
    executor.execute(new Runnable()
    {
      @Override
      public final void run()
      {
        String[] arrayOfString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list(new FilenameFilter()
        {
          @Override
          public final boolean accept(File paramFile, String paramString)
          {
            return !paramString.startsWith(".");
          }
        });
        PickFileCategoryFragment.this.handler.sendMessage(PickFileCategoryFragment.this.handler.obtainMessage(1, arrayOfString != null ? arrayOfString.length : 0, 0));
      }
    });
    // Counts the transfer history entries
    executor.execute(new Runnable()
    {
      @Override
      public final void run()
      {
        Activity localActivity = PickFileCategoryFragment.this.getActivity();
        if (localActivity != null)
        {
          PickFileCategoryFragment.this.handler.sendMessage(PickFileCategoryFragment.this.handler.obtainMessage(2,
              TransferHistory.countAll(localActivity.getApplicationContext()), 0));
        }
      }
    });
    // Reads total and free space of the internal and external storage
    executor.execute(new Runnable()
    {
      @SuppressWarnings("deprecation")
      @Override
      public final void run()
      {
        SparseArray<String> localSparseArray = CommonUtils.getExternalStorageVolumes();
        String str1 = localSparseArray.get(0);
        String str2 = localSparseArray.get(1);
        if (!TextUtils.isEmpty(str1))
        {
          StatFs statFs = new StatFs(str1);
          long l1 = (long) statFs.getBlockSize() * statFs.getBlockCount();
          long l2 = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
          PickFileCategoryFragment.this.phoneStorage = new DiskSpaceInfo(str1, 0, l1, l2);
        }
        if (!TextUtils.isEmpty(str2))
        {
          StatFs statFs = new StatFs(str2);
          long l1 = (long) statFs.getBlockSize() * statFs.getBlockCount();
          if (l1 > 0L)
          {
            PickFileCategoryFragment.this.externalStorage = new DiskSpaceInfo(str2, 1, l1,
                (long) statFs.getAvailableBlocks() * statFs.getBlockSize());
          }
        }
      }
    });
  }

  @Override
  protected final View createContentView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
  {
    View localView = paramLayoutInflater.inflate(R.layout.fragment_pick_file_category, paramViewGroup, false);
    initCategoryItem(localView, R.id.vCategoryDownload);
    ((PickResourceItemView)localView.findViewById(R.id.vCategoryDownload)).setDisplayTopSpacing(true);
    initCategoryItem(localView, R.id.vCategoryHistory);
    initCategoryItem(localView, R.id.vCategoryFiles);
    PickResourceItemView filesItemView = (PickResourceItemView)localView.findViewById(R.id.vCategoryFiles);
    filesItemView.setDisplayTopSpacing(true);
    filesItemView.setDisplayBottomSpacing(true);
    localView.findViewById(R.id.vCategoryDocuments).setOnClickListener(this);
    localView.findViewById(R.id.vCategoryPackages).setOnClickListener(this);
    ((PickResourceItemView)localView.findViewById(R.id.vCategoryPackages)).setDisplayBottomSpacing(true);
    return localView;
  }

  private void initCategoryItem(View paramView, int paramInt)
  {
    PickResourceItemView localItemView = (PickResourceItemView)paramView.findViewById(paramInt);
    localItemView.setOnClickListener(this);
    localItemView.getContentTV().setText("...");
  }

  private void setCategoryCount(int paramInt, int paramInt1)
  {
    View localView = getView();
    if ((localView != null) && (getActivity() != null))
    {
      ((PickResourceItemView)localView.findViewById(paramInt)).getContentTV()
          .setText(getResources().getString(R.string.xx_total, paramInt1 > 9999 ? "9999+" : String.valueOf(paramInt1)));
    }
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    this.handler.detach();
  }

  @Override
  public final void onClick(View paramView)
  {
    if (!Throttle.allow())
      return;
    android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    switch (paramView.getId())
    {
    case R.id.vCategoryDownload:
      if (this.downloadFragment == null)
      {
        this.downloadFragment = new PickFileListFragment();
        Bundle localBundle = new Bundle();
        localBundle.putString("path",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        this.downloadFragment.setExtraBundle(localBundle);
        this.downloadFragment.pendingLoad = true;
        transaction.add(R.id.vContent, this.downloadFragment).commit();
      }
      else
      {
        transaction.show(this.downloadFragment).commit();
      }
      this.currentFragment = this.downloadFragment;
      break;
    case R.id.vCategoryHistory:
      if (this.historyFragment == null)
      {
        this.historyFragment = new PickHistoryFragment();
        this.historyFragment.pendingLoad = true;
        transaction.add(R.id.vContent, this.historyFragment).commit();
      }
      else
      {
        transaction.show(this.historyFragment).commit();
      }
      this.currentFragment = this.historyFragment;
      break;
    case R.id.vCategoryDocuments:
      if (this.documentFragment == null)
      {
        this.documentFragment = new PickFileFragment();
        this.documentFragment.pendingLoad = true;
        transaction.add(R.id.vContent, this.documentFragment).commit();
      }
      else
      {
        transaction.show(this.documentFragment).commit();
      }
      this.currentFragment = this.documentFragment;
      break;
    case R.id.vCategoryPackages:
      if (this.packageFragment == null)
      {
        this.packageFragment = new ListPickFragment();
        this.packageFragment.pendingLoad = true;
        transaction.add(R.id.vContent, this.packageFragment).commit();
      }
      else
      {
        transaction.show(this.packageFragment).commit();
      }
      this.currentFragment = this.packageFragment;
      break;
    case R.id.vCategoryFiles:
      if (this.phoneStorage != null)
      {
        if (this.fileFragment == null)
        {
          this.fileFragment = new PickFileListFragment();
          this.fileFragment.pendingLoad = true;
          Bundle localBundle = new Bundle();
          if (this.externalStorage != null)
          {
            localBundle.putString("path", "/");
            localBundle.putSerializable("phoneStorage", this.phoneStorage);
            localBundle.putSerializable("externalStorage", this.externalStorage);
          }
          else
          {
            localBundle.putString("path", this.phoneStorage.path);
          }
          localBundle.putString("title", getString(R.string.all_files));
          this.fileFragment.setExtraBundle(localBundle);
          transaction.add(R.id.vContent, this.fileFragment).commit();
        }
        else
        {
          transaction.show(this.fileFragment).commit();
        }
        this.currentFragment = this.fileFragment;
      }
      break;
    default:
      break;
    }
  }

  @Override
  public final boolean isSelectable()
  {
    boolean bool;
    if (this.currentFragment != null)
    {
      if (!this.currentFragment.isSelectable())
      {
        getChildFragmentManager().beginTransaction().hide(this.currentFragment).commit();
        this.currentFragment = null;
      }
      bool = true;
    }
    else
    {
      bool = super.isSelectable();
    }
    return bool;
  }

  @Override
  public final void onMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 1:
      setCategoryCount(R.id.vCategoryDownload, paramMessage.arg1);
      setCategoryCount(R.id.vCategoryFiles, 10000);
      break;
    case 2:
      setCategoryCount(R.id.vCategoryHistory, paramMessage.arg1);
      break;
    default:
      break;
    }
  }
}
