/*
 * Drives the file manager home screen: a header with storage usage and per-category file counts
 * above a timeline list of recent media, shown as the single page of a view pager, with native ad
 * groups spliced into the timeline. onResume posts a delayed MSG_REFRESH_DATA, and loadData
 * triggers the same refresh when the fragment is resumed. refreshData runs scans and timeline
 * loaders on a shared static executor, and each scan sends its result back as a message to the
 * fragment's handler. onMessage then updates the counts, the storage figures, the drawer and the
 * merged timeline. Count fields hold -1 until a scan has filled them, so a refresh only rescans
 * what is still missing.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.pager.ViewPagerAdapter;
import com.belvoto.filemanager.timeline.TimelineComparator;
import com.belvoto.filemanager.timeline.adapter.TimelineAdapter;
import com.belvoto.filemanager.timeline.adapter.CancelAllCallback;
import com.belvoto.filemanager.timeline.model.SponsoredItem;
import com.belvoto.filemanager.timeline.model.TimelineEntry;
import com.belvoto.filemanager.timeline.model.TimelineItem;
import com.belvoto.filemanager.widget.ListLinearItemView;
import com.belvoto.filemanager.widget.RadiusProgressBar;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.ImageReaderActivity;
import com.belvoto.transfer.WebShareTypeChooserActivity;
import com.belvoto.transfer.adapter.DrawerMenuAdapter;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.DiskSpaceInfo;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.MediaScanner.MediaStats;
import com.belvoto.transfer.utils.NativeAdTimeoutListener;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.PagerHeader;
import com.belvoto.transfer.widget.SafeViewPager;
import common.ads.AdsConfig;
import common.util.Throttle;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every category tile and tool button, and as the message callback
 * for its own SafeHandler.
 */
public final class FileManagerHomeFragment extends BaseExplorerFragment
    implements View.OnClickListener, SafeHandler.MessageCallback {

  /**
   * Reports one category count: arg1 is the tile's view id and obj is a MediaStats whose count is
   * displayed.
   */
  private static final int MSG_UPDATE_COUNT = 0x0B;
  /**
   * Carries the internal storage DiskSpaceInfo, which onMessage hands to the activity as
   * phoneStorage.
   */
  private static final int MSG_UPDATE_INTERNAL_STORAGE = 0x13;
  private static final int MSG_UPDATE_EXTERNAL_STORAGE = 0x14;
  /**
   * Sent from onResume with a one-second delay, and handled by running refreshData.
   */
  private static final int MSG_REFRESH_DATA = 100;
  /**
   * Request code for ImageReaderActivity; onActivityResult uses it to sync the pending picture's
   * checked state.
   */
  private static final int PICK_IMAGE = 256;

  /**
   * Every background task reports here; onDestroy removes all pending messages so late results are
   * dropped.
   */
  SafeHandler handler = new SafeHandler(this);

  /**
   * Shared by every instance of the fragment. Because the queue is unbounded, tasks beyond the
   * three core threads wait in the queue, and the pool does not grow toward its maximum of ten.
   */
  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 10, 1, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>());

  /**
   * Holds the list's first visible position, header included, recorded when scrolling stops and
   * restored when the view is recreated.
   */
  private int scrollPosition = 0;
  /**
   * Each count is -1 until its scan reports through updateCount; refreshData starts a scan only
   * for counts still at -1.
   */
  private int videosCount = -1;
  private int musicCount = -1;
  private int photosCount = -1;
  private int docsCount = -1;
  private int apksCount = -1;
  /**
   * The combined internal and external sizes, or -1 before the storage task has run; they survive
   * view recreation and are shown again in onViewCreated.
   */
  private long totalBytes = -1;
  private long usedBytes = -1;
  /**
   * A null value makes the storage task stat the volumes again; loadData clears it to force that.
   */
  private DiskSpaceInfo internalStorage;
  private DiskSpaceInfo externalStorage;

  private LayoutInflater inflater;
  /**
   * The picture last opened in the image reader, whose checked state onActivityResult reconciles.
   */
  private Picture pendingItem = null;
  private TextView storageSizeText;
  private RadiusProgressBar storageProgress;
  private TimelineAdapter timelineAdapter;
  /**
   * Makes ad loading and the four timeline loaders start only once per fragment instance, after
   * the first refresh that has an activity.
   */
  private boolean firstLoad = true;
  /**
   * Created lazily by loadAds, so its ad count is fixed by the first call; onDetach clears it.
   */
  private NativeAdsManager adsManager = null;
  /**
   * Keys 0 to 2 are ad groups. Groups fill in order, so the keys present are always contiguous
   * from 0, which insertAds relies on when it looks groups up by index.
   */
  private SparseArray<List<NativeAd>> adGroups = new SparseArray<List<NativeAd>>();
  /**
   * Holds only the timeline list, so the pager has a single page.
   */
  private List<View> pageViews = new ArrayList<View>();

  /**
   * The adapter is created here rather than with the view, so its items outlive a recreated view
   * and scrollPosition can be restored against them.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    timelineAdapter = new TimelineAdapter(getActivity(), this);
    inflater = LayoutInflater.from(context);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.filemanager_home, null);
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    PagerHeader pagerHeader = (PagerHeader) view.findViewById(R.id.pagerHeader);
    SafeViewPager viewPager = (SafeViewPager) view.findViewById(R.id.viewpager);
    LinearLayout homeTools =
        (LinearLayout) inflater.inflate(R.layout.filemanager_home_tools, null, false);

    final ListView listView =
        (ListView) inflater.inflate(R.layout.filemanager_timeline_listview, null, false);
    // The list is passed as the parent only so the header gets list layout params; it is attached
    // by addHeaderView below.
    LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.home_header, listView, false);
    storageSizeText = (TextView) headerView.findViewById(R.id.storage_size_used);
    storageProgress = (RadiusProgressBar) headerView.findViewById(R.id.storage_used_progress);
    RelativeLayout goToAllFilesBtn = (RelativeLayout) headerView.findViewById(R.id.go_to_all_files);
    goToAllFilesBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.openPhoneStorage();
      }
    });
    // The header is added before setAdapter because older ListView versions reject header views
    // added after an adapter is set.
    listView.addHeaderView(headerView);
    listView.setAdapter(timelineAdapter);

    ListLinearItemView nearByBtn = (ListLinearItemView) homeTools.findViewById(R.id.nearby);
    ListLinearItemView transferToPCBtn =
        (ListLinearItemView) homeTools.findViewById(R.id.transferToPC);
    ListLinearItemView categoryDownload =
        (ListLinearItemView) homeTools.findViewById(R.id.vCategoryDownload);
    ListLinearItemView categoryApk = (ListLinearItemView) homeTools.findViewById(R.id.vCategoryAPK);

    nearByBtn.setOnClickListener(this);
    transferToPCBtn.setOnClickListener(this);
    categoryDownload.setOnClickListener(this);
    categoryApk.setOnClickListener(this);

    // Cleared first because this method runs again whenever the view is recreated, which would
    // otherwise add duplicate pages.
    pageViews.clear();
    pageViews.add(listView);

    ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pageViews);
    viewPager.setAdapter(viewPagerAdapter);

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any drag of the pager ends selection mode, even a partial one.
        if (isSelectionMode()) {
          activity.exitSelectionMode();
        }
      }

      @Override public void onPageSelected(int position) {

      }

      @Override public void onPageScrollStateChanged(int position) {

      }
    };
    viewPager.addOnPageChangeListener(onPageChangeListener);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Recorded only on idle, so the saved position is where scrolling settled.
        if (scrollState == SCROLL_STATE_IDLE) {
          scrollPosition = listView.getFirstVisiblePosition();
        }
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {

      }
    });
    // Position 0 needs no restore, and a position past the adapter's count is skipped.
    if (scrollPosition != 0 && scrollPosition < timelineAdapter.getCount()) {
      listView.setSelection(scrollPosition);
    }
    // The float cast keeps the ratio from truncating to 0 under long division: 12 GB used of 64 GB
    // gives 0.1875 * 100, shown as 18.
    if (usedBytes >= 0 && totalBytes >= 0) {
      storageSizeText.setText(
          CommonUtils.formatFileSize(usedBytes) + " / " + CommonUtils.formatFileSize(totalBytes));
      int progress = (int) (usedBytes / (float) totalBytes * 100);
      storageProgress.setProgress(progress);
    } else {
      // Until the storage task finishes, the header shows zero of zero and an empty bar.
      storageSizeText.setText(
          CommonUtils.formatFileSize(0) + " / " + CommonUtils.formatFileSize(0));
      storageProgress.setProgress(0);
    }

    final Resources resources = getResources();
    pagerHeader.setTitleViewCreator(new PagerHeader.TitleViewCreator() {
      @Override public View createTitleView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
          convertView =
              inflater.inflate(R.layout.item_pick_file_tab_title, (ViewGroup) parent, false);
        }
        final TextView tabTitleView = (TextView) convertView;
        final int resId;
        // With one page only position 0 occurs; any other position falls back to the tools title.
        switch (pos) {
          case 0:
            resId = R.string.filemanager_home;
            break;

          default:
            resId = R.string.filemanager_sidebar_menu_tools;
            break;
        }
        tabTitleView.setText(resources.getString(resId));
        return convertView;
      }
    });
    pagerHeader.setViewPager(viewPager);
    setTitleRes(R.string.explorer_internal_name);

    // Counts still at -1 are shown as "0" until their scan reports.
    bindToolItem(headerView, R.id.vPhotos, R.string.pictures, R.drawable.icon_filemanager_photo,
        (photosCount < 0) ? "0" : photosCount + "");
    bindToolItem(headerView, R.id.vMusic, R.string.music, R.drawable.icon_filemanager_music,
        (musicCount < 0) ? "0" : musicCount + "");
    bindToolItem(headerView, R.id.vVideos, R.string.videos, R.drawable.icon_filemanager_movie,
        (videosCount < 0) ? "0" : videosCount + "");
    // This label is fixed, because updateCount has no case for vFiles.
    bindToolItem(headerView, R.id.vFiles, R.string.files, R.drawable.icon_filemanager_file,
        9999 + "+");
    bindToolItem(headerView, R.id.vAPKs, R.string.apks, R.drawable.icon_filemanager_apk,
        (apksCount < 0) ? "0" : apksCount + "");
    // Starts at 0; refreshData lists the Downloads directory and sets the real number on each
    // refresh.
    bindToolItem(headerView, R.id.vDownloads, R.string.downloads, R.drawable.icon_filemanager_download, 0 + "");
    bindToolItem(headerView, R.id.vDocs, R.string.docs, R.drawable.icon_filemanager_doc,
        (docsCount < 0) ? "0" : docsCount + "");
  }

  @Override public void onDetach() {
    super.onDetach();

    // Drops the listener and the manager; a later loadAds call builds a new manager.
    if (adsManager != null) {
      adsManager.setListener(null);
      adsManager = null;
    }
  }

  /**
   * Each tile must contain ivItemIcon, tvItemTitle and tvItemContent. Its click goes to onClick,
   * which dispatches on the tile id.
   */
  private void bindToolItem(View parent, int id, int titleId, int icon, String size) {
    View view = parent.findViewById(id);
    ImageView ivItemIcon = (ImageView) view.findViewById(R.id.ivItemIcon);
    TextView tvItemTitle = (TextView) view.findViewById(R.id.tvItemTitle);
    TextView tvItemContent = (TextView) view.findViewById(R.id.tvItemContent);
    view.setOnClickListener(this);

    ivItemIcon.setImageResource(icon);
    tvItemTitle.setText(titleId);
    tvItemContent.setText(size);
  }

  /**
   * Resetting the counts and internalStorage makes the next refreshData rescan them. When the
   * fragment is not resumed, the delayed refresh from onResume does the work.
   */
  @Override public void loadData() {
    videosCount = -1;
    musicCount = -1;
    photosCount = -1;
    docsCount = -1;
    apksCount = -1;
    internalStorage = null;
    if (isResumed()) {
      refreshData();
    }
  }

  /**
   * Package-private so the fetch runnables can use them; onMessage merges all four the same way.
   */
  static final int MSG_LOAD_VIDEO_GROUPS = 0x15;
  static final int MSG_LOAD_IMAGE_GROUPS = 0x16;
  static final int MSG_LOAD_AUDIO_GROUPS = 0x17;
  static final int MSG_LOAD_DOWNLOADED_GROUPS = 0x18;

  /**
   * On the first pass, when an activity exists, it starts ads and the timeline loaders. On every
   * pass it recounts downloads and starts a background scan for each value still missing.
   */
  private void refreshData() {
    if (firstLoad) {
      final android.support.v4.app.FragmentActivity activity = getActivity();
      // With no activity, firstLoad stays true, so the next refresh tries again.
      if (activity != null) {
        AdsConfig adsConfig = AdsConfig.getInstance(activity.getApplicationContext());

        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean connected = false;
        // Only a Wi-Fi network that is connected or connecting counts as connected; mobile data
        // uses the general ad count.
        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI) && (
            netInfo.isConnectedOrConnecting())) {
          connected = true;
        }
        if (connected) {
          // A Wi-Fi-specific count is used when configured; the default of -1 means it is absent,
          // so the general count is used instead.
          int count = adsConfig.getInt("adFMHomeBottom" + ".count.wifi", -1);
          count = (count < 0) ? adsConfig.getCount("adFMHomeBottom") : count;
          loadAds(count);
        } else {
          loadAds(adsConfig.getCount("adFMHomeBottom"));
        }
        // The four loaders run concurrently and can finish in any order; onMessage merges each
        // result into whatever is already shown.
        executor.execute(new FetchTimelineFirstRunnable(this));
        executor.execute(new FetchTimelineSecondRunnable(this));
        executor.execute(new FetchTimelineThirdRunnable(this));
        executor.execute(new FetchDownloadsRunnable(this));
        firstLoad = false;
      }
    }

    // Runs on the calling thread. Hidden names starting with a dot are excluded, and a null
    // listing for a missing or unreadable directory counts as 0.
    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    String[] list = downloadDir.list(new FilenameFilter() {
      @Override public boolean accept(File dir, String filename) {
        return !filename.startsWith(".");
      }
    });
    int downloadCount = list == null ? 0 : list.length;
    updateCount(R.id.vDownloads, downloadCount);

    if (videosCount == -1) {
      executor.execute(new Runnable() {
        @Override public void run() {
          // The second argument is unused and always 0.
          Message message = handler.obtainMessage(MSG_UPDATE_COUNT, R.id.vVideos, 0x00,
              MediaScanner.getVideoStats(context));
          handler.sendMessage(message);
        }
      });
    }

    if (musicCount == -1) {
      executor.execute(new Runnable() {
        public void run() {
          Message message = handler.obtainMessage(MSG_UPDATE_COUNT, R.id.vMusic, 0x00,
              MediaScanner.getAudioStats(context));
          handler.sendMessage(message);
        }
      });
    }

    if (photosCount == -1) {
      executor.execute(new Runnable() {
        public void run() {
          Message message = handler.obtainMessage(MSG_UPDATE_COUNT, R.id.vPhotos, 0x00,
              MediaScanner.getImageStats(context));
          handler.sendMessage(message);
        }
      });
    }

    if (apksCount == -1) {
      executor.execute(new Runnable() {
        public void run() {
          DiskScanner scanner = new DiskScanner();
          HashSet<String> apkSet = scanner.queryApks();
          // The APK set's size is wrapped in a MediaStats so onMessage handles it like the media
          // counts.
          MediaStats mediaStats = new MediaStats(apkSet.size(), 0);
          Message message =
              handler.obtainMessage(MSG_UPDATE_COUNT, R.id.vAPKs, 0x00, mediaStats);
          handler.sendMessage(message);
        }
      });
    }

    if (docsCount == -1) {
      executor.execute(new Runnable() {
        @Override public void run() {
          // A fresh map is published in the shared device cache before the scan receives it.
          AppCache.DeviceCache.fileMap = new HashMap<String, ArrayList<com.belvoto.transfer.model.FileItem>>();
          DiskScanner scanner = new DiskScanner();
          MediaStats docsStats = scanner.getDocsCount(AppCache.DeviceCache.fileMap);
          Message message =
              handler.obtainMessage(MSG_UPDATE_COUNT, R.id.vDocs, 0x00, docsStats);
          handler.sendMessage(message);
        }
      });
    }

    // Runs when either byte total is missing or internalStorage has been cleared.
    if (totalBytes < 0 || usedBytes < 0 || internalStorage == null) {
      executor.execute(new Runnable() {
        @Override public void run() {
          // Volumes are statted only when internalStorage is null; otherwise the existing
          // DiskSpaceInfo values are resent and summed again.
          if (internalStorage == null) {
            // populateSidebar is posted to the UI thread because this code runs on an executor
            // thread.
            runOnUi(new Runnable() {
              @Override public void run() {
                populateSidebar();
              }
            });
            // Key 0 is the internal root and key 1 the external; a missing key yields null, which
            // TextUtils.isEmpty treats as empty.
            SparseArray<String> roots = CommonUtils.getExternalStorageVolumes();
            String internalRoot = roots.get(0);
            String externalRoot = roots.get(1);
            if (!TextUtils.isEmpty(internalRoot)) {
              try {
                StatFs stat = new StatFs(internalRoot);
                // The cast to long comes before the multiply because 4096-byte blocks times
                // 16,000,000 blocks, about 65.5 billion, overflows an int.
                @SuppressWarnings("deprecation") long totalSize =
                    (long) (stat.getBlockSize()) * stat.getBlockCount();
                @SuppressWarnings("deprecation") long freeSize =
                    (long) (stat.getAvailableBlocks()) * stat.getBlockSize();
                internalStorage = new DiskSpaceInfo(internalRoot, 0, totalSize, freeSize);
              } catch (Exception e) {
                // A failed stat still sets a zero-size entry, so internalStorage is non-null and
                // this volume is not statted again on the next refresh.
                internalStorage = new DiskSpaceInfo(internalRoot, 0, 0, 0);
              }
            }
            if (!TextUtils.isEmpty(externalRoot)) {
              try {
                StatFs stat = new StatFs(externalRoot);
                @SuppressWarnings("deprecation") long totalSize =
                    (long) (stat.getBlockSize()) * stat.getBlockCount();
                @SuppressWarnings("deprecation") long freeSize =
                    (long) (stat.getAvailableBlocks()) * stat.getBlockSize();
                externalStorage = new DiskSpaceInfo(externalRoot, 1, totalSize, freeSize);
              } catch (Exception e) {
                externalStorage = new DiskSpaceInfo(externalRoot, 1, 0, 0);
              }
            }
          }

          StatsLogger.EventBuilder logger = new StatsLogger.EventBuilder("event_FM_StorageInfo");
          long totalSize = 0;
          long usedSize = 0;
          if (internalStorage != null) {
            Message message = handler.obtainMessage(MSG_UPDATE_INTERNAL_STORAGE, internalStorage);
            handler.sendMessage(message);
            totalSize += internalStorage.totalSize;
            usedSize += internalStorage.usedSize;
            logger.put("internal", CommonUtils.formatFileSize(internalStorage.totalSize));
          }
          if (externalStorage != null) {
            // An external volume with zero total, including one whose stat failed, is neither
            // reported nor added to the totals.
            if (externalStorage.totalSize > 0) {
              Message message = handler.obtainMessage(MSG_UPDATE_EXTERNAL_STORAGE, externalStorage);
              handler.sendMessage(message);
              totalSize += externalStorage.totalSize;
              usedSize += externalStorage.usedSize;
              logger.put("external", CommonUtils.formatFileSize(externalStorage.totalSize));
            }
          }
          logger.put("total", CommonUtils.formatFileSize(totalSize));
          logger.put("used", CommonUtils.formatFileSize(usedSize));
          // Written on the executor thread and read by the UI runnable below and by onViewCreated.
          totalBytes = totalSize;
          usedBytes = usedSize;
          runOnUi(new Runnable() {
            @Override public void run() {
              // Skipped when the view or the activity is already gone by the time this runs.
              if (getView() != null && getActivity() != null) {
                storageSizeText.setText(
                    CommonUtils.formatFileSize(usedBytes) + " / " + CommonUtils.formatFileSize(
                        totalBytes));
                // With a zero total, 0 / 0f is NaN, and casting NaN to int gives 0.
                int progress = (int) (usedBytes / (float) totalBytes * 100);
                storageProgress.setProgress(progress);
              }
            }
          });
          logger.flush();
        }
      });
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Clears the adapter's references, cancels then stops its request queue, and drops its grid
    // views and ad pager adapters.
    if (timelineAdapter != null) {
      TimelineAdapter adapter = timelineAdapter;
      adapter.fragment = null;
      adapter.context = null;
      if (adapter.requestQueue != null) {
        adapter.requestQueue.cancelAll(new CancelAllCallback(adapter));
        adapter.requestQueue.stop();
      }
      adapter.releaseGridAdapters();
      adapter.gridViews.clear();
      adapter.adPagerAdapters.clear();
    }
    ImageFetcher.createFetcher(context).release();
    // A null token removes every pending message and callback, including a queued
    // MSG_REFRESH_DATA.
    handler.removeCallbacksAndMessages(null);
  }

  @Override public void onMessage(Message message) {
    // Results arriving with no activity are dropped.
    if (activity == null) {
      return;
    }
    switch (message.what) {
      case MSG_UPDATE_INTERNAL_STORAGE:
        DiskSpaceInfo info = (DiskSpaceInfo) message.obj;
        activity.phoneStorage = info;
        break;
      case MSG_UPDATE_EXTERNAL_STORAGE: {
        DiskSpaceInfo sdcard = (DiskSpaceInfo) message.obj;
        FileExplorerActivity explorer = activity;
        // Only the first external storage report is kept, so the SD card drawer entry is inserted
        // just once, at index 3.
        if (explorer.externalStorage == null) {
          explorer.externalStorage = sdcard;
          if (sdcard != null) {
            // Adds the SD card entry to the navigation drawer menu
            DrawerMenuAdapter menuAdapter = ((NavigationDrawerFragment) explorer
                .getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).drawerAdapter;
            DrawerMenuAdapter.MenuItem sdcardItem = new DrawerMenuAdapter.MenuItem(
                R.drawable.icon_sidebar_sdcard, R.string.filemanager_sidebar_menu_sdcard, true, 2);
            menuAdapter.items.add(3, sdcardItem);
            menuAdapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case MSG_UPDATE_COUNT:
        MediaStats stats = (MediaStats) message.obj;
        // arg1 is the tile's view id, which updateCount uses to find the tile and the matching
        // count field.
        updateCount(message.arg1, stats.count);
        break;
      case MSG_LOAD_VIDEO_GROUPS:
      case MSG_LOAD_IMAGE_GROUPS:
      case MSG_LOAD_AUDIO_GROUPS:
      case MSG_LOAD_DOWNLOADED_GROUPS:
        // The incoming groups are merged with the TimelineEntry items already shown and then
        // sorted. For example, images arriving after videos give images plus the existing video
        // entries. Old SponsoredItem entries are left out and ads are inserted again afresh.
        ArrayList<TimelineItem> items = (ArrayList<TimelineItem>) message.obj;
        // An empty result leaves the adapter unchanged.
        if (!items.isEmpty()) {
          List<TimelineItem> existingItems = timelineAdapter.items;
          if (!existingItems.isEmpty()) {
            int newCounts = existingItems.size();
            for (int i=0; i<newCounts; i++) {
              TimelineItem item = existingItems.get(i);
              if (item instanceof TimelineEntry) {
                items.add(item);
              }
            }
            Collections.sort(items, new TimelineComparator());
          }

          boolean hasAds = adGroups.size()>0;
          List<TimelineItem> dstItems = items;
          if (hasAds) {
            // insertAds adds the ads to this same list and returns it.
            dstItems = insertAds(items, adGroups);
          }

          timelineAdapter.setItems(dstItems);
          items.clear();
        }
        break;
      case MSG_REFRESH_DATA:
        refreshData();
        break;
    }
  }

  /**
   * Does nothing when the view or activity is gone, so the count stays at -1 and the next refresh
   * scans again. vDownloads has no case here, so its count is not cached.
   */
  private void updateCount(int id, int count) {
    View parent = getView();
    if (parent == null || getActivity() == null) {
      return;
    }
    View v = parent.findViewById(id);
    if (v != null) {
      TextView tvItemContent = (TextView) v.findViewById(R.id.tvItemContent);
      tvItemContent.setText(String.valueOf(count));

      switch (id) {
        case R.id.vPhotos:
          photosCount = count;
          break;
        case R.id.vMusic:
          musicCount = count;
          break;
        case R.id.vVideos:
          videosCount = count;
          break;
        case R.id.vAPKs:
          apksCount = count;
          break;
        case R.id.vDocs:
          docsCount = count;
          break;
      }
    }
  }

  // Puts the first ad group at position 1 and each further group four items later
  private static List<TimelineItem> insertAds(List<TimelineItem> items,
      SparseArray<List<NativeAd>> adGroups) {
    // The list is changed in place and returned. Positions count the growing list: with 10 entries
    // and three groups, ads land at 1, 5 and 9, so three entries sit between each pair of ads.
    List<TimelineItem> dstItems = items;
    if (!items.isEmpty()) {
      int adCount = adGroups.size();
      for (int adIndex = 0; adIndex < adCount; adIndex++) {
        int dstPos = adIndex * 4 + 1;
        // A list shorter than the target slot gets no further ads. For example, 3 items and two
        // groups give only the ad at position 1.
        if (items.size() > dstPos) {
          SponsoredItem sponsoredItem = new SponsoredItem();
          sponsoredItem.ads = adGroups.get(adIndex);
          dstItems.add(dstPos, sponsoredItem);
        } else if (items.size() == dstPos) {
          SponsoredItem sponsoredItem = new SponsoredItem();
          sponsoredItem.ads = adGroups.get(adIndex);
          dstItems.add(sponsoredItem);
          break;
        }
      }
    } else {
      // An empty timeline gets group 0 alone; callers only reach here when adGroups is non-empty.
      SponsoredItem sponsoredItem = new SponsoredItem();
      sponsoredItem.ads = adGroups.get(0);
      dstItems.add(sponsoredItem);
    }
    return dstItems;
  }

  @Override public void onResume() {
    super.onResume();

    // Hides the activity's title ad, its divider and its shadow while the home screen is shown.
    FileExplorerActivity titleAdActivity = activity;
    if (titleAdActivity.titleAd != null) {
      titleAdActivity.titleAd.setVisibility(View.GONE);
    }
    if (titleAdActivity.titleAdDivider != null) {
      titleAdActivity.titleAdDivider.setVisibility(View.GONE);
    }
    if ( titleAdActivity.shadowView != null) {
      titleAdActivity.shadowView.setVisibility(View.GONE);
    }

    StatsLogger.logEventWithDefaults("event_FM_AccessHome");
    // Each resume queues one refresh a second later; onDestroy cancels any still pending.
    handler.sendEmptyMessageDelayed(MSG_REFRESH_DATA, 1000);
  }

  private void loadAds(int count) {
    if (activity == null) {
      return;
    }
    Context appContext = activity.getApplicationContext();
    // The manager is built once, so the ad count passed to the first call applies to every later
    // load.
    if (adsManager == null) {
      String placementId = AdsConfig.getInstance(appContext).getPlacementId("adFMHomeBottom");
      adsManager = new NativeAdsManager(appContext, placementId, count);
    }
    NativeAdTimeoutListener listener = new NativeAdTimeoutListener() {
      @Override public void onAdsLoaded() {
        super.onAdsLoaded();

        // Ads are taken in order and split into groups of three; any ads beyond nine are not
        // taken.
        int adCount = adsManager.getUniqueNativeAdCount();
        adGroups.clear();

        // Splits the loaded ads into up to three groups of three
        List<NativeAd> adList0 = new ArrayList<NativeAd>();
        List<NativeAd> adList1 = new ArrayList<NativeAd>();
        List<NativeAd> adList2 = new ArrayList<NativeAd>();
        for (int i = 0; i < adCount; i++) {
          if (i < 3) {
            NativeAd ad = adsManager.nextNativeAd();
            adList0.add(ad);
          } else if (i < 6) {
            NativeAd ad = adsManager.nextNativeAd();
            adList1.add(ad);
          } else if (i < 9) {
            NativeAd ad = adsManager.nextNativeAd();
            adList2.add(ad);
          }
        }
        // A group needs at least two ads. With 4 ads, group 1 holds one ad and is dropped; with 5,
        // groups 0 and 1 are kept.
        if (adList0.size() > 1) {
          adGroups.put(0, adList0);
        }
        if (adList1.size() > 1) {
          adGroups.put(1, adList1);
        }
        if (adList2.size() > 1) {
          adGroups.put(2, adList2);
        }
        if (adGroups.size() > 0) {
          // Rebuilds the list from the existing TimelineEntry items only, dropping earlier ad
          // slots, before inserting the fresh groups.
          final List<TimelineItem> outputList = new ArrayList<TimelineItem>();
          List<TimelineItem> existingItems = timelineAdapter.items;
          if (!existingItems.isEmpty()) {
            int newCounts = existingItems.size();
            for (int i=0; i<newCounts; i++) {
              TimelineItem item = existingItems.get(i);
              if (item instanceof TimelineEntry) {
                TimelineEntry entry = (TimelineEntry) item;
                outputList.add(entry);
              }
            }
          }
          List<TimelineItem> timelineItems = insertAds(outputList, adGroups);
          timelineAdapter.setItems(timelineItems);
        }
      }
    };
    adsManager.setListener(listener);
    // The timeout is started before loadAds so it covers the whole request.
    listener.startTimeout(appContext);
    adsManager.loadAds();
  }

  @Override public void onClick(View v) {
    // The click is ignored whenever Throttle.allow() returns false.
    if (!Throttle.allow()) {
      return;
    }
    Intent intent;
    switch (v.getId()) {
      case R.id.nearby:
        intent = new Intent(activity, NewMainActivity.class);
        intent.putExtra("internal", true);
        activity.startActivity(intent);
        StatsLogger.logEventWithDefaults("event_FM_ToolsNearbySharingClick");
        break;

      case R.id.transferToPC:
        intent = new Intent(activity, WebShareTypeChooserActivity.class);
        activity.startActivity(intent);
        StatsLogger.logEventWithDefaults("event_FM_ToolsTransferToPCClick");
        break;
      // The tool button and the vDownloads tile open the same screen and log the same event.
      case R.id.vCategoryDownload:
        activity.openDownloads(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeDownloadClick");
        break;
      case R.id.vCategoryAPK:
        activity.openAppList(false);
        StatsLogger.logEventWithDefaults("event_FM_ToolsAPKClick");
        break;
      case R.id.vPhotos:
        activity.openVideoPick(false);
        StatsLogger.logEventWithDefaults("event_FM_HomePicClick");
        break;
      case R.id.vMusic:
        activity.openAudioPick(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeMusicClick");
        break;
      case R.id.vVideos:
        activity.openVideoFolder(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeVideoClick");
        break;
      case R.id.vFiles:
        activity.openPhoneStorage();
        StatsLogger.logEventWithDefaults("event_FM_HomeAllFilesClick");
        break;
      case R.id.vAPKs:
        activity.openAppList(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeAPKClick");
        break;
      case R.id.vDownloads:
        activity.openDownloads(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeDownloadClick");
        break;
      case R.id.vDocs:
        activity.openDocs(false);
        StatsLogger.logEventWithDefaults("event_FM_HomeDocClick");
        break;
    }
  }

  @SuppressWarnings("unchecked") @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only image reader results with a pending picture are handled.
    if (requestCode == PICK_IMAGE && pendingItem != null) {
      ArrayList<String> result = (ArrayList<String>) data.getSerializableExtra("result_checked_paths");
      // Acts only when the reader's result disagrees with the stored state. If the picture is
      // checked and the result list is empty, it is unchecked; if it is unchecked and the list is
      // non-empty, it is checked.
      if (pendingItem.checked == result.isEmpty()) {
        pendingItem.checked = !pendingItem.checked;
        openItem(pendingItem);
        timelineAdapter.notifyDataSetChanged();
      }
    }
  }

  public void openItem(BaseItem item) {
    // Applies the item's current checked flag to the shared selection.
    setItemSelected(item, item.checked);
  }

  public void openImageReader(Picture item) {
    if (context != null) {
      // Remembered so onActivityResult can compare the reader's result with the checked state sent
      // here; nothing happens without a context.
      pendingItem = item;
      Intent imageReaderIntent = new Intent(context, ImageReaderActivity.class);
      imageReaderIntent.putExtra("path", item.path);
      imageReaderIntent.putExtra("checked", item.checked);
      startActivityForResult(imageReaderIntent, PICK_IMAGE);
    }
  }

  @Override public boolean exitSelectionMode() {
    boolean exitedSelectionMode = super.exitSelectionMode();
    // Redraws the list only when the base class reports that selection mode actually ended.
    if (exitedSelectionMode == true) {
      timelineAdapter.notifyDataSetChanged();
    }
    return exitedSelectionMode;
  }
}
