/*
 * Builds a charging lock screen on a FrameLayout: a clock, memory, CPU and battery arc gauges, an
 * ad card, a shortcut panel and a camera button. A BatteryLockerPresenter is created with this
 * view as its callbacks, and it pushes header, time, gauge and ad content back through the
 * ChargingViewCallbacks methods. A Timer ticks once a second on its own thread and posts a message
 * to uiHandler, which formats the time on the handler's thread and calls setTimeInfo.
 * refreshContent runs at the end of construction and through refreshContentSafely. It resets the
 * ad card, stores a memory-usage sample in preferences, schedules presenter message 2 and
 * refreshes the memory and CPU gauges. setBigAdLayout picks one of three ad containers from the ad
 * type, a remote layout-type value and a per-position layout config.
 */
package org.galvalor.sdk.fragment.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.belvoto.R;
import org.galvalor.sdk.ads.AdConfigStore;
import org.galvalor.sdk.ads.AdPriorityParser;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import org.galvalor.sdk.appinfo.AppIconUtils;
import org.galvalor.sdk.appinfo.AppInfoUtils;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.batterylocker.controller.BatteryLockerHandler;
import org.galvalor.sdk.batterylocker.manager.core.BatteryLockerCore;
import org.galvalor.sdk.config.MemoryConfigStore;
import org.galvalor.sdk.device.MemoryUtils;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.fragment.charginglocker.BatteryLockerPresenter;
import org.galvalor.sdk.fragment.charginglocker.BounceAnimListener;
import org.galvalor.sdk.fragment.model.AdSlotState;
import org.galvalor.sdk.fragment.model.ChargingMessage;
import org.galvalor.sdk.base.SdkBase;
import org.galvalor.sdk.memory.MemoryThresholdManager;
import org.galvalor.sdk.memory.ThresholdCalculationThread;
import org.galvalor.sdk.memory.SineInterpolator;
import org.galvalor.sdk.utils.ChargingSettingView;
import org.galvalor.sdk.utils.PrefsUtils;
import org.galvalor.sdk.utils.ScreenUtil;
import org.galvalor.sdk.utils.ViewUtils;
import org.galvalor.sdk.view.ArcProgressBar;
import org.galvalor.sdk.view.ArcProgressBarBattery;
import org.galvalor.sdk.view.EnhancedRecyclerView;
import org.galvalor.sdk.view.ShortcutLayout;
import org.galvalor.sdk.view.SwipeBackLayout;
import org.galvalor.stark.nativeads.ImageLoader;
import org.galvalor.stark.nativeads.NativeAd2;
import org.galvalor.stark.nativeads.NativeAdType;
import org.galvalor.stark.nativeads.NativeViewBinder;
import com.sword.taskmanager.memory.TaskMemoryUtils;

/**
 * Lock-screen view that is also its own click listener and the presenter's view callback target,
 * so every gauge, header, time and ad update arrives through the overridden methods below.
 */
public class ChargingView extends FrameLayout implements View.OnClickListener, ChargingViewCallbacks {
    Context context;
    /**
     * Created with the view and scheduled in the constructor; its thread runs refreshTask away
     * from the UI thread, so refreshTask only hands a timestamp to uiHandler and touches no view
     * directly.
     */
    Timer timer = new Timer();
    /**
     * Built in the constructor with this view; much of the code here reads and writes its fields
     * directly (context, view, memoryPercent, memoryThreshold, cpuPercent) instead of calling
     * methods.
     */
    BatteryLockerPresenter presenter;
    private TextView titleView;
    private ImageView iconView;
    private TextView timeView;
    private TextView weekView;
    private TextView dateView;
    private TextView periodView;
    private FrameLayout menuLayout;
    ArcProgressBar memoryBar;
    ArcProgressBar cpuBar;
    ArcProgressBarBattery batteryBar;
    private FrameLayout noMessageLayout;
    private FrameLayout noAdmobBigLayout;
    private FrameLayout admobLayout;
    private CardView bigCardView;
    private ImageView bannerNoMessage;
    private ImageView iconNoMessage;
    private TextView titleNoMessage;
    private TextView ctaNoMessage;
    private ImageView adIconView;
    private TextView adTitleView;
    private TextView ctaView;
    private LinearLayout adIconLayout;
    // [start] 快捷方式
    private View shortcutView;
    ShortcutLayout shortcutLayout;
    private View cameraView;
    // [end]
    // 当前广告默认位置
    private int adPosition;

    /**
     * Raw screen coordinates saved at ACTION_DOWN; touchListener measures later move and up events
     * against them.
     */
    private float downY;
    private float downX;
    /**
     * Minimum distance, set to 5 dp in the constructor, that a vertical drag must exceed before
     * touchListener counts it as a swipe.
     */
    private int touchSlop;
    private SwipeBackLayout swipeLayout;
    private ChargingSettingView settingView;
    FrameLayout bannerContainer;
    private BackgroundProvider backgroundProvider;
    /**
     * When true, refreshContent sends presenter message 2 after a remote-configured delay instead
     * of at once.
     */
    private boolean refreshDelayed;
    public ShimmerTextView unlockTextView;
    private NativeAd2 nativeAd;
    private View rootView;
    /**
     * Ad shown in the big card; refreshContent clears it to null and setAdContent sets it to the
     * incoming slot.
     */
    private AdSlotState currentAd;
    /**
     * Shimmer effect for the unlock text, set to 2000 ms and 2 repeats in the constructor and
     * started by refreshContent.
     */
    Shimmer shimmerParams;

    public ChargingView(Context context) {
        this(context, null);
    }

    public ChargingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The presenter is created before the layout is inflated, so every view field is still
        // null at this point; the presenter callbacks made later in this constructor come after
        // all lookups below.
        presenter = new BatteryLockerPresenter(this, context);
        // Inflating with this as the parent attaches the layout as children, which is why the
        // findViewById calls that follow can resolve on this view.
        rootView = View.inflate(context, R.layout.charginglocker_charginglocker_fragment, this);
        titleView = findViewById(R.id.tv_label);
        iconView = findViewById(R.id.sl_charging_icon);
        timeView = findViewById(R.id.charging_currenttime);
        weekView = findViewById(R.id.charging_currentweek);
        dateView = findViewById(R.id.charging_currentDate);
        periodView = findViewById(R.id.charging_forenoon_ornot);
        menuLayout = findViewById(R.id.charginglocker_menu_layout);
        memoryBar = findViewById(R.id.charging_memory);
        cpuBar = findViewById(R.id.charging_cpu);
        batteryBar = findViewById(R.id.charging_battery_temperature);
        unlockTextView = findViewById(R.id.unlock_shimmer_layout);
        swipeLayout = findViewById(R.id.battery_charging_layout);

        // no-message-layout
        noMessageLayout = findViewById(R.id.ads_no_message);

        // admob-big-layout
        noAdmobBigLayout = findViewById(R.id.no_admob_big_layout);
        admobLayout = findViewById(R.id.admob_layout);
        bigCardView = findViewById(R.id.big_card_view);
        bannerNoMessage = findViewById(R.id.banner_no_message);
        iconNoMessage = findViewById(R.id.icon_no_message);
        titleNoMessage = findViewById(R.id.title_no_message);
        ctaNoMessage = findViewById(R.id.call_to_action_no_message);

        adIconView = findViewById(R.id.imageView_icon);
        adTitleView = findViewById(R.id.textview_title);
        ctaView = findViewById(R.id.call_to_action);
        adIconLayout = findViewById(R.id.icon_layout);
        bannerContainer = findViewById(R.id.banner_container);
        // Sizes the no-admob ad card to the screen width minus 20 dp on each side, at an aspect
        // ratio of 1.9:1. Example: a 1080 px wide screen at density 3 gives padding 60, width 1080
        // - 120 = 960 and height (int)(960 / 1.9) = 505.
        int padding = ScreenUtil.dpToPx(context, 20.0F);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) noAdmobBigLayout.getLayoutParams();
        int width = ScreenUtil.getScreenWidth(context) - padding * 2;
        int height = (int) (width / 1.9);
        lp.height = height;
        lp.width = width;
        noAdmobBigLayout.setLayoutParams(lp);
        shortcutView = findViewById(R.id.shortcut);
        shortcutView.setVisibility(View.VISIBLE);
        cameraView = findViewById(R.id.camera);
        // Passes the camera button to the swipe layout as its target view; the camera click
        // handler below also animates this layout.
        swipeLayout.setTargetView(cameraView);
        shimmerParams = new Shimmer();
        shimmerParams.setDuration(2000L);
        shimmerParams.setRepeatCount(2);
        menuLayout.setOnClickListener(this);
        cameraView.setOnClickListener(this);
        shortcutView.setOnClickListener(this);
        memoryBar.setOnClickListener(this);
        batteryBar.setOnClickListener(this);
        cpuBar.setOnClickListener(this);

        Typeface product_sans_regular = Typeface.createFromAsset(context.getAssets(), "product-sans.ttf");
        timeView.setTypeface(product_sans_regular);
        dateView.setTypeface(product_sans_regular);
        titleView.setTypeface(product_sans_regular);
        // Inflating a ViewStub replaces it in the hierarchy, so this can happen only once per
        // view. The shortcut view is then looked up again and gets its visibility and click
        // listener reapplied.
        ViewStub stub = (ViewStub) findViewById(R.id.shortcut_layout_stub);
        shortcutLayout = (ShortcutLayout) stub.inflate();
        shortcutView = findViewById(R.id.shortcut);
        shortcutView.setVisibility(View.VISIBLE);
        shortcutView.setOnClickListener(this);

        // The root must be focusable in touch mode to get key events. Back hides the shortcut
        // panel, and returning false lets the back press keep propagating to other handlers.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (shortcutLayout != null) {
                        shortcutLayout.hide();
                    }
                }
                return false;
            }
        });

        // First tick fires at once (delay 0) and then every 1000 ms at a fixed rate, so the clock
        // fills in before the first second passes.
        timer.scheduleAtFixedRate(refreshTask, 0, 1000L);
        // Header text is the app label in upper case, paired with the icon of the presenter
        // context's own package; both go back into setHeader through presenter.view.
        BatteryLockerPresenter headerPresenter = presenter;
        String appName = AppInfoUtils.getAppLabel(headerPresenter.context).toUpperCase();
        headerPresenter.view.setHeader(appName,
                AppIconUtils.getAppIcon(headerPresenter.context, headerPresenter.context.getPackageName()));
        presenter.showMemoryInfo();

        // Example: 5 dp at density 3 gives a 15 px slop.
        touchSlop = ScreenUtil.dpToPx(context, 5.0F);
        // Enables the locker singleton before passing it to the presenter, so the presenter gets
        // an already-enabled instance.
        BatteryLocker locker = BatteryLocker.getInstance(context);
        locker.setEnabled(true);
        presenter.onBatteryInfoReady(locker);
        // Drops any pending 259 and 260 messages on the locker core handler before posting 259
        // again after one second, so building the view more than once does not stack duplicate
        // messages.
        BatteryLockerCore lockerCore = BatteryLocker.getInstance(presenter.context).core;
        lockerCore.handler.removeMessages(259);
        lockerCore.handler.removeMessages(260);
        lockerCore.handler.sendEmptyMessageDelayed(259, 1000L);

        // Runs last, after the shimmer, presenter and every view field exist, since it touches all
        // of them.
        refreshContent();
    }

    /**
     * No-argument Handler bound to the Looper of the thread that constructs the view; it receives
     * the what=1 ticks that refreshTask posts from the Timer thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // obj holds the boxed System.currentTimeMillis value from refreshTask; the
                    // cast unboxes it to the tick time.
                    long now = (long) msg.obj;
                    if (presenter != null) {
                        BatteryLockerPresenter timePresenter = presenter;
                        // Week and date come from resource format patterns applied to a fresh
                        // Date, while the time string uses the tick value; all three are stored on
                        // the presenter and then pushed to setTimeInfo.
                        timePresenter.weekText = (String) DateFormat.format(timePresenter.context.getResources()
                                .getString(R.string.charginglocker_format_week), new Date().getTime());
                        timePresenter.timeText = ScreenUtil.formatTime(now, timePresenter.context);
                        timePresenter.dateText = (String) DateFormat.format(timePresenter.context.getResources()
                                .getString(R.string.charginglocker_format_date_no_year), new Date().getTime());
                        // The empty fourth argument clears periodView on every tick.
                        timePresenter.view.setTimeInfo(timePresenter.weekText, timePresenter.timeText,
                                timePresenter.dateText, "");
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };
    /**
     * Runs on the Timer thread; Message.obtain reuses a pooled Message, and sendMessage hands it
     * to uiHandler's thread for the actual view update.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = System.currentTimeMillis();
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * Resets the ad card to its default look, restarts presenter state, records a memory sample,
     * schedules presenter message 2, refreshes the charging controller and pushes fresh memory and
     * CPU gauges. Called at the end of the constructor and through refreshContentSafely.
     */
    private void refreshContent() {
        // Clears the ad: no current slot, big card hidden, empty title and call-to-action, and the
        // default banner drawable on both the banner and the icon.
        currentAd = null;
        bigCardView.setVisibility(GONE);
        ctaNoMessage.setText("");
        titleNoMessage.setText("");
        bannerNoMessage.setImageDrawable(context.getResources().getDrawable(R.drawable.charginglocker_default_banner));
        iconNoMessage.setImageDrawable(context.getResources().getDrawable(R.drawable.charginglocker_default_banner));
        // The isAnimating check keeps a repeated refresh from restarting a shimmer that is already
        // running.
        if (shimmerParams != null && !shimmerParams.isAnimating()) {
            // the shimmer can only start once the view has finished its setup
            shimmerParams.start(unlockTextView);
        }
        BatteryLockerPresenter resumedPresenter = presenter;
        boolean delayed = refreshDelayed;
        resumedPresenter.resetState();
        resumedPresenter.registerBatteryReceiver();
        // Used share of memory as a truncated percent. Example: a used ratio of 0.734 gives
        // (int)73.4 = 73.
        long availableMemory = TaskMemoryUtils.getAvailableMemory();
        resumedPresenter.memoryPercent = (int) (TaskMemoryUtils.getUsedRatio(TaskMemoryUtils.getTotalMemory(),
                availableMemory) * 100.0F);

        // record the memory usage history and trim it to the configured size
        MemoryThresholdManager thresholdManager = MemoryThresholdManager.getInstance(resumedPresenter.context);
        int memoryPercent = resumedPresenter.memoryPercent;
        // The sample count is reloaded from the persisted "memory.count" value (default 0) on
        // every call, so the manager's field follows the stored history.
        thresholdManager.sampleCount = PrefsUtils.getInt(thresholdManager.context, "memory.count", 0);
        if (thresholdManager.debug) {
            Log.e("MemoryThreshold", "setMemoryThreshold: \u83b7\u53d6\u5f53\u524d\u5185\u5b58\u6570\u636e" + memoryPercent);
        }
        if (thresholdManager.debug) {
            Log.e("MemoryThreshold", "setMemoryThreshold: \u83b7\u53d6\u5f53\u524dsize" + thresholdManager.sampleCount);
        }
        // With an empty history, the write index is reset to 1 so the next sample lands under key
        // "1".
        if (thresholdManager.sampleCount == 0) {
            PrefsUtils.putInt(thresholdManager.context, "key.memory", 1);
        }
        // Readings below 20 percent are not recorded and do not trigger trimming.
        if (memoryPercent >= 20) {
            // The sample is stored under its write index as a string key, then the index and count
            // both advance. Example: key.memory 5 and a reading of 63 store "5" = 63 and set
            // key.memory to 6.
            int keyIndex = PrefsUtils.getInt(thresholdManager.context, "key.memory", 1);
            PrefsUtils.putInt(thresholdManager.context, String.valueOf(keyIndex), memoryPercent);
            PrefsUtils.putInt(thresholdManager.context, "key.memory", keyIndex + 1);
            PrefsUtils.putInt(thresholdManager.context, "memory.count", ++thresholdManager.sampleCount);
            // History cap: a local "memory.max.size" default of 100, overridden by a remote value;
            // a negative result falls back to 100.
            AdConfigStore sizeConfig = AdConfigStore.getInstance(thresholdManager.context);
            int defaultMaxSize = sizeConfig.getInt("memory.max.size", 100);
            int maxSize = sizeConfig.remoteConfig.getInt(sizeConfig.context, "Qa5CBp5", defaultMaxSize);
            thresholdManager.maxThreshold = maxSize < 0 ? 100 : maxSize;
            if (thresholdManager.debug) {
                Log.d("MemoryThreshold", "\u5f53\u524d\u4e91\u63a7\u7684\u6700\u5927\u5c55\u793a" + thresholdManager.maxThreshold);
            }
            // Trimming and a threshold recalculation are considered only after the history grows
            // past the cap.
            if (thresholdManager.sampleCount > thresholdManager.maxThreshold) {
                // Starts a ThresholdCalculationThread only when a last calculation time exists
                // (above 0), lies in the past, and is older than the configured number of days,
                // with a floor of 3. Example: a remote value of 1 still waits 3 * 86400000 =
                // 259200000 ms.
                long lastCalculateTime = thresholdManager.context.getSharedPreferences("memory_threshold_pre", Context.MODE_PRIVATE)
                        .getLong("last.calculate.time.memory", 0L);
                long currentTimeMillis = System.currentTimeMillis();
                AdConfigStore timeConfig = AdConfigStore.getInstance(thresholdManager.context);
                long defaultDays = timeConfig.getLong("memory.calculate.time", 3L);
                long days = timeConfig.remoteConfig.getLong(timeConfig.context, "kYsBBd", defaultDays);
                if (lastCalculateTime > 0L && currentTimeMillis > lastCalculateTime
                        && currentTimeMillis - lastCalculateTime > (days < 3L ? 3L : days) * 86400000L) {
                    new ThresholdCalculationThread(thresholdManager).start();
                }
                // Removes the oldest overflow entries, starting at the stored delete index.
                // Example: count 103 with cap 100 gives overflow 3; keys "1", "2", "3" are removed
                // from memory_threshold_pre, the delete index becomes 4 and the count 100. Since
                // writes and deletes each move forward, the live samples sit between the delete
                // index and the write index.
                int overflow = thresholdManager.sampleCount - thresholdManager.maxThreshold;
                int deleteIndex = PrefsUtils.getInt(thresholdManager.context, "delete.start.key.memory", 1);
                for (int index = 1; index <= overflow; index++) {
                    Context prefsContext = thresholdManager.context;
                    String key = String.valueOf(deleteIndex);
                    SharedPreferences.Editor editor = prefsContext.getSharedPreferences("memory_threshold_pre", Context.MODE_PRIVATE).edit();
                    editor.remove(key);
                    editor.apply();
                    deleteIndex++;
                    thresholdManager.sampleCount--;
                }
                // Both the reduced count and the advanced delete index are saved, so the next trim
                // continues where this one stopped.
                PrefsUtils.putInt(thresholdManager.context, "memory.count", thresholdManager.sampleCount);
                PrefsUtils.putInt(thresholdManager.context, "delete.start.key.memory", deleteIndex);
            }
        }

        // Delay from "cg.rs" (default 0), overridden remotely; a negative value becomes 1000 ms
        // and the result is capped at maxDelay, which amounts to Math.min(delay, maxDelay).
        // Example: remote 5000 with maxDelay 3000 waits 3000 ms.
        if (delayed) {
            MemoryConfigStore configStore = MemoryConfigStore.getInstance(resumedPresenter.context);
            long defaultDelay = configStore.getLong("cg.rs", 0L);
            long delay = configStore.remoteConfig.getLong(configStore.context, "BauSLJ7", defaultDelay);
            if (delay < 0L) {
                delay = 1000L;
            }
            long refreshDelay = delay > configStore.maxDelay ? Math.min(delay, configStore.maxDelay) : delay;
            resumedPresenter.messageHandler.sendEmptyMessageDelayed(2, refreshDelay);
        } else {
            resumedPresenter.messageHandler.sendEmptyMessage(2);
        }
        BatteryLockerHandler lockerHandler = resumedPresenter.chargingController;
        // Any exception from the controller refresh is swallowed, so the memory and CPU gauges
        // below are still updated.
        try {
            lockerHandler.refresh();
        } catch (Exception e) {
        }

        ChargingMessage memoryMessage = new ChargingMessage();
        // Memory threshold is the last computed value saved under "last.threshold.memory", or 80
        // if none exists yet; the percent is measured again here, not reused from the sample
        // above.
        resumedPresenter.memoryThreshold = PrefsUtils.getInt(
                MemoryThresholdManager.getInstance(resumedPresenter.context).context, "last.threshold.memory", 80);
        long freeMemory = TaskMemoryUtils.getAvailableMemory();
        resumedPresenter.memoryPercent = (int) (TaskMemoryUtils.getUsedRatio(TaskMemoryUtils.getTotalMemory(),
                freeMemory) * 100.0F);
        memoryMessage.threshold = resumedPresenter.memoryThreshold;
        memoryMessage.progress = resumedPresenter.memoryPercent;
        resumedPresenter.view.setMemoryProgress(memoryMessage);

        ChargingMessage cpuMessage = new ChargingMessage();
        // CPU threshold is fixed at 90, and the usage reading is truncated to an int before going
        // to setCpuProgress.
        resumedPresenter.cpuThreshold = 90;
        resumedPresenter.cpuPercent = (int) MemoryUtils.getCpuUsage();
        cpuMessage.progress = resumedPresenter.cpuPercent;
        cpuMessage.threshold = resumedPresenter.cpuThreshold;
        resumedPresenter.view.setCpuProgress(cpuMessage);
    }

    /**
     * Listener for motion events from an EnhancedRecyclerView. A move or release is compared with
     * the ACTION_DOWN point and counts only when the vertical distance is larger than the
     * horizontal one and exceeds touchSlop.
     */
    private final EnhancedRecyclerView.MotionEventListener touchListener = new EnhancedRecyclerView.MotionEventListener() {
        @Override
        public void onMotionEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downY = ev.getRawY();
                    downX = ev.getRawX();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float dy = ev.getRawY() - downY;
                    float dx = ev.getRawX() - downX;
                    if (Math.abs(dy) > Math.abs(dx)) {
                        if (Math.abs(dy) > touchSlop) {
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    float dy = ev.getRawY() - downY;
                    float dx = ev.getRawX() - downX;
                    // dy < 0 means the finger ended higher than it started, since screen y grows
                    // downward, so only an upward swipe meets this condition.
                    if (dy < 0 && Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > touchSlop) {
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    @Override
    public final void setHeader(String title, Drawable icon) {
        titleView.setText(title);
        iconView.setImageDrawable(icon);
    }

    @Override
    public final void setTimeInfo(String w, String t, String d, String s) {
        dateView.setText(d);
        timeView.setText(t);
        weekView.setText(w);
        periodView.setText(s);
    }

    /**
     * Wrapped in View.post so callers on any thread can use it; the update runs on the UI thread.
     * Memory and CPU bars use mode 0 and the battery bar mode 1, the same split the individual
     * setters below use.
     */
    @Override
    public final void updateProgressBars(final ChargingMessage memory, final ChargingMessage cpu, final ChargingMessage battery) {
        post(new Runnable() {
            @Override
            public void run() {
                ArcProgressBar memoryProgress = memoryBar.setProgress(memory.progress).setLabel(memory.label);
                memoryProgress.mode = 0;
                memoryProgress.refresh();
                ArcProgressBar cpuProgress = cpuBar.setProgress(cpu.progress).setLabel(cpu.label);
                cpuProgress.mode = 0;
                cpuProgress.refresh();
                ArcProgressBarBattery batteryProgress = batteryBar.setProgress(battery.progress).setLabel(battery.label);
                batteryProgress.mode = 1;
                batteryProgress.refresh();
            }
        });
    }

    /**
     * A null ad leaves the card as it is. A non-null ad must be an AdSlotState, or the cast throws
     * ClassCastException. The position is stored before setBigAdLayout reads it.
     */
    @Override
    public final void setAdContent(SdkBase ad, int pos) {
        if(ad == null)
            return;
        currentAd = (AdSlotState)ad;
        adPosition = pos;
        setBigAdLayout(ad);
    }

    /**
     * Shows the big card and fills one of three containers: admobLayout, the banner container, or
     * noAdmobBigLayout, which is the fallback whenever neither earlier branch returns.
     */
    private void setBigAdLayout(SdkBase ad) {
        bigCardView.setVisibility(VISIBLE);

        MemoryConfigStore memoryConfigStore = MemoryConfigStore.getInstance(context);
        // Layout type from "admob.layout.type" (default 1), overridden remotely; anything outside
        // 0..1 becomes 1, so the dedicated admob layout is used only when the value is 0.
        int memoryDefaultValue = memoryConfigStore.getInt("admob.layout.type", 1);
        int memoryRemoteValue = memoryConfigStore.remoteConfig.getInt(memoryConfigStore.context, "daEgWqm", memoryDefaultValue);
        if (memoryRemoteValue > 1 || memoryRemoteValue < 0) {
            memoryRemoteValue = 1;
        }

        boolean isAdmobStyle = memoryRemoteValue != 1;
        // The previous ad is cleared before the new one is taken from the slot, so at most one
        // native ad is bound to these views.
        if (null != nativeAd) {
            nativeAd.clear(null);
            nativeAd = null;
        }
        nativeAd = ((AdSlotState)ad).ad;
        // ADMOB_NATIVE ads, and MOPUB_NATIVE ads mediating ADMOB_NATIVE, use admobLayout only when
        // isAdmobStyle is set; otherwise they fall through to the generic layout below.
        if (NativeAdType.ADMOB_NATIVE == nativeAd.getAdType()
                || (nativeAd.getAdType() == NativeAdType.MOPUB_NATIVE
                        && nativeAd.getMediatedAdType() == NativeAdType.ADMOB_NATIVE)) {
            if (isAdmobStyle) {
                noAdmobBigLayout.setVisibility(GONE);
                admobLayout.setVisibility(VISIBLE);
                bannerContainer.setVisibility(GONE);
                // The icon loads only when both the image and its url are present; otherwise the
                // icon view is hidden.
                if (null != nativeAd.getAdData().iconImage && null != nativeAd.getAdData().iconImage.url) {
                    ImageLoader.load(nativeAd.getAdData().iconImage.url, adIconView);
                } else {
                    adIconView.setVisibility(GONE);
                }
                adTitleView.setText(nativeAd.getAdData().title);
                ctaView.setText(nativeAd.getAdData().callToAction);
                // Maps the admob layout's icon, title, ad-choice and call-to-action ids so prepare
                // can bind the ad to those views.
                NativeViewBinder.Builder result = new NativeViewBinder.Builder(admobLayout);
                result.iconImageId = R.id.imageView_icon;
                result.titleId = R.id.textview_title;
                result.adChoiceId = R.id.ad_choice_admob;
                result.callToActionId = R.id.call_to_action;
                NativeViewBinder binder = result.build();
                nativeAd.prepare(binder);
                return;
            }
        } else if (nativeAd.getAdType() == NativeAdType.MOPUB_NATIVE) {
            // A MOPUB_NATIVE ad whose extras hold "Mopub_type" equal to 1 goes into the banner
            // container inside the card. The value is unboxed as an Integer, so a value of another
            // type throws ClassCastException.
            if (nativeAd.getAdData().getExtras().containsKey("Mopub_type")) {
                Object obj = nativeAd.getAdData().getExtras().get("Mopub_type");
                if ((Integer) obj == 1) {
                    noAdmobBigLayout.setVisibility(GONE);
                    admobLayout.setVisibility(GONE);
                    bannerContainer.setVisibility(VISIBLE);
                    NativeViewBinder.Builder result = new NativeViewBinder.Builder(bigCardView);
                    result.adChoiceId = R.id.banner_container;
                    NativeViewBinder binder = result.build();
                    nativeAd.prepare(binder);
                    return;
                }
            }
        }

        // Generic layout: the banner and icon views are shown only when their image and url exist,
        // and title and call-to-action are always set.
        noAdmobBigLayout.setVisibility(VISIBLE);
        admobLayout.setVisibility(GONE);
        bannerContainer.setVisibility(GONE);
        if (null != nativeAd.getAdData().mainImage && null != nativeAd.getAdData().mainImage.url) {
            bannerNoMessage.setVisibility(VISIBLE);
            ImageLoader.load(nativeAd.getAdData().mainImage.url, bannerNoMessage);
        } else {
            bannerNoMessage.setVisibility(GONE);
        }
        if (null != nativeAd.getAdData().iconImage && null != nativeAd.getAdData().iconImage.url) {
            iconNoMessage.setVisibility(VISIBLE);
            ImageLoader.load(nativeAd.getAdData().iconImage.url, iconNoMessage);
        } else {
            iconNoMessage.setVisibility(GONE);
        }
        titleNoMessage.setText(nativeAd.getAdData().title);
        ctaNoMessage.setText(nativeAd.getAdData().callToAction);
        // The layout config for this slot position is parsed into a map from ad key to view type.
        // The custom binding is used only when the map, config string and ad key are all non-empty
        // and the key is present; otherwise the full layout binding below applies.
        int position = adPosition;
        String key = AdConfigStore.getInstance(context).getLayoutConfig(position);
        Map<String, Integer> localModelMaps = AdPriorityParser.parseViewTypes(key);
        NativeAdType type = nativeAd.getAdType();
        String admobExtra = AdPriorityParser.getAdKey(type, nativeAd);
        if (null != localModelMaps && !localModelMaps.isEmpty()
                && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(admobExtra)
                && localModelMaps.containsKey(admobExtra)) {
            NativeViewBinder.Builder result = null;
            View targetView;
            // 0 and any unlisted value bind every field on the whole card. 1 binds only the main
            // image and ad choice. 2 binds title, icon, ad choice and call-to-action. For 1 and 2,
            // useAdLayout decides whether the bound view is the whole card or just the banner
            // image or icon row.
            switch (localModelMaps.get(admobExtra)) {
                case 0:
                    result = new NativeViewBinder.Builder(noAdmobBigLayout);
                    result.mainImageId = R.id.banner_no_message;
                    result.iconImageId = R.id.icon_no_message;
                    result.titleId = R.id.title_no_message;
                    result.adChoiceId = R.id.ad_choice_no_message;
                    result.callToActionId = R.id.call_to_action_no_message;
                    nativeAd.prepare(result.build());
                    break;
                case 1:
                    targetView = AdPriorityParser.useAdLayout(type, nativeAd) ? noAdmobBigLayout : bannerNoMessage;
                    result = new NativeViewBinder.Builder(targetView);
                    result.mainImageId = R.id.banner_no_message;
                    result.adChoiceId = R.id.ad_choice_no_message;
                    nativeAd.prepare(result.build());
                    // With no listener but still clickable, the icon row consumes taps itself, so
                    // they do nothing there.
                    adIconLayout.setOnClickListener(null);
                    adIconLayout.setClickable(true);
                    break;
                case 2:
                    targetView = AdPriorityParser.useAdLayout(type, nativeAd) ? noAdmobBigLayout : adIconLayout;
                    result = new NativeViewBinder.Builder(targetView);
                    result.titleId = R.id.title_no_message;
                    result.iconImageId = R.id.icon_no_message;
                    result.adChoiceId = R.id.ad_choice_no_message;
                    result.callToActionId = R.id.call_to_action_no_message;
                    nativeAd.prepare(result.build());
                    break;
                default://默认banner
                    result = new NativeViewBinder.Builder(noAdmobBigLayout);
                    result.mainImageId = R.id.banner_no_message;
                    result.iconImageId = R.id.icon_no_message;
                    result.titleId = R.id.title_no_message;
                    result.adChoiceId = R.id.ad_choice_no_message;
                    result.callToActionId = R.id.call_to_action_no_message;
                    nativeAd.prepare(result.build());
                    break;

            }
        } else {
            NativeViewBinder.Builder result = new NativeViewBinder.Builder(noAdmobBigLayout);
            result.mainImageId = R.id.banner_no_message;
            result.iconImageId = R.id.icon_no_message;
            result.titleId = R.id.title_no_message;
            result.adChoiceId = R.id.ad_choice_no_message;
            result.callToActionId = R.id.call_to_action_no_message;
            nativeAd.prepare(result.build());

        }
    }

    @Override
    public final void resetMemoryBar() {
        memoryBar.reset();
    }

    @Override
    public final void resetCpuBar() {
        cpuBar.reset();
    }

    @Override
    public final void startBatteryAnimations() {
        // Sets the charging color, then creates the scale, translate and alpha animators on first
        // use and reuses them afterwards.
        batteryBar.color = Color.parseColor("#39efc9");
        batteryBar.refresh();
        ArcProgressBarBattery battery = batteryBar;
        if (battery.scaleAnimator == null) {
            battery.scaleAnimator = ValueAnimator.ofFloat(1.0F, 1.2F, 1.0F);
        }
        if (battery.translateAnimator == null) {
            battery.translateAnimator = ValueAnimator.ofFloat(0.0F,
                    -(float) (ScreenUtil.getScreenWidth(battery.getContext()) / 43), 0.0F);
        }
        if (battery.alphaAnimator == null) {
            battery.alphaAnimator = ValueAnimator.ofFloat(75.0F, 255.0F, 75.0F);
        }
        // Listeners are removed before one is added, so repeated calls keep a single listener per
        // animator. Each animator runs 2500 ms with repeat count -1 (infinite) and is started only
        // if not already running.
        battery.scaleAnimator.removeAllUpdateListeners();
        battery.scaleAnimator.addUpdateListener(new ArcProgressBarBattery.ScaleListener(battery));
        battery.scaleAnimator.setDuration(2500L);
        battery.scaleAnimator.setRepeatCount(-1);
        battery.scaleAnimator.setInterpolator(new SineInterpolator());
        if (!battery.scaleAnimator.isRunning()) {
            battery.scaleAnimator.start();
        }
        battery.translateAnimator.removeAllUpdateListeners();
        battery.translateAnimator.addUpdateListener(new ArcProgressBarBattery.TranslateListener(battery));
        battery.translateAnimator.setDuration(2500L);
        battery.translateAnimator.setRepeatCount(-1);
        battery.translateAnimator.setInterpolator(new SineInterpolator());
        if (!battery.translateAnimator.isRunning()) {
            battery.translateAnimator.start();
        }
        // The alpha animator runs from 75 to 255 and back with no interpolator set here, unlike
        // the scale and translate animators.
        battery.alphaAnimator.removeAllUpdateListeners();
        battery.alphaAnimator.addUpdateListener(new ArcProgressBarBattery.AlphaListener(battery));
        battery.alphaAnimator.setDuration(2500L);
        battery.alphaAnimator.setRepeatCount(-1);
        if (!battery.alphaAnimator.isRunning()) {
            battery.alphaAnimator.start();
        }
    }

    @Override
    public final void shakeBattery() {
        ArcProgressBarBattery battery = batteryBar;
        if (battery.shakeAnimator == null) {
            // Thirteen keyframes swing between -8.5 and 8.5 three times. Spread evenly over 600
            // ms, each of the 12 steps lasts 50 ms, and the shake plays once because no repeat
            // count is set.
            battery.shakeAnimator = ValueAnimator.ofFloat(0.0F, -8.5F, 0.0F, 8.5F, 0.0F, -8.5F, 0.0F, 8.5F, 0.0F,
                    -8.5F, 0.0F, 8.5F, 0.0F);
        }
        battery.shakeAnimator.removeAllUpdateListeners();
        battery.shakeAnimator.addUpdateListener(new ArcProgressBarBattery.ShakeListener(battery));
        battery.shakeAnimator.setDuration(600L);
        if (!battery.shakeAnimator.isRunning()) {
            battery.shakeAnimator.start();
        }
    }

    @Override
    public final void setMemoryProgress(ChargingMessage msg) {
        // Sets progress and threshold on the memory bar in mode 0, the same mode
        // updateProgressBars uses for it.
        ArcProgressBar bar = memoryBar.setProgress(msg.progress);
        bar.threshold = msg.threshold;
        bar.mode = 0;
        bar.refresh();
    }

    @Override
    public final void setCpuProgress(ChargingMessage msg) {
        ArcProgressBar bar = cpuBar.setProgress(msg.progress);
        bar.threshold = msg.threshold;
        bar.mode = 0;
        bar.refresh();
    }

    @Override
    public final void showBatteryIdle() {
        // Idle state switches to a different color and stops the battery animations started by
        // startBatteryAnimations.
        batteryBar.color = Color.parseColor("#3caf97");
        batteryBar.refresh();
        batteryBar.stopAnimations();
    }

    @Override
    public final void setBatteryProgress(ChargingMessage msg) {
        // Battery bar uses mode 1 and also takes a label, unlike the memory and CPU setters.
        ArcProgressBarBattery battery = batteryBar.setProgress(msg.progress).setLabel(msg.label);
        battery.mode = 1;
        battery.refresh();
    }

    @Override
    public final void refreshContentSafely() {
        // Any exception from refreshContent is swallowed, so a failure midway leaves the steps
        // before it applied and the rest skipped.
        try {
            refreshContent();
        } catch (Exception e) {
        }
    }

    /**
     * Stored provider is used only when the shortcut panel first opens without a background.
     */
    public void setBackgroundListener(BackgroundProvider bgProvider) {
        backgroundProvider = bgProvider;
    }

    public interface BackgroundProvider {
        Drawable provideBackground();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.charginglocker_menu_layout) {
            // The settings view is created once, placed at the bottom edge of the menu (its y plus
            // its height), and added to the window on each menu click.
            float y = v.getY() + v.getHeight();
            if (settingView == null) {
                settingView = new ChargingSettingView(context, (int) y);
            }
            ChargingSettingView chargingSettingView = settingView;
            ViewUtils.addToWindow(chargingSettingView, chargingSettingView.layoutParams);
        } else if (id == R.id.charging_memory) {
            // The memory, CPU and battery gauges share one sequence: show the clean view, load an
            // ad, start the boost. Exceptions are swallowed, and the notifier event, which differs
            // per gauge, fires even if the sequence failed.
            try {
                BatteryLockerPresenter clickPresenter = presenter;
                clickPresenter.showCleanView();
                clickPresenter.loadAd();
                clickPresenter.startBoost();
            } catch (Exception e) {
            }
            LockerNotifier.notify(context, 26);
        } else if (id == R.id.charging_cpu) {
            try {
                BatteryLockerPresenter clickPresenter = presenter;
                clickPresenter.showCleanView();
                clickPresenter.loadAd();
                clickPresenter.startBoost();
            } catch (Exception e) {
            }
            LockerNotifier.notify(context, 27);
        } else if (id == R.id.charging_battery_temperature) {
            try {
                BatteryLockerPresenter clickPresenter = presenter;
                clickPresenter.showCleanView();
                clickPresenter.loadAd();
                clickPresenter.startBoost();
            } catch (Exception e) {
            }
            LockerNotifier.notify(context, 28);
        } else if (id == R.id.camera) {
            BatteryLockerPresenter clickPresenter = presenter;
            Property<View, Float> property = View.TRANSLATION_Y;
            // Example: -50 dp at density 3 is -150 px. The layout moves up to that offset in 200
            // ms, and BounceAnimListener gets the presenter, layout, property and offset for when
            // the animation ends.
            int offset = -ScreenUtil.dpToPx(getContext(), 50.0F);
            SwipeBackLayout layout = swipeLayout;
            if (layout != null) {
                // slide the layout up before the camera opens
                ObjectAnimator animator = ObjectAnimator.ofFloat(layout, property, 0.0F, offset);
                animator.setDuration(200L);
                animator.addListener(new BounceAnimListener(clickPresenter, layout, property, offset));
                animator.start();
            }
            // The swipe layout's callback is cleared after the animation starts, and the camera
            // notifier event follows.
            swipeLayout.callback = null;
            LockerNotifier.notify(context, 29);
        } else if (id == R.id.shortcut && shortcutLayout != null) {
            // The background is fetched only while the panel has none, so the provider is
            // consulted at most until a background is set.
            if (shortcutLayout.getBackground() == null && backgroundProvider != null) {
                shortcutLayout.setBackgroundDrawable(backgroundProvider.provideBackground());
            }
            ShortcutLayout shortcutLayout2 = shortcutLayout;
            // The fade-in animator is created once with its ShowListener attached, and is started
            // only when it is not already running, so repeated taps do not restart the fade.
            if (shortcutLayout2.showAnimator == null) {
                shortcutLayout2.showAnimator = ObjectAnimator.ofFloat(shortcutLayout2, View.ALPHA, 0.0f, 1.0f);
                shortcutLayout2.showAnimator.addListener(new ShortcutLayout.ShowListener(shortcutLayout2));
            }
            if (!shortcutLayout2.showAnimator.isRunning()) {
                shortcutLayout2.showAnimator.start();
            }
            LockerNotifier.notify(context, 30);
        }
    }
}
