/*
 * Runs the app's home screen: a send/receive strip, six resource tiles whose counts come from
 * background scans, a swipeable card of native ads, a hot-share list of native ads, and a side
 * drawer menu. Background pool tasks post counts through the SafeHandler as what 1 (arg1 holds the
 * resource type, arg2 the count), and onMessage rebinds the matching ResourceItem on the main
 * thread. onCreate starts the transfer singletons, ad loads, local broadcast receiver, bus
 * listener and locker screen receiver. onDestroy stops or releases them. Dialogs asked for while
 * the screen is not resumed are remembered in pending flags, and onResume shows a pending rate-us
 * dialog.
 */
package com.belvoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.timeline.adapter.CancelAllCallback;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.AboutUsActivity;
import com.belvoto.transfer.BaseActivity;
import com.belvoto.transfer.HistoryActivity;
import com.belvoto.transfer.MainActivity;
import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.SettingActivity;
import com.belvoto.transfer.ShareLocalFilesGuideActivity;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.UpdateService;
import com.belvoto.transfer.UserCenterActivity;
import com.belvoto.transfer.adapter.NativeAdAdapter;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.model.UserInfo;
import com.belvoto.transfer.model2.Task;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.net.EmptyErrorListener;
import com.belvoto.transfer.net.UserInfoResponseListener;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.network.MessageDispatcher;
import com.belvoto.transfer.network.MulticastRoomListener;
import com.belvoto.transfer.network.SocketClient;
import com.belvoto.transfer.network.TcpServerThread;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.AdTimeoutListener;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.AppUtils;
import com.belvoto.transfer.utils.BaseCallback;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.DateUtil;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.ExpertDialogHelper;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.NativeAdTimeoutListener;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.SyncHelper;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.utils.TaskPrefs;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.WifiScanner;
import com.belvoto.transfer.widget.ADViewPager;
import com.belvoto.transfer.widget.AdView;
import com.belvoto.transfer.widget.DrawerMenu;
import com.belvoto.transfer.widget.EmptyView;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.ImageHeaderDialog;
import com.belvoto.transfer.widget.MainAdViewControllerView;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.RateUsListener;
import com.belvoto.transfer.widget.SpannableUtils;
import com.belvoto.transfer.widget.SwitchableView;
import common.ads.AdsConfig;
import common.server.ShareServer;
import common.share.ShareUtils;
import common.util.GlobalConfig;
import common.util.Throttle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.base.lib.thread.ThreadPool;
import org.galvalor.sdk.activity.TransparentGuideActivity;
import org.galvalor.sdk.batterylocker.main.LockerController;
import org.galvalor.sdk.batterylocker.main.LockerPrefs;
import org.galvalor.sdk.config.MemoryConfigStore;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.settings.LockScreenSettings;
import org.galvalor.sdk.utils.LockerUtils;
import org.galvalor.sdk.utils.PrefsUtils2;

/**
 * Acts as the handler callback, the MessageBus listener, the ad pager's scroll listener, the ad
 * card controller's display listener and the drawer's menu listener, so all those widgets call
 * back into this one activity.
 */
public class NewMainActivity extends BaseActivity implements SafeHandler.MessageCallback,
        MessageBus.MessageListener, ADViewPager.OnPageScrollStateListener,
        MainAdViewControllerView.AdDisplayListener, DrawerMenu.MenuListener {

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when the caller is not an Activity, such as a service or
     * the application context, because Android refuses to start an activity from such a context
     * without it. The double-back extra is set to true, so the activity asks for a second back
     * press before it exits.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, NewMainActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_double_back_exit", true);
        context.startActivity(intent);

    }

    View secondaryResourceView;
    View selfShareView;
    private View localShareView;
    private View fmView;
    View redDotView;

    private TextView titleText;

    EmptyView emptyView;
    private ViewFlipper contentFlipper;
    private View tabTransferView;
    private View tabHotShareView;

    private DrawerLayout drawerLayout;
    private DrawerMenu drawerHelper;

    MainAdViewControllerView adController;
    private boolean mainCardShown;
    ADViewPager adPager;

    TextView sendSmallView;
    TextView receiveSmallView;
    SwitchableView switchableView;
    /**
     * Holds the latest transfer-history id seen by onResume. Long.MIN_VALUE means it has not been
     * read yet, so the first resume only records the id and does not rescan.
     */
    private long lastSyncTime = Long.MIN_VALUE;

    /**
     * Uptime in milliseconds of the last back press that showed the "press again" toast.
     */
    private long lastBackPressTime;
    private boolean doubleBackExit = true;

    private MessageDialog overlayDialog;

    /**
     * Receives the count messages posted from pool threads and the expert-dialog message (what 2),
     * and delivers them to onMessage; onDestroy detaches it.
     */
    SafeHandler handler = new SafeHandler(this);

    private ArrayList<ResourceItem> resourceItems;
    private DeviceRoomManager transferManager;
    /**
     * Set from a pool thread to the picture count. It stays -1 until that scan finishes. The small
     * send button reads it to choose the picker page.
     */
    int currentSendMode = -1;

    private Dialog rateDialog;
    /**
     * Set by ShareReceiver when the rate-us broadcast arrives while the screen is not resumed;
     * onResume clears it and shows the dialog.
     */
    private boolean pendingRateDialog;

    private boolean pendingSpeedDialog;
    /**
     * Transfer speed saved together with pendingSpeedDialog when the speed broadcast arrives while
     * the screen is paused.
     */
    private long speedValue;

    private boolean pendingExpertDialog;
    /**
     * Single-element holders read by the what 2 handler: the expert category code (11 to 14,
     * anything else counts as file) and the size in bytes.
     */
    int[] expertTypes = new int[1];
    long[] expertSizes = new long[1];

    NativeAdsManager hotShareAdsManager;
    NativeAdAdapter hotShareAdapter;
    private NativeAdsManager mainCardAdsManager;
    AdCardPagerAdapter adPagerAdapter;
    /**
     * Keys are card-ad positions marked closed, and the values are unused. Its size is the number
     * of replacement ads to request when a close button is tapped.
     */
    SparseIntArray closedAdPositions = new SparseIntArray();

    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity class with the application object before any other setup runs.
        TheApplication.serviceClass = NewMainActivity.class;

        // Below API 21 the content is padded by the framework's status_bar_height dimension and
        // the window is laid out under the status bar, so the gradient background also fills the
        // area behind it.
        if (Build.VERSION.SDK_INT < 21) {
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            Resources res = getResources();
            int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
            int statusBarSize = res.getDimensionPixelSize(statusBarHeightId);
            contentView.setPadding(0, statusBarSize, 0, 0);
            Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            win.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.act_new_main);
        final View rootLayout = findViewById(R.id.vRootLayout);
        rootLayout.setBackgroundDrawable(GradientLineDrawable.getInstance());
        // Runs once: the listener removes itself on its first layout pass, then copies the root's
        // top padding onto the drawer, so drawer content starts below the status-bar padding on
        // older devices.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                View drawer = findViewById(R.id.left_drawer);
                drawer.setPadding(drawer.getPaddingLeft(), rootLayout.getPaddingTop(),
                        drawer.getPaddingRight(), drawer.getPaddingBottom());
            }
        });
        adController = (MainAdViewControllerView) findViewById(R.id.vContentLayout);
        adController.setAdDisplayListener(this);
        final View rootView = findViewById(R.id.vRootLayout);
        // Sizes the home blocks once real pixel sizes exist. The bottom strip takes 20% of the
        // root height minus 16dp, and the rest below the first tile row's top is split into two
        // equal tile rows. The listener removes itself so it runs only once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int parentHeight = adController.getHeight();
                        int parentWidth = adController.getWidth();
                        View vLine1 = findViewById(R.id.vLine1);
                        int cellHeight = vLine1.getHeight();
                        float h = rootView.getHeight();
                        float tbh = h * 0.2f - CommonUtils.dpToPx(appContext, 16);
                        int lineTop = vLine1.getTop();
                        // Example at density 2: a root height of 1000 gives tbh = 200 - 32 = 168.
                        // With parentHeight 900 and lineTop 400, eachHeight = (900 - 168 - 400) /
                        // 2 = 166.
                        float eachHeight = (parentHeight - tbh - lineTop) / 2f;
                        // If a row would be shorter than the measured cell, the top is pulled up
                        // by 2dp steps. In the example above, with cellHeight 180 and a step of
                        // 4px, the loop stops at diff = 28 because (900 - 168 - 372) / 2 = 180.
                        // Each self-share margin then shrinks by 14.
                        if (eachHeight < cellHeight) {
                            int step = CommonUtils.dpToPx(appContext, 2);
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) selfShareView.getLayoutParams();
                            int diff = 0;
                            // shrink the self share margins until each resource row fits
                            do {
                                diff += step;
                                eachHeight = (parentHeight - tbh - (lineTop - diff)) / 2f;
                            } while (eachHeight < cellHeight);
                            int top = lp.topMargin;
                            int bottom = lp.bottomMargin;

                            lp.topMargin = top - (diff / 2);
                            lp.bottomMargin = bottom - (diff / 2);
                        }

                        int textHeight = sendSmallView.getHeight();
                        int textWidth = sendSmallView.getWidth();
                        // Centres the small labels vertically in the strip, leaving 12dp. Example:
                        // with tbh 168, 12dp = 24 and a label height of 40, margin = (168 - 24 -
                        // 40) / 2 = 52.
                        int margin = (int) ((tbh - CommonUtils.dpToPx(appContext, 12) - textHeight) / 2f);
                        RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) sendSmallView.getLayoutParams();
                        // Puts the send label's centre one sixth of the width from the left, and
                        // the receive label mirrors it from the right. Example: width 1080 and a
                        // label width of 100 give a margin of 180 - 50 = 130.
                        textLp.leftMargin = (parentWidth / 6 - textWidth / 2);
                        textLp.bottomMargin = margin;
                        sendSmallView.setLayoutParams(textLp);

                        textLp = (RelativeLayout.LayoutParams) receiveSmallView.getLayoutParams();
                        textLp.rightMargin = (parentWidth / 6 - receiveSmallView.getWidth() / 2);
                        textLp.bottomMargin = margin;
                        receiveSmallView.setLayoutParams(textLp);

                        // The strip and each tile row use the truncated float heights worked out
                        // above.
                        int blockSize1 = (int) tbh;
                        int blockSize2 = (int) eachHeight;

                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) switchableView.getLayoutParams();
                        rlp.height = blockSize1;

                        ViewGroup.LayoutParams lp = vLine1.getLayoutParams();
                        lp.height = blockSize2;

                        lp = secondaryResourceView.getLayoutParams();
                        lp.height = blockSize2;

                        // The ad card may slide as far as the pager's width minus its child
                        // spacing and both indicator widths.
                        int pw = parentWidth - adPager.getChildSpacing() - adPager.getLeftIndicatorWidth() - adPager.getRightIndicatorWidth();
                        adController.setMaxTransX(pw);

                        // The first row scales about its bottom edge and the second row about its
                        // top edge, so when the controller scales them they shrink toward the seam
                        // between them.
                        vLine1.setPivotY(eachHeight);
                        vLine1.setPivotX(vLine1.getWidth() / 2);

                        secondaryResourceView.setPivotY(0);
                        secondaryResourceView.setPivotX(secondaryResourceView.getWidth() / 2);

                        adController.addScalableView(vLine1);
                        adController.addScalableView(secondaryResourceView);
                        View fakePicView = View.inflate(appContext, R.layout.item_ad_card_list, null);
                        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        fakePicView.measure(spec, spec);

                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) findViewById(R.id.vAdContainer).getLayoutParams();
                        // Lifts the ad pager by half the bottom tab height plus half the
                        // status-bar height.
                        flp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.main_bottom_tab_height) / 2 + ToastUtil.getStatusBarHeight(appContext) / 2;
                    }
                }
        );
        transferManager = DeviceRoomManager.getInstance();
        // The Wi-Fi state is captured before discovery is turned on, so onDestroy can restore it
        // with restoreWifiState.
        transferManager.snapshotWifiState();
        transferManager.setDiscoverable(true);

        PreferenceHelper.recordLaunch(appContext);

        titleText = (TextView) findViewById(R.id.tvTitleBarText);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer reports its item taps through the MenuListener methods below
        // (onPersonalInfoClick, onRateClick and the rest).
        drawerHelper = new DrawerMenu(this, drawerLayout, findViewById(R.id.left_drawer), this);

        findViewById(R.id.ivMenuIndicator).setOnClickListener(this);
        selfShareView = findViewById(R.id.vSelfShare);
        selfShareView.setOnClickListener(this);
        localShareView = findViewById(R.id.ivLocalShare);
        localShareView.setOnClickListener(this);
        fmView = findViewById(R.id.ivFM);
        fmView.setOnClickListener(this);

        switchableView = (SwitchableView) findViewById(R.id.switchableView);

        sendSmallView = (TextView) findViewById(R.id.tvSendSmall);
        // The send icon is tinted dark grey. A BitmapDrawable used with setCompoundDrawables needs
        // explicit bounds, so the untinted resource's intrinsic size is used to keep the icon at
        // its normal size.
        int color = 0xFF434343;
        Bitmap sendBitmap = ToastUtil.tintBitmap(appContext, R.drawable.ic_main_tab_send, color);
        BitmapDrawable sendDrawable = new BitmapDrawable(sendBitmap);
        Drawable original = getResources().getDrawable(R.drawable.ic_main_tab_send);
        sendDrawable.setBounds(0, 0, original.getIntrinsicWidth(), original.getIntrinsicHeight());
        sendSmallView.setCompoundDrawables(null, sendDrawable, null, null);
        receiveSmallView = (TextView) findViewById(R.id.tvReceiveSmall);
        sendSmallView.setOnClickListener(this);
        receiveSmallView.setOnClickListener(this);

        ImageView ivSelfShareArrow = (ImageView) findViewById(R.id.ivSelfShareArrow);
        ivSelfShareArrow.setImageBitmap(ToastUtil.tintBitmap(appContext, R.drawable.main_entry_share_arrow, Color.WHITE));

        tabTransferView = findViewById(R.id.tvTabTransfer);
        tabTransferView.setSelected(true);
        tabTransferView.setOnClickListener(this);

        tabHotShareView = findViewById(R.id.vTabHotShare);
        tabHotShareView.setOnClickListener(this);

        redDotView = findViewById(R.id.redDot);
        secondaryResourceView = findViewById(R.id.vSecondaryResource);
        // The second argument is the type that loadSummary posts as arg1: 0 apps, 1 music, 2
        // pictures, 3 videos, 4 contacts. Type 5 (files) never gets a count here, so it keeps its
        // "9999+" text, and contacts show a blank until they are counted.
        resourceItems = new ArrayList<ResourceItem>();
        Resources res = getResources();
        resourceItems.add(new ResourceItem(R.id.vResourceMusic, 1, R.string.music, res.getDrawable(R.drawable.icon_resource_music)));
        resourceItems.add(new ResourceItem(R.id.vResourcePic, 2, R.string.pictures, res.getDrawable(R.drawable.icon_resource_pic)));
        resourceItems.add(new ResourceItem(R.id.vResourceFile, 5, R.string.files,
                res.getDrawable(R.drawable.icon_resource_file), "9999+"));
        resourceItems.add(new ResourceItem(R.id.vResourceVideo, 3, R.string.videos, res.getDrawable(R.drawable.icon_resource_video)));
        resourceItems.add(new ResourceItem(R.id.vResourceApp, 0, R.string.apps, res.getDrawable(R.drawable.icon_resource_app)));
        resourceItems.add(new ResourceItem(R.id.vResourceContact, 4, R.string.contacts,
                res.getDrawable(R.drawable.icon_resource_contact), " "));

        int len = resourceItems.size();
        // bindView stores each view in its item, so later count messages can rebind the same view,
        // and the tag lets the view be traced back to its item.
        for (int i = 0; i < len; i++) {
            ResourceItem item = resourceItems.get(i);
            View resourceView = findViewById(item.resourceId);
            item.bindView(resourceView);
            resourceView.setTag(item);
            resourceView.setOnClickListener(this);
        }

        contentFlipper = (ViewFlipper) findViewById(R.id.flipper);
        ListView hotShareList = (ListView) findViewById(R.id.adLV);
        // One Volley queue feeds the image loader shared by both ad adapters; onDestroy cancels
        // its requests and stops it.
        requestQueue = Volley.newRequestQueue(appContext);
        ImageLoader imageLoader = new ImageLoader(requestQueue, new FileExplorerActivity.EmptyImageCache());

        hotShareAdapter = new NativeAdAdapter(getLayoutInflater(), imageLoader);
        hotShareList.setAdapter(hotShareAdapter);

        AdsConfig adsConfig = AdsConfig.getInstance(appContext);

        adPager = (ADViewPager) findViewById(R.id.vAdContainer);
        adPagerAdapter = new AdCardPagerAdapter(this, imageLoader);
        adPager.setAdapter(adPagerAdapter);
        adPager.setOnPageScrollStateListener(this);

        int adCount = adsConfig.getCount("adTSHomeCard");
        // loadCardAds does nothing when the configured count is 0 or less, so the card pager then
        // stays empty.
        loadCardAds(adCount);

        emptyView = (EmptyView) findViewById(R.id.vEmpty);
        int hotShareCount = adsConfig.getCount("adTSHomeHotShare");
        boolean adInstalled = ShareUtils.isFacebookInstalled(appContext);
        // Hot-share ads are requested only when ShareUtils.isFacebookInstalled is true and the
        // config asks for at least one. Otherwise the empty view switches to type 1 at once, as it
        // does on a load error.
        if (adInstalled && hotShareCount > 0) {
            String placementId = adsConfig.getPlacementId("adTSHomeHotShare");
            hotShareAdsManager = new NativeAdsManager(appContext, placementId, hotShareCount);
            NativeAdTimeoutListener listener = new NativeAdTimeoutListener() {
                @Override
                public void onAdsLoaded() {
                    super.onAdsLoaded();
                    // Pulls exactly the number of unique ads the manager reports, and tags each
                    // with its index so its timeout listener can be told apart.
                    int adsToDisplay = hotShareAdsManager.getUniqueNativeAdCount();
                    ArrayList<NativeAd> cards = new ArrayList<NativeAd>(adsToDisplay);
                    for (int i = 0; i < adsToDisplay; i++) {
                        NativeAd ad = hotShareAdsManager.nextNativeAd();
                        ad.setAdListener(new AdTimeoutListener("HotShareAD", i));
                        cards.add(ad);
                    }
                    hotShareAdapter.setAds(cards);
                    emptyView.setVisibility(View.GONE);

                    // show the red dot at most once a day
                    long lastShowRedDot = PreferenceHelper.getLong2(appContext, PreferenceHelper.HOT_SHARE_LAST_SHOW_RED_DOT, 0);
                    long current = System.currentTimeMillis();
                    if (!DateUtil.isSameDay(current, lastShowRedDot)) {
                        redDotView.setVisibility(View.VISIBLE);
                        PreferenceHelper.putLong2(appContext, PreferenceHelper.HOT_SHARE_LAST_SHOW_RED_DOT, current);
                    }
                }

                @Override
                public void onAdError(AdError adError) {
                    super.onAdError(adError);
                    emptyView.setEmptyType(1);
                }
            };
            hotShareAdsManager.setListener(listener);
            // The listener's timeout is started before the load request is issued.
            listener.startTimeout(appContext);
            hotShareAdsManager.loadAds();
        } else {
            emptyView.setEmptyType(1);
        }

        // Starts the four background counts; the results come back as what 1 messages.
        loadSummary();
        WifiScanner.getInstance().startMonitoring(appContext);
        transferManager.startMessageThread();
        ShareServer.getInstance().start();

        registerPersonalInfoReceiver();

        // The user-info request is sent only while the trial is active, the "my_user_info_changed"
        // flag is stored as false (an absent flag reads as true), and a client id exists. The
        // callback keeps the higher credit value.
        if (AppConstants.isTrialActive && !PreferenceHelper.getBoolean2(appContext, "my_user_info_changed", true)) {
            ApiClient apiClient = ApiClient.getInstance();
            UserInfoCallback callback = new UserInfoCallback(this);
            String tag = MainActivity.class.getSimpleName();
            if (!TextUtils.isEmpty(RegPrefs.getClientId(appContext))) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                ApiClient.addCommonParams(appContext, params);
                params.put("record_time", System.currentTimeMillis());
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, apiClient.buildUrl(GlobalConfig.Urls.userInfoUrl), ApiClient.buildSignedQuery(params),
                        new UserInfoResponseListener(apiClient, appContext, callback),
                        new EmptyErrorListener(apiClient));
                // Caching is off so every launch fetches fresh data, and the tag lets requests be
                // cancelled by the MainActivity simple name.
                request.setShouldCache(false);
                request.setTag(tag);
                apiClient.requestQueue.add(request);
            }
        }

        TaskManager taskManager = TaskManager.getInstance();
        // Open-app reward: only the first task of type 2 is checked. When TaskPrefs allows it, its
        // credit is added, the time is recorded and the open_app_task flag is set in the "task"
        // file.
        if (AppConstants.isTrialActive) {
            ArrayList<Task> tasks = taskManager.getTasksByType(2);
            if (tasks.size() > 0) {
                Task task = tasks.get(0);
                if (TaskPrefs.checkAllowed(appContext, task, null)) {
                    CreditStore.addCredit(appContext, task.credit, false);
                    TaskPrefs.recordTime(appContext, task.id);
                    PreferenceHelper.putBooleanInFile(appContext, "task", "open_app_task", true);
                }
            }
        }

        StatsLogger.incrementCounter(appContext, 10002);
        new StatsLogger.EventBuilder("event_access_hp")
                .put("from_page", "launch")
                .send();

        // Subscribes to bus message 23, which carries an UpdateInfo; it arrives in onMessage and
        // is passed to onBusMessage.
        MessageBus.register(new int[]{23}, this);

        SyncHelper.startSyncTask();
        // The receiver handles the rate-us and share-speed actions and is unregistered in
        // onDestroy.
        receiver = new ShareReceiver(this);
        IntentFilter filter = new IntentFilter("com.belvoto.intent.action.show_rate_us_dialog");
        filter.addAction("com.belvoto.intent.action.show_share_speed_dialog");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

        StatsLogger.startTimer("t_enter_hp");

        Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit false extra turns off double-back exit. A missing extra keeps the
            // default of true.
            doubleBackExit = intent.getBooleanExtra("extra_double_back_exit", true);
        }
        Intent update = new Intent(this, UpdateService.class);
        startService(update);

        // battery locker: watch the screen state and show the first guide once
        LockerController locker = LockerController.getInstance(LockScreenSettings.getInstance(appContext).context);
        if (locker.context != null) {
            try {
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction("android.intent.action.SCREEN_ON");
                screenFilter.addAction("android.intent.action.SCREEN_OFF");
                // Registration failures are swallowed; onDestroy unregisters the same receiver
                // under the same null check and catch.
                locker.context.registerReceiver(locker.screenReceiver, screenFilter);
            } catch (Exception e) {
            }
        }
        // The first guide is considered only when the locker is disabled or unsupported. Its
        // layout comes from remote config with a local default of 0, and it is shown only when the
        // stored show count is 0 and the layout is 1.
        if (!LockerPrefs.getInstance(locker.context).isEnabled() || !LockerUtils.isSupported(locker.context)) {
            MemoryConfigStore configStore = MemoryConfigStore.getInstance(locker.context);
            int defaultLayout = configStore.getInt("first.guide.layout", 0);
            locker.guideLayout = configStore.remoteConfig.getInt(configStore.context, "Taj00dT", defaultLayout);
            locker.guideShownCount = PrefsUtils2.getInt(locker.context, "not.max.show.time");
            if (locker.guideShownCount == 0 && locker.guideLayout == 1) {
                try {
                    PrefsUtils2.putLong(locker.context, "not.show.interval.time", System.currentTimeMillis());

                    Intent guideIntent = new Intent(locker.context, TransparentGuideActivity.class);
                    guideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    guideIntent.putExtra("first_guide", "first_guide");
                    locker.context.startActivity(guideIntent);
                    LockerNotifier.notify(locker.context, 58);
                } catch (Exception e) {
                }
                // The count is increased outside the try block, so a failed launch still counts
                // and the guide is not tried again.
                locker.guideShownCount++;
                PrefsUtils2.putInt(locker.context, "not.max.show.time", locker.guideShownCount);
            }
        }
    }

    /**
     * Four independent pool tasks each post what 1 with their type and count. The handler brings
     * each result back to the main thread, in whatever order the tasks finish. Example: 37 videos
     * gives message (1, 3, 37), and the video tile then shows "37".
     */
    private void loadSummary() {
        ThreadPool tp = ThreadPool.getInstance();
        tp.execute(new Runnable() {
            @Override
            public void run() {
                int appCount = AppUtils.scanUserApps(appContext);
                handler.sendMessage(handler.obtainMessage(1, 0, appCount));
            }
        });

        tp.execute(new Runnable() {
            @Override
            public void run() {
                int count = MediaScanner.getAudioStats(appContext).count;
                handler.sendMessage(handler.obtainMessage(1, 1, count));
            }
        });

        tp.execute(new Runnable() {
            @Override
            public void run() {
                // The picture count is also kept in currentSendMode, where the small send button
                // reads it.
                currentSendMode = MediaScanner.getImageStats(appContext).count;
                handler.sendMessage(handler.obtainMessage(1, 2, currentSendMode));
            }
        });

        tp.execute(new Runnable() {
            @Override
            public void run() {
                int videoCount = MediaScanner.getVideoStats(appContext).count;
                handler.sendMessage(handler.obtainMessage(1, 3, videoCount));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the earlier post first means repeated resumes leave a single pending restart of
        // Wi-Fi monitoring, 2 seconds after the latest resume.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 2000L);
        // A rate-us request that came in while paused is shown now, and its time is recorded.
        if (pendingRateDialog) {
            pendingRateDialog = false;
            onRateClick();
            PreferenceHelper.putLong2(appContext, PreferenceHelper.LAST_SHOWN_RED_DOT_AD_TS, System.currentTimeMillis());
        }

        long id = TransferHistory.queryLatestId(appContext);
        // A new latest history id means a transfer finished while the screen was away, so the
        // counts are rescanned. For example, the id moves from 41 to 42.
        if (lastSyncTime != Long.MIN_VALUE && lastSyncTime != id) {
            loadSummary();
        }
        lastSyncTime = id;
        long lastReadContacts = PreferenceHelper.getLong2(appContext, PreferenceHelper.LAST_READ_CONTACTS, 0);
        // Contacts are counted only once a time of reading contacts has been stored, which means a
        // value greater than 0.
        if (lastReadContacts > 0) {
            ThreadPool tp = ThreadPool.getInstance();
            tp.execute(new Runnable() {
                @Override
                public void run() {
                    int contactCount = MediaScanner.countContacts(appContext);
                    handler.sendMessage(handler.obtainMessage(1, 4, contactCount));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back press order: an open drawer closes first. Next, an ad card that is fully in place
        // (translation 0, has children, visible) slides away. After that, the activity either
        // finishes at once or asks for a second press.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (adController.adLayout.getTranslationX() == 0.0F && adController.adLayout.getChildCount() > 0
                && adController.adLayout.isShown()) {
            adController.slideAd(true);
        } else if (!doubleBackExit) {
            super.onBackPressed();
        } else {
            // a second press within two seconds exits
            long now = SystemClock.uptimeMillis();
            // Example: a press at 10000 ms shows the toast, and a second press at 11500 (1500 <
            // 2000) exits. A second press at 12500 instead shows the toast again and restarts the
            // window.
            if (now - lastBackPressTime < 2000L) {
                super.onBackPressed();
            } else {
                ToastUtil.showToast(appContext, getString(R.string.toast_back_again_to_exit,
                        getString(R.string.app_name)));
                lastBackPressTime = now;
            }
        }
    }

    @Override
    protected final void onPersonalInfoChanged() {
        super.onPersonalInfoChanged();
        // Refreshes the drawer's user info after the base class handles the change.
        drawerHelper.refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is detached first, before the rest of the teardown.
        handler.detach();

        if (overlayDialog != null) {
            ToastUtil.dismissQuietly(overlayDialog);
            overlayDialog = null;
        }

        if (adPager.cachedViews != null) {
            adPager.cachedViews.clear();
        }

        // Pending image and ad requests are cancelled before the queue stops.
        requestQueue.cancelAll(new CancelAllCallback(null));
        requestQueue.stop();

        // Listeners are cleared before the ads are destroyed, and every ad held by either adapter
        // is unregistered from its view and destroyed.
        if (hotShareAdsManager != null) {
            hotShareAdsManager.setListener(null);
        }
        if (mainCardAdsManager != null) {
            mainCardAdsManager.setListener(null);
        }
        ArrayList<NativeAd> hotShareAds = hotShareAdapter.ads;
        int hotShareSize = hotShareAds.size();
        for (int i = 0; i < hotShareSize; i++) {
            NativeAd ad = hotShareAds.get(i);
            ad.unregisterView();
            ad.destroy();
        }
        ArrayList<NativeAd> cardAds = adPagerAdapter.ads;
        int cardSize = cardAds.size();
        for (int i = 0; i < cardSize; i++) {
            NativeAd ad = cardAds.get(i);
            ad.unregisterView();
            ad.destroy();
        }

        WifiScanner.getInstance().stopMonitoring(appContext);

        // Puts back the Wi-Fi state captured by snapshotWifiState in onCreate, then shuts the
        // manager down.
        transferManager.restoreWifiState();
        transferManager.shutdown();

        MessageBus.unregister(this);
        MessageBus.clearMessages();

        AppCache.clearAll();
        StatsLogger.clearTimers();
        ShareServer.getInstance().stop();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        }

        ImageFetcher fetcher = ImageFetcher.createFetcher(appContext);
        fetcher.release();

        // Mirrors the registration in onCreate. An exception from unregistering, such as for a
        // receiver that was never registered, is ignored.
        LockerController locker = LockerController.getInstance(LockScreenSettings.getInstance(appContext).context);
        if (locker.context != null) {
            try {
                locker.context.unregisterReceiver(locker.screenReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posted by onResume with a 2 second delay to restart Wi-Fi monitoring.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            WifiScanner.getInstance().startMonitoring(appContext);
        }
    };

    @Override
    public void onClick(View v) {
        // Clicks that Throttle rejects are dropped before any handling.
        if (!Throttle.allow()) {
            return;
        }
        super.onClick(v);
        // Tiles and the small send button only set fromPage, and one shared block at the end opens
        // the picker on that page. Picker pages do not match resource types: for example, the
        // music tile is type 1 but opens page 0.
        int fromPage = -1;
        switch (v.getId()) {
            case R.id.vSelfShare:
                ActivityLauncher.startWebShareTypeChooser(this, 2);
                hideMainCard();
                break;
            case R.id.vResourceMusic:
                fromPage = 0;
                break;
            case R.id.vResourcePic:
                fromPage = 1;
                break;
            case R.id.vResourceFile:
                fromPage = 2;
                break;
            case R.id.vResourceVideo:
                fromPage = 3;
                break;
            case R.id.vResourceApp:
                fromPage = 4;
                break;
            case R.id.vResourceContact:
                fromPage = 5;
                break;
            case R.id.ivMenuIndicator:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    closeDrawer();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.tvTabTransfer:
                tabTransferView.setSelected(true);
                tabHotShareView.setSelected(false);
                contentFlipper.setDisplayedChild(0);
                localShareView.setVisibility(View.VISIBLE);
                fmView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.app_name);
                break;
            case R.id.vTabHotShare:
                tabTransferView.setSelected(false);
                tabHotShareView.setSelected(true);
                localShareView.setVisibility(View.GONE);
                fmView.setVisibility(View.GONE);
                contentFlipper.setDisplayedChild(1);
                titleText.setText(R.string.main_tab_hot_share);
                hideMainCard();

                redDotView.setVisibility(View.INVISIBLE);
                StatsLogger.logEventWithDefaults("accessHotShare");
                break;

            case R.id.ivLocalShare:
                Intent intent;
                // A stored time of 0 means local sharing has never been used, so the guide screen
                // opens instead of the picker.
                if (PreferenceHelper.getLong2(getApplicationContext(), PreferenceHelper.LAST_SHARE_LOCAL_FILES, 0L) == 0) {
                    intent = new Intent(this, ShareLocalFilesGuideActivity.class);
                } else {
                    intent = new Intent(this, PickTransferFileActivity.class);
                    intent.putExtra("extra_selectedPage", 1); // select picture
                    intent.putExtra("extra_showWebShareInfo", true);
                }
                intent.putExtra("extra_shareLocal", true);
                ActivityLauncher.startActivityWithFrom(this, intent, 2);
                StatsLogger.logEventWithDefaults("event_clickShareLocalInHomePage");
                hideMainCard();
                break;

            case R.id.ivFM:
                ActivityLauncher.startFileExplorer(appContext);
                break;
            case R.id.tvSendSmall:
                StatsLogger.logEventWithDefaults("event_click_send_in_home_page");
                // pictures page when there are pictures, otherwise apps page
                int type = currentSendMode != 0 ? 1 : 4;
                fromPage = type;
                break;
            case R.id.tvReceiveSmall:
                Intent receive = new Intent(this, MainActivity.class);
                receive.putExtra("action", "receive");
                startActivity(receive);
                StatsLogger.logEventWithDefaults("event_click_receive_in_home_page");
                hideMainCard();
                break;
        }

        if (fromPage != -1) {
            // from 2 marks the home screen as the source; the card is slid away after launch.
            Intent startIntent = new Intent(this, PickTransferFileActivity.class);
            startIntent.putExtra("extra_selectedPage", fromPage);
            startIntent.putExtra("from", 2);
            startIntent.putExtra("extra_showWebShareInfo", false);
            startActivity(startIntent);
            hideMainCard();
        }
    }

    /**
     * Closes only when the start drawer is open.
     */
    private void closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public final void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int len = resourceItems.size();
                int type = msg.arg1;
                // Only the first item with the matching type is updated and rebound.
                for (int i = 0; i < len; i++) {
                    ResourceItem item = resourceItems.get(i);
                    if (item.resourceType == type) {
                        item.count = msg.arg2;
                        if (item.itemView != null) {
                            item.bindView(item.itemView);
                        }
                        break;
                    }
                }
                break;
            case 2:
                // While paused the request is only flagged in pendingExpertDialog; no dialog is
                // built.
                if (isResumed) {
                    // Text and image choices are made on a pool thread, then the dialog is built
                    // and shown on the handler's thread.
                    ThreadPool.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            final int type = expertTypes[0];
                            final long size = expertSizes[0];
                            final int titleNameRes;
                            final int resId;
                            final int themeColor;
                            final int typeNameRes;
                            // Codes 11 to 14 pick movie, picture, music and app resources; any
                            // other code falls back to file.
                            switch (type) {
                                case 11:
                                    titleNameRes = R.string.dialog_share_expert_name_movie;
                                    resId = R.drawable.img_banner_expert_video;
                                    typeNameRes = R.string.video;
                                    themeColor = R.color.expert_movie;
                                    break;
                                case 12:
                                    titleNameRes = R.string.dialog_share_expert_name_pic;
                                    resId = R.drawable.img_banner_expert_pic;
                                    typeNameRes = R.string.picture;
                                    themeColor = R.color.expert_pic;
                                    break;
                                case 13:
                                    titleNameRes = R.string.dialog_share_expert_name_music;
                                    resId = R.drawable.img_banner_expert_music;
                                    typeNameRes = R.string.music;
                                    themeColor = R.color.expert_music;
                                    break;
                                case 14:
                                    titleNameRes = R.string.dialog_share_expert_name_app;
                                    resId = R.drawable.img_banner_expert_app;
                                    typeNameRes = R.string.app;
                                    themeColor = R.color.expert_app;
                                    break;
                                default:
                                    titleNameRes = R.string.dialog_share_expert_name_file;
                                    resId = R.drawable.img_banner_expert_file;
                                    typeNameRes = R.string.file;
                                    themeColor = R.color.expert_file;
                                    break;
                            }
                            // Divides by 1024 until the value is under 1024 or PB is reached.
                            // Example: 1536 bytes gives 1.5 KB, and 5368709120 bytes gives 5.0 GB.
                            float v = size;
                            String unit = "B";
                            if (v >= 1024F) {
                                unit = "KB";
                                v = v / 1024F;
                            }
                            if (v >= 1024F) {
                                unit = "MB";
                                v = v / 1024F;
                            }
                            if (v >= 1024F) {
                                unit = "GB";
                                v = v / 1024F;
                            }
                            if (v >= 1024F) {
                                unit = "TB";
                                v = v / 1024F;
                            }
                            if (v >= 1024F) {
                                unit = "PB";
                                v = v / 1024F;
                            }
                            // Values under 100 keep two decimals and larger ones none. For
                            // example, 5.0 GB becomes "5.00GB" and 300 MB becomes "300MB".
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma.
                            String value;
                            if (v < 1F) {
                                value = String.format("%.2f", v);
                            } else if (v < 10F) {
                                value = String.format("%.2f", v);
                            } else if (v < 100F) {
                                value = String.format("%.2f", v);
                            } else {
                                value = String.format("%.0f", v);
                            }
                            value += unit;
                            final String valueNum = value;
                            final String imgUrl;
                            // Chooses the shared card image for the same category code.
                            switch (type) {
                                case 11:
                                    imgUrl = "http://img.cdn.example/share/CardVIDEO.jpg";
                                    break;
                                case 12:
                                    imgUrl = "http://img.cdn.example/share/CardPHOTO.jpg";
                                    break;
                                case 13:
                                    imgUrl = "http://img.cdn.example/share/CardMUSIC.jpg";
                                    break;
                                case 14:
                                    imgUrl = "http://img.cdn.example/share/CardAPP.jpg";
                                    break;
                                default:
                                    imgUrl = "http://img.cdn.example/share/CardFILE.jpg";
                                    break;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog's button shares a link titled with the category
                                    // name, using the chosen image.
                                    ImageHeaderDialog.ImageHeaderListener listener = new ImageHeaderDialog.ImageHeaderListener() {
                                        @Override
                                        public void onButtonClick() {
                                            String title = getString(R.string.dialog_share_expert_fb_title,
                                                    getString(titleNameRes));
                                            String content = getString(R.string.dialog_share_speed_fb_content);
                                            ShareUtils.shareLink(NewMainActivity.this,
                                                    title, content, imgUrl, "https://applink.example/share/expert");
                                        }
                                    };
                                    Activity activity = NewMainActivity.this;
                                    ImageHeaderDialog dialog;
                                    if (activity == null) {
                                        dialog = null;
                                    } else {
                                        dialog = new ImageHeaderDialog(activity, listener);
                                        dialog.imageRes = resId;
                                        Resources res = activity.getResources();
                                        String titleName = res.getString(titleNameRes);
                                        dialog.setTitleText(SpannableUtils.highlightText(
                                                res.getString(R.string.dialog_share_expert_title, titleName),
                                                titleName, 1.25F, res.getColor(themeColor)), 16);
                                        dialog.setContent(res.getString(R.string.dialog_share_expert_content,
                                                valueNum, res.getString(typeNameRes)), 16);
                                    }
                                    dialog.show();
                                    // Records that the expert dialog for this category was shown.
                                    ExpertDialogHelper.markDialogShown(appContext, type);
                                }
                            });
                        }
                    });
                } else {
                    pendingExpertDialog = true;
                }
                break;
            case 23:
                // the bus delivers through the listener's onMessage
                onBusMessage(msg);
                break;
        }
    }

    public final void onBusMessage(Message msg) {
        switch (msg.what) {
            case 23: {
                UpdateInfo info = (UpdateInfo) msg.obj;
                // A dialog is shown when the info reports an update and it is either merged or the
                // check is due. Otherwise the stored update info is cleared. The break inside the
                // if skips clear2 after a dialog is shown.
                if (info != null && info.isUpdate()
                        && (info.isMerged() || IntentHelper.isUpdateCheckDue(appContext))) {
                    IntentHelper.showUpdateDialog(this, info, info.isMerged());
                    break;
                }
                UpdateInfo.clear2(appContext);
                break;
            }
            default:
                break;
        }
    }

    private void hideMainCard() {
        // Slides the main ad card out of the way; called whenever the user leaves for another
        // screen.
        adController.slideAd(false);
    }

    /**
     * Holds one home tile: its view id, its count type, label, icon and count text. count stays -1
     * until a scan result arrives.
     */
    private static final class ResourceItem {
        View itemView;

        public ResourceItem(int resId, int type, int nameRes, Drawable icon) {
            this.resourceId = resId;
            this.resourceType = type;
            this.nameRes = nameRes;
            this.icon = icon;
            // The icon's intrinsic size is captured once so bindView can set the same bounds on
            // every rebind.
            iconHeight = icon.getIntrinsicHeight();
            iconWidth = icon.getIntrinsicWidth();
        }

        public ResourceItem(int resId, int type, int nameRes, Drawable icon, String countText) {
            this(resId, type, nameRes, icon);
            this.countText = countText;
        }

        public int resourceType = -1;
        public int count = -1;
        public int nameRes;
        public String countText;

        int resourceId;
        public Drawable icon;

        private final int iconWidth;
        private final int iconHeight;

        /**
         * Picks the number when a count exists; otherwise it uses the preset text, or "..." if
         * that is empty. Example: files keep "9999+". Contacts show " " because a single space is
         * not empty for TextUtils.isEmpty. Bounds are set because setCompoundDrawables draws
         * nothing without them.
         */
        public final void bindView(View view) {
            itemView = view;
            TextView countView = (TextView) view.findViewById(R.id.tvNum);
            TextView itemName = (TextView) view.findViewById(R.id.tvItemName);
            itemName.setText(nameRes);
            String countText;
            if (count == -1) {
                countText = !TextUtils.isEmpty(this.countText) ? this.countText : "...";
            } else {
                countText = String.valueOf(count);
            }
            countView.setText(countText);
            icon.setBounds(0, 0, iconWidth, iconHeight);
            itemName.setCompoundDrawables(null, icon, null, null);
        }


    }

    @Override
    public final void onPersonalInfoClick() {
        Intent intent = new Intent(this, UserCenterActivity.class);
        ActivityLauncher.startActivityWithFrom(this, intent, 2);
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_click_personal_info");
    }

    @Override
    public final void onExplorerClick() {
        ActivityLauncher.startFileExplorer(this);
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_clickExplorerInDrawer");
    }

    @Override
    public final void onHistoryClick() {
        Intent intent = new Intent(this, HistoryActivity.class);
        ActivityLauncher.startActivityWithFrom(this, intent, 2);
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_click_history_in_home_page");
    }

    @Override
    public final void onFeedbackClick() {
        IntentHelper.sendFeedbackEmail(this);
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_click_feedback");
    }

    @Override
    public final void onSettingClick() {
        SettingActivity.start(this);
    }

    @Override
    public final void onFacebookClick() {
        IntentHelper.toastIfNoRelatedApp(appContext);
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_click_FB");
    }

    @Override
    public final void onAboutClick() {
        AboutUsActivity.start(this);
    }

    @Override
    public final void onRateClick() {
        String title = getString(R.string.dialog_rate_us_title, getString(R.string.app_name));
        rateDialog = IntentHelper.showRateDialog(this, title, new RateUsListener() {
            @Override
            public void onRate() {
                PreferenceHelper.putLong2(appContext, PreferenceHelper.LAST_RED_DOT_FLAG, System.currentTimeMillis());
                IntentHelper.openGooglePlayPage(appContext);
                ToastUtil.showToast(appContext, R.string.dialog_rate_us_content);
            }
        });
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogHelper.clearDialogListeners(rateDialog);
            }
        });
        PreferenceHelper.putLong2(appContext, PreferenceHelper.LAST_MAIN_SHOW_RED_DOT,
                System.currentTimeMillis());
        closeDrawer();
        hideMainCard();
        StatsLogger.logEvent("event_click_rate");
    }

    /**
     * Holds the activity through a WeakReference, so a slow user-info response does not keep a
     * finished activity alive; a collected activity is skipped.
     */
    private static final class UserInfoCallback extends BaseCallback {
        private WeakReference<NewMainActivity> activityRef;

        public UserInfoCallback(NewMainActivity activity) {
            activityRef = new WeakReference<NewMainActivity>(activity);
        }

        @Override
        public final void onEvent(Object result) {
            super.onEvent(result);
            NewMainActivity activity = activityRef.get();
            if (activity != null && result instanceof UserInfo) {
                UserInfo info = (UserInfo) result;
                // keep the higher credit value from the server
                if (info.totalCredit > CreditStore.getCredit(activity.appContext)) {
                    CreditStore.saveCredit(activity.appContext, info.totalCredit, false);
                }
            }
        }
    }

    private ShareReceiver receiver;

    /**
     * Holds a strong reference to the activity. It is registered in onCreate and unregistered in
     * onDestroy, which bounds that reference to the activity's life.
     */
    private static final class ShareReceiver extends BroadcastReceiver {
        private NewMainActivity activity;

        public ShareReceiver(NewMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.belvoto.intent.action.show_rate_us_dialog", action)) {
                if (activity.isResumed) {
                    activity.onRateClick();
                    PreferenceHelper.putLong2(activity.appContext, PreferenceHelper.LAST_SHOWN_RED_DOT_AD_TS, System.currentTimeMillis());
                } else {
                    activity.pendingRateDialog = true;
                }
            } else if (TextUtils.equals("com.belvoto.intent.action.show_share_speed_dialog", action)) {
                // Speed arrives in the ts_extra_data extra, and values of 0 or less are ignored.
                long speed = intent.getLongExtra("ts_extra_data", 0);
                if (speed > 0) {
                    if (activity.isResumed) {
                        if (ShareUtils.isFacebookInstalled(activity.appContext)) {
                            // The speed is treated as KB/s. The percentage is 91 plus whole MB/s,
                            // capped at 100. Example: 5120 gives 96%. 20480 would give 111, which
                            // is capped at 100. 500 stays at 91.
                            int speedPercent = (int) (91 + speed / 1024);
                            speedPercent = Math.min(speedPercent, 100);
                            final int percent = speedPercent;
                            ImageHeaderDialog.ImageHeaderListener listener =
                                    new ImageHeaderDialog.ImageHeaderListener() {
                                        @Override
                                        public void onButtonClick() {
                                            String title = activity.getString(R.string.dialog_share_speed_fb_title, percent);
                                            String content = activity.getString(R.string.dialog_share_speed_fb_content);
                                            String url = activity.getString(R.string.dialog_share_speed_img_url, percent);
                                            ShareUtils.shareLink(activity, title, content, url, "https://applink.example/share/speed");
                                        }
                                    };
                            // One decimal place of MB/s: 5120 becomes "5.0MB/s".
                            String value = String.format("%.1f", speed * 1f / 1024f);
                            String speedValue = value + "MB/s";

                            String speedPercentValue = percent + "%";
                            ImageHeaderDialog dialog = new ImageHeaderDialog(activity, listener);
                            dialog.imageRes = R.drawable.img_banner_for_fast;
                            Resources res = activity.getResources();
                            dialog.setTitleText(SpannableUtils.highlightText(
                                    res.getString(R.string.dialog_share_speed_content1, speedPercentValue),
                                    speedPercentValue, 0.0F, Color.parseColor("#467BF5")), 0);
                            dialog.setContent(res.getString(R.string.dialog_share_speed_content2, speedValue), 0);

                            dialog.show();
                            // The time is recorded only when the dialog is actually shown, which
                            // requires ShareUtils.isFacebookInstalled to be true.
                            PreferenceHelper.putLong2(activity.appContext, PreferenceHelper.LAST_SHOW_SHARE_SPEED_DIALOG,
                                    System.currentTimeMillis());
                        }
                    } else {
                        activity.pendingSpeedDialog = true;
                        activity.speedValue = speed;
                    }
                }
            }
        }
    }

    /**
     * Requests adCount card ads, and does nothing for 0 or less. On success the new ads are
     * appended to any kept ones, the adapter is set again so the pager rebuilds its pages, the
     * card is shown, and the once-per-batch log flag is reset. On error the card is shown only if
     * older ads remain.
     */
    final void loadCardAds(int adCount) {
        if (adCount > 0) {
            String placementId = AdsConfig.getInstance(appContext).getPlacementId("adTSHomeCard");
            mainCardAdsManager = new NativeAdsManager(appContext, placementId, adCount);
            NativeAdTimeoutListener listener = new NativeAdTimeoutListener() {
                @Override
                public void onAdError(AdError adError) {
                    super.onAdError(adError);
                    if (adPagerAdapter.getCount() > 0) {
                        adController.setShown(true);
                        mainCardShown = false;
                    }
                }

                @Override
                public void onAdsLoaded() {
                    super.onAdsLoaded();
                    int adsToDisplay = mainCardAdsManager.getUniqueNativeAdCount();
                    ArrayList<NativeAd> cards = new ArrayList<NativeAd>(adsToDisplay);
                    for (int i = 0; i < adsToDisplay; i++) {
                        NativeAd ad = mainCardAdsManager.nextNativeAd();
                        ad.setAdListener(new AdTimeoutListener("mainCardAD", i));
                        cards.add(ad);
                    }
                    boolean clear = false;
                    adPagerAdapter.setAds(cards, clear);
                    adPager.setAdapter(adPagerAdapter);
                    adController.setShown(true);
                    mainCardShown = false;
                }
            };
            mainCardAdsManager.setListener(listener);
            listener.startTimeout(appContext);
            mainCardAdsManager.loadAds();
        }
    }

    @Override
    public final void onMainCardShown() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (!mainCardShown) {
            StatsLogger.logEventWithDefaults("showMainCardAD");
        }
        mainCardShown = true;
        closedAdPositions.put(0, 0);
    }

    @Override
    public final void unlockDrawer() {
        // Called by the ad controller to let the drawer open again after the card is out of the
        // way.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public final void onAdClosed(int adIndex) {
        // Repeated closes of the same index keep one key, so the count of replacements is not
        // inflated.
        closedAdPositions.put(adIndex, 0);
    }

    /**
     * Turns the activity's card ads into pager pages. It owns the ads list, which onDestroy and
     * the close listener destroy ad by ad.
     */
    private static final class AdCardPagerAdapter extends PagerAdapter {
        NewMainActivity activity;
        private ImageLoader imageLoader;
        ArrayList<NativeAd> ads = new ArrayList<NativeAd>();
        private LayoutInflater inflater;
        private CloseAdClickListener closeClickListener = new CloseAdClickListener();

        public AdCardPagerAdapter(NewMainActivity activity, ImageLoader imageLoad) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
            this.imageLoader = imageLoad;
        }

        /**
         * With clearExisting false the new ads are appended; the close listener passes true to
         * replace the list.
         */
        public final void setAds(ArrayList<NativeAd> cards, boolean clearExisting) {
            if (clearExisting) {
                ads.clear();
            }
            this.ads.addAll(cards);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return ads.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so comparing it to the view
            // is enough.
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, because PagerAdapter requires the page to be added to
            // the container explicitly below.
            final View adItemView = inflater.inflate(R.layout.item_ad_card_list, container, false /* attachToRoot */);
            final AdView adView = (AdView) adItemView.findViewById(R.id.adView);
            final NativeAd ad = ads.get(position);

            adView.setImageLoader(imageLoader);
            adView.setNativeAd(ad);

            View closeView = adItemView.findViewById(R.id.ivCloseAD);
            // Every page shares one close listener, and any close tap handles all the positions
            // marked closed.
            closeView.setOnClickListener(closeClickListener);

            container.addView(adItemView);
            return adItemView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        final class CloseAdClickListener implements View.OnClickListener {
            @Override
            public final void onClick(View v) {
                NewMainActivity activity = AdCardPagerAdapter.this.activity;
                activity.adController.setShown(false);
                ArrayList<NativeAd> allAds = activity.adPagerAdapter.ads;
                int len = allAds.size();
                int closeAdsCount = activity.closedAdPositions.size();
                ArrayList<NativeAd> adsToShow = new ArrayList<NativeAd>();
                // keep only the ads that were not closed, then load replacements for the closed ones
                if (closeAdsCount < len) {
                    int size = allAds.size();
                    for (int pos = 0; pos < size; pos++) {
                        int keyIndex = activity.closedAdPositions.indexOfKey(pos);
                        if (keyIndex < 0) {
                            adsToShow.add(allAds.get(pos));
                        }
                    }
                }
                for (int i = 0; i < len; i++) {
                    NativeAd dropped = allAds.get(i);
                    // Any ad not kept is unregistered and destroyed before the list is replaced,
                    // so dropped ads release their views.
                    if (!adsToShow.contains(dropped)) {
                        dropped.unregisterView();
                        dropped.destroy();
                    }
                }
                boolean clear = true;
                activity.adPagerAdapter.setAds(adsToShow, clear);
                activity.adPager.setAdapter(activity.adPagerAdapter);
                // Requests as many new ads as were closed, and none when nothing was marked.
                activity.loadCardAds(closeAdsCount);
                activity.closedAdPositions.clear();
            }
        }
    }
}
