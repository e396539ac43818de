/*
 * Shows the file pick categories and opens each one as a child fragment inside the vContent
 * container. startLoading runs three tasks on a shared thread pool. Two of them post counts
 * through the SafeHandler as messages 1 and 2, and onMessage turns these into item text. The third
 * writes the storage space fields directly. The Files category reads those fields, so tapping it
 * does nothing until phoneStorage has been set. Each child is created on its first tap and shown
 * again on later taps, and currentFragment records the child last shown so that isSelectable can
 * pass the call to it first.
 */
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
  /**
   * Child fragments, each created on its first tap and reused afterwards.
   */
  private BasePickFragment downloadFragment;
  private BasePickFragment historyFragment;
  /**
   * The child last shown by onClick, or null when none is shown. isSelectable delegates to it and
   * clears it once the child returns false.
   */
  private BasePickFragment currentFragment;
  private PickFileFragment documentFragment;
  private PickFileFragment packageFragment;
  private PickFileListFragment fileFragment;
  /**
   * Set by the storage task on a pool thread and read by onClick. externalStorage stays null when
   * there is no second volume or when that volume reports zero size.
   */
  private DiskSpaceInfo phoneStorage;
  private DiskSpaceInfo externalStorage;
  /**
   * Receives the count messages posted from pool threads and hands them to onMessage.
   */
  private SafeHandler handler = new SafeHandler(this);

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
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
    // The base restore runs first, then the counts and storage figures are fetched again on every
    // call.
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
        // File.list returns null when the folder is missing or cannot be read. Names starting with
        // a dot are skipped, so hidden entries are not counted.
        String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list(new FilenameFilter()
        {
          @Override
          public final boolean accept(File dir, String name)
          {
            return !name.startsWith(".");
          }
        });
        // The count travels in arg1 of message 1, and a null listing counts as 0.
        PickFileCategoryFragment.this.handler.sendMessage(PickFileCategoryFragment.this.handler.obtainMessage(1, names != null ? names.length : 0, 0));
      }
    });
    // Counts the transfer history entries
    executor.execute(new Runnable()
    {
      @Override
      public final void run()
      {
        // The fragment may already be detached when this task runs. In that case no message is
        // sent and the History item keeps its "..." placeholder.
        Activity activity = PickFileCategoryFragment.this.getActivity();
        if (activity != null)
        {
          PickFileCategoryFragment.this.handler.sendMessage(PickFileCategoryFragment.this.handler.obtainMessage(2,
              TransferHistory.countAll(activity.getApplicationContext()), 0));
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
        // Key 0 holds the internal volume path and key 1 the external one. Either may be empty or
        // absent, and TextUtils.isEmpty covers both cases.
        SparseArray<String> volumes = CommonUtils.getExternalStorageVolumes();
        String internalPath = volumes.get(0);
        String externalPath = volumes.get(1);
        if (!TextUtils.isEmpty(internalPath))
        {
          StatFs statFs = new StatFs(internalPath);
          // Casting to long before multiplying avoids int overflow. For example, 4096-byte blocks
          // times 1,000,000 blocks is 4,096,000,000, which is beyond the int maximum.
          long totalSize = (long) statFs.getBlockSize() * statFs.getBlockCount();
          long availableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
          PickFileCategoryFragment.this.phoneStorage = new DiskSpaceInfo(internalPath, 0, totalSize, availableSize);
        }
        if (!TextUtils.isEmpty(externalPath))
        {
          StatFs statFs = new StatFs(externalPath);
          long totalSize = (long) statFs.getBlockSize() * statFs.getBlockCount();
          // A volume that reports zero total size is not recorded, so the Files category later
          // opens the internal path alone.
          if (totalSize > 0L)
          {
            PickFileCategoryFragment.this.externalStorage = new DiskSpaceInfo(externalPath, 1, totalSize,
                (long) statFs.getAvailableBlocks() * statFs.getBlockSize());
          }
        }
      }
    });
  }

  @Override
  protected final View createContentView(LayoutInflater inflater, ViewGroup container)
  {
    View view = inflater.inflate(R.layout.fragment_pick_file_category, container, false);
    // Download, History and Files start with a "..." placeholder until their counts arrive.
    // Documents and Packages only get the click listener.
    initCategoryItem(view, R.id.vCategoryDownload);
    ((PickResourceItemView)view.findViewById(R.id.vCategoryDownload)).setDisplayTopSpacing(true);
    initCategoryItem(view, R.id.vCategoryHistory);
    initCategoryItem(view, R.id.vCategoryFiles);
    PickResourceItemView filesItemView = (PickResourceItemView)view.findViewById(R.id.vCategoryFiles);
    filesItemView.setDisplayTopSpacing(true);
    filesItemView.setDisplayBottomSpacing(true);
    view.findViewById(R.id.vCategoryDocuments).setOnClickListener(this);
    view.findViewById(R.id.vCategoryPackages).setOnClickListener(this);
    ((PickResourceItemView)view.findViewById(R.id.vCategoryPackages)).setDisplayBottomSpacing(true);
    return view;
  }

  /**
   * Registers this fragment as the item's click handler and shows placeholder text until a count
   * arrives.
   */
  private void initCategoryItem(View root, int id)
  {
    PickResourceItemView itemView = (PickResourceItemView)root.findViewById(id);
    itemView.setOnClickListener(this);
    itemView.getContentTV().setText("...");
  }

  /**
   * Messages can arrive after the view or activity is gone, so both are checked before any text is
   * set. Counts above 9999 are capped: 12345 shows as "9999+", while 42 stays "42".
   */
  private void setCategoryCount(int id, int count)
  {
    View view = getView();
    if ((view != null) && (getActivity() != null))
    {
      ((PickResourceItemView)view.findViewById(id)).getContentTV()
          .setText(getResources().getString(R.string.xx_total, count > 9999 ? "9999+" : String.valueOf(count)));
    }
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    // After the base teardown, detaches the handler that the pool tasks post their counts to.
    this.handler.detach();
  }

  @Override
  public final void onClick(View view)
  {
    // Taps that the throttle rejects are dropped before any transaction begins.
    if (!Throttle.allow())
      return;
    android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    switch (view.getId())
    {
    case R.id.vCategoryDownload:
      // On the first tap, a list fragment rooted at the public download folder is added with
      // pendingLoad set. Later taps show the same instance again.
      if (this.downloadFragment == null)
      {
        this.downloadFragment = new PickFileListFragment();
        Bundle args = new Bundle();
        args.putString("path",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        this.downloadFragment.setExtraBundle(args);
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
      // Ignored until the storage task has set phoneStorage.
      if (this.phoneStorage != null)
      {
        if (this.fileFragment == null)
        {
          this.fileFragment = new PickFileListFragment();
          this.fileFragment.pendingLoad = true;
          Bundle args = new Bundle();
          // With two volumes, the list starts at "/", which the list fragment shows as the storage
          // list, and it receives both space records. With one volume, it opens the internal path
          // directly.
          if (this.externalStorage != null)
          {
            args.putString("path", "/");
            args.putSerializable("phoneStorage", this.phoneStorage);
            args.putSerializable("externalStorage", this.externalStorage);
          }
          else
          {
            args.putString("path", this.phoneStorage.path);
          }
          args.putString("title", getString(R.string.all_files));
          this.fileFragment.setExtraBundle(args);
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
    boolean selectable;
    // When a child is shown, it is asked first. If it returns false, it is hidden and forgotten,
    // but this call still returns true, so one call is used up closing the child. When no child is
    // shown, the base class decides.
    if (this.currentFragment != null)
    {
      if (!this.currentFragment.isSelectable())
      {
        getChildFragmentManager().beginTransaction().hide(this.currentFragment).commit();
        this.currentFragment = null;
      }
      selectable = true;
    }
    else
    {
      selectable = super.isSelectable();
    }
    return selectable;
  }

  @Override
  public final void onMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1:
      setCategoryCount(R.id.vCategoryDownload, msg.arg1);
      // Sets the Files item to 10000, which setCategoryCount shows as "9999+".
      setCategoryCount(R.id.vCategoryFiles, 10000);
      break;
    case 2:
      // The history count comes from message 2.
      setCategoryCount(R.id.vCategoryHistory, msg.arg1);
      break;
    default:
      break;
    }
  }
}
