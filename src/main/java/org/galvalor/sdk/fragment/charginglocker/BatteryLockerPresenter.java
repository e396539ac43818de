/*
 * Drives the charging lock screen by reading the sticky battery broadcast, feeding memory, storage
 * and battery readings to the ChargingViewCallbacks view, and relaying battery state to a
 * BatteryLockerHandler and the BatteryLocker event bus. Ads come from shared loaders set up per
 * AdConfigStore slot: slot 3 fills the post-clean ad screen, and slot 0 or 1 fills the view's ad
 * area when messageHandler gets message 2. In a boost, showCleanView clears nativeAd and shows the
 * clean animation, and startBoost runs the process cleaner and schedules messages 7, 8 and 9. The
 * first of those to find a loaded nativeAd calls showLockerAd, which reports cleanedSize and binds
 * the ad.
 */
package org.galvalor.sdk.fragment.charginglocker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.animation.CleanIconAnimationLayout;
import org.galvalor.sdk.appinfo.AppIconUtils;
import org.galvalor.sdk.batterylocker.model.BatteryInfo;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.batterylocker.controller.BatteryLockerHandler;
import org.galvalor.sdk.config.MemoryConfigStore;
import org.galvalor.sdk.ads.AdConfigStore;
import org.galvalor.sdk.ads.AdGate;
import org.galvalor.sdk.ads.AdLoadCallback;
import org.galvalor.sdk.ads.AdPriorityParser;
import org.galvalor.sdk.ads.BannerAdLoader;
import org.galvalor.sdk.ads.InterstitialAdLoader;
import org.galvalor.sdk.ads.NativeAdLoader;
import org.galvalor.sdk.ads.NativeLoadListener;
import org.galvalor.sdk.device.MemoryUtils;
import org.galvalor.sdk.fragment.model.AdSlotState;
import org.galvalor.sdk.fragment.model.ChargingMessage;
import org.galvalor.sdk.fragment.view.ChargingViewCallbacks;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.utils.AdViewRevealRunnable;
import org.galvalor.sdk.utils.ChargingCleanView;
import org.galvalor.sdk.utils.ChargingLockerAdView;
import org.galvalor.sdk.utils.PrefsUtils2;
import org.galvalor.sdk.utils.ProcessBooster;
import org.galvalor.sdk.utils.ProcessBoosterCallback;
import org.galvalor.sdk.utils.ViewUtils;
import org.galvalor.sdk.view.TextFormatUtils;
import org.galvalor.stark.nativeads.AdPlatform;
import org.galvalor.stark.nativeads.AdRequestOptions;
import org.galvalor.stark.nativeads.ImageLoader;
import org.galvalor.stark.nativeads.NativeAd2;
import org.galvalor.stark.nativeads.NativeAdData;
import org.galvalor.stark.nativeads.NativeAdRequest;
import org.galvalor.stark.nativeads.NativeViewBinder;

import com.sword.taskmanager.memory.TaskMemoryUtils;
import com.sword.taskmanager.processclear.CleanTask;
import com.sword.taskmanager.processclear.ProcessCleaner;

import org.base.lib.thread.ThreadPool;
import org.uma.event.BusEvent;

/**
 * 充电锁屏presenter层
 */
public final class BatteryLockerPresenter {

    /**
     * Holds the latest banner or interstitial ad handed to view.setAdContent. Both ad callbacks in
     * message 2 reuse the same instance, creating it only when null, and resetState drops it.
     */
    AdSlotState infoModel;

    /**
     * Created lazily by showCleanView and dismissed by messages 7 to 9 once an ad is ready; its
     * own visible flag keeps it from being added to the window twice.
     */
    public ChargingCleanView cleanView;

    /**
     * Created lazily by showCleanView, which also sets its show flag; showLockerAd renders into it
     * only while that flag is set.
     */
    public ChargingLockerAdView lockerView;

    // battery info
    public boolean isCharging;

    public String titleText;

    public String summaryText;

    public String actionText;

    /**
     * Raw BatteryManager status, first from the sticky broadcast and later overwritten by
     * onBatteryInfoReady(BatteryInfo); -1 when the broadcast lacked the extra.
     */
    public int batteryStatus;

    /**
     * Battery level as sent by the broadcast, -1 if absent; no scale division is done, so 100 is
     * read as full everywhere in this class.
     */
    public int batteryLevel;

    /**
     * Level captured at construction and used for the battery progress bar; later BatteryInfo
     * updates change batteryLevel but not this field.
     */
    public int lastBatteryLevel;

    public int displayMode;

    // clock texts, memory/CPU readings and their thresholds shown by ChargingView and checked by
    // LockerMainView
    public String weekText;

    public String timeText;

    public String dateText;

    public int memoryPercent;

    public int memoryThreshold;

    public int cpuPercent;

    public int cpuThreshold;

    /**
     * Set to 90 here and not changed by any code in this class.
     */
    public int storageThreshold = 90;

    private String titleFlag = "H";

    private String summaryFlag = "M";

    /**
     * Shared with the monitor in BatteryLocker: onBatteryInfoReady(BatteryLocker) takes that
     * object and edits its fields in place, so the changes are visible there too.
     */
    public BatteryInfo batteryInfo;

    public int iconSize;

    public int iconWidth;

    public int iconHeight;

    /**
     * Null until onBatteryInfoReady(BatteryLocker) runs; updateChargingState does nothing before
     * then.
     */
    public BatteryLockerHandler chargingController;

    /**
     * Set by showCleanView and cleared only when a message from 7 to 9 finds a loaded ad; if no ad
     * arrives it stays true.
     */
    public boolean isCleaning;

    public Context context;

    public ChargingViewCallbacks view;

    /**
     * Native ad for the post-clean screen, written by the loadAd callback, cleared at the start of
     * each clean, and polled by messages 7 to 9.
     */
    NativeAd2 nativeAd;

    /**
     * The battery is read at once, so the view must be able to take startBatteryAnimations or
     * showBatteryIdle calls during construction.
     */
    public BatteryLockerPresenter(ChargingViewCallbacks view, Context context) {
        this.view = view;
        this.context = context;

        registerBatteryReceiver();
    }

    /**
     * 读取当前的电池状态
     */
    public final void registerBatteryReceiver() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and just
        // returns the last sticky battery intent, or null if none has been sent.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            Intent batteryIntent = context.registerReceiver(null, filter);
            if (batteryIntent != null) {
                batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // A full battery still connected counts as charging, so a charger left plugged in
                // at 100 keeps isCharging true.
                isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
                lastBatteryLevel = batteryLevel;
                // The charging animation runs only while below 100; a full battery on the charger,
                // or no charger, gets the idle display.
                if (isCharging && batteryLevel != 100) {
                    view.startBatteryAnimations();
                } else {
                    view.showBatteryIdle();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * view层的三个信息显示项
     */
    public final void showMemoryInfo() {
        // Memory usage
        final ChargingMessage memoryModel = new ChargingMessage();
        // Storage usage
        final ChargingMessage storageModel = new ChargingMessage();
        // Battery level and percent
        final ChargingMessage batteryModel = new ChargingMessage();
        // Init memory usage data
        final Resources resources = context.getResources();
        memoryModel.label = resources
                .getString(ResourceIds.String.charginglocker_memory);
        final long totalMemory = TaskMemoryUtils.getTotalMemory();
        final long usedMemory = TaskMemoryUtils.getUsedMemory();
        final float percent = TaskMemoryUtils.getPercent(usedMemory, totalMemory);
        // getPercent is scaled by 100 and truncated, so a result of 0.427 shows as 42.
        memoryModel.progress = (int) (percent * 100);
        // Init storage usage data
        storageModel.label = resources
                .getString(ResourceIds.String.charginglocker_storage);
        // The storage percent is cast and so truncated, 73.9 becoming 73.
        storageModel.progress = (int) MemoryUtils.getStoragePercent();
        // Init battery percent & level & status
        batteryModel.progress = lastBatteryLevel;
        // The label defaults to the temperature string when not charging; while charging it is the
        // charged string at exactly 100 and the charging string below that.
        int resourceId = ResourceIds.String.charginglocker_battery_temperature;
        if (isCharging) {
            resourceId = (batteryLevel == 100 ?
                    ResourceIds.String.charginglocker_battery_charged_already
                    : ResourceIds.String.charginglocker_battery_charging);
        }
        // status
        batteryModel.label = resources.getString(resourceId);
        // Unlike refreshInfoItems, this pass also sets all three labels, so it is the one that
        // prepares the bars for display.
        view.updateProgressBars(memoryModel, storageModel, batteryModel);
    }

    // 跟新内容
    public final void onBatteryInfoReady(BatteryLocker chargingLocker) {
        // Takes the monitor's object rather than a copy and resets its remaining time to -1, which
        // every later reader of that object sees.
        batteryInfo = chargingLocker.batteryMonitor.batteryInfo;
        batteryInfo.timeLeft = -1L;
        // Status 0 from the monitor while the sticky broadcast said charging means the monitor has
        // no reading yet, so the broadcast's status and level are copied into it.
        if (batteryInfo.status == 0 && isCharging) {
            batteryInfo.status = batteryStatus;
            batteryInfo.level = batteryLevel;
        }

        // A new controller is built on every call, with fresh last-level fields, and is given
        // batteryListener so its time updates reach the event bus.
        chargingController = new BatteryLockerHandler(context);
        chargingController.listener = batteryListener;
        BatteryLockerHandler ctrl = chargingController;
        final int level = batteryInfo.level;
        final int status = batteryInfo.status;
        final int plugType = batteryInfo.plugType;
        ctrl.level = level;
        ctrl.status = status;
        ctrl.plugType = plugType;
        // Only a charging status below 100 takes the charging path; a full battery on the charger
        // goes through the discharging update.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                && level < 100) {
            if (ctrl.levelView != null
                    && ctrl.timeView != null) {
                // The level views are updated only when the level changed since the last update on
                // the same path, and both level and time views must be attached.
                if (ctrl.lastChargingLevel != level) {
                    ctrl.updateChargingLevel(level);
                    ctrl.lastChargingLevel = level;
                }
            }
        } else {
            if (ctrl.levelView != null
                    && ctrl.timeView != null) {
                if (ctrl.lastDischargingLevel != level) {
                    ctrl.updateDischargingLevel(level);
                    ctrl.lastDischargingLevel = level;
                }
            }
        }
        // The controller must exist before updateChargingState so the start or stop reaches it;
        // the status event and the 3000026 event follow, both read from the edited batteryInfo.
        updateChargingState(batteryInfo);
        notifyBatteryStatus();
        BatteryLocker.getInstance(context).eventBus
                .post(new BusEvent(3000026, batteryInfo));
    }

    public final void showLockerAd() {
        // Nothing is drawn unless showCleanView set the show flag, but cleanedSize is still reset
        // and the info items refreshed below.
        if (lockerView.showFlag) {
            lockerView.setBackgroundColor(context.getResources()
                    .getColor(ResourceIds.Color.charginglocker_50_black));

            ChargingLockerAdView adView = lockerView;
            NativeAd2 ad = nativeAd;
            long size = cleanedSize;
            ProcessBooster booster = new ProcessBooster(adView.context);
            TextView titleView = adView.cleanTitleView;
            TextView summaryView = adView.cleanSummaryView;
            // cleanedSize is divided by 1000 and labelled MB, so a value of 153600 is shown as
            // 153.6MB, or as numberFormat's rounded form of it.
            if (size > 0L) {
                float sizeMb = size / 1000.0F;
                float formattedSize = 0.0F;
                if (ProcessBooster.numberFormat != null) {
                    try {
                        formattedSize = Float.parseFloat(ProcessBooster.numberFormat.format(sizeMb));
                    } catch (Exception ex) {
                    }
                }
                // If numberFormat is missing, fails, or yields zero or less, the unformatted
                // quotient is shown instead.
                float shownSize = !(formattedSize > 0.0F) ? sizeMb : formattedSize;
                titleView.setText(TextFormatUtils.formatWithColor(booster.context,
                        ResourceIds.String.charginglocker_clean_icon_toast_layout_clean_finish_title,
                        ResourceIds.Color.charginglocker_ad_btn_normal, shownSize + "MB"));
                summaryView.setText(ResourceIds.String.charginglocker_clean_icon_toast_layout_clean_finish_summary);
            } else {
                titleView.setText(ResourceIds.String.charginglocker_clean_icon_toast_layout_clean_no_ram2clean_title);
                summaryView.setText(ResourceIds.String.charginglocker_clean_icon_toast_layout_clean_no_ram2clean_summary);
            }
            adView.appIconView.setImageDrawable(AppIconUtils.getAppIcon(adView.context,
                    adView.context.getPackageName()));
            // With no ad, the ad parts are hidden, the view is shown at once, and
            // AdViewRevealRunnable runs 1500 ms later on the ad layout.
            if (ad == null) {
                adView.adLabelView.setVisibility(View.GONE);
                adView.adLayout.setVisibility(View.GONE);
                ViewUtils.showInWindow(adView, adView.context);
                adView.adLayout.postDelayed(new AdViewRevealRunnable(adView), 1500L);
            } else {
                adView.adLayout.setVisibility(View.VISIBLE);
                adView.adLabelView.setVisibility(View.VISIBLE);
                NativeAdData adData = ad.getAdData();
                // If the ad has no data, nothing is bound and the view is never added to the
                // window on this path.
                if (adData != null) {
                    adView.nativeAd = ad;
                    // The banner is shown only when the main image has a URL; the default banner
                    // drawable is set first so it shows until ImageLoader replaces it.
                    boolean hasBanner = adData.mainImage != null && adData.mainImage.url != null;
                    adView.bannerView.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
                    adView.bannerView.setImageDrawable(adView.context.getResources()
                            .getDrawable(ResourceIds.Drawable.charginglocker_default_banner));
                    if (hasBanner) {
                        ImageLoader.load(adData.mainImage.url, adView.bannerView);
                    }
                    if (adData.iconImage != null && adData.iconImage.url != null) {
                        adView.adIconView.setImageDrawable(adView.context.getResources()
                                .getDrawable(ResourceIds.Drawable.charginglocker_default_banner));
                        ImageLoader.load(adData.iconImage.url, adView.adIconView);
                        adView.adIconView.setVisibility(View.VISIBLE);
                    } else {
                        adView.adIconView.setVisibility(View.GONE);
                    }
                    // An empty call-to-action from the ad falls back to the packaged button text.
                    if (TextUtils.isEmpty(adData.callToAction)) {
                        adView.actionButton.setText(adView.context.getResources()
                                .getString(ResourceIds.String.charginglocker_call_to_action));
                    } else {
                        adView.actionButton.setText(adData.callToAction);
                    }
                    adView.adTitleView.setText(adData.title);
                    adView.adSummaryView.setText(adData.text);
                    NativeAd2 boundAd = adView.nativeAd;
                    // The slot 3 view-type setting is parsed into a map keyed by the string
                    // AdPriorityParser builds from the ad's platform and the ad; a missing key or
                    // empty setting takes the full binding below.
                    String viewTypes = AdConfigStore.getInstance(adView.context).getViewTypes(3);
                    Map typeMap = AdPriorityParser.parseViewTypes(viewTypes);
                    AdPlatform platform = boundAd.getPlatform();
                    String adKey = AdPriorityParser.getAdKey(platform, boundAd);
                    // the configured view type decides which parts of the ad view are clickable
                    if (typeMap != null && !typeMap.isEmpty() && !TextUtils.isEmpty(viewTypes)
                            && !TextUtils.isEmpty(adKey) && typeMap.containsKey(adKey)) {
                        switch ((Integer) typeMap.get(adKey)) {
                            // Type 1 binds only the main image and ad choice, on the whole ad
                            // layout or just the banner as useAdLayout decides; the content view
                            // is made clickable with no listener, so taps there do nothing.
                            case 1: {
                                View rootView = AdPriorityParser.useAdLayout(platform, boundAd)
                                        ? adView.adLayout : adView.bannerView;
                                NativeViewBinder.Builder binder = new NativeViewBinder.Builder(rootView);
                                binder.mainImageId = ResourceIds.Id.banner;
                                binder.adChoiceId = ResourceIds.Id.ad_choice;
                                boundAd.prepare(binder.build());
                                adView.adContentView.setOnClickListener(null);
                                adView.adContentView.setClickable(true);
                                break;
                            }
                            // Type 2 binds the title, icon, summary, ad choice and action button,
                            // rooted at the ad layout or the content area as useAdLayout decides,
                            // leaving the banner unbound.
                            case 2: {
                                View rootView = AdPriorityParser.useAdLayout(platform, boundAd)
                                        ? adView.adLayout : adView.adContentView;
                                NativeViewBinder.Builder binder = new NativeViewBinder.Builder(rootView);
                                binder.titleId = ResourceIds.Id.textView_title;
                                binder.iconImageId = ResourceIds.Id.imageView_icon;
                                binder.textId = ResourceIds.Id.textView_summary;
                                binder.adChoiceId = ResourceIds.Id.ad_choice;
                                binder.callToActionId = ResourceIds.Id.action;
                                boundAd.prepare(binder.build());
                                break;
                            }
                            // Type 0 and any unknown type bind every ad element on the full ad
                            // layout, the same as when no view type applies.
                            case 0:
                            default: {
                                NativeViewBinder.Builder binder = new NativeViewBinder.Builder(adView.adLayout);
                                binder.titleId = ResourceIds.Id.textView_title;
                                binder.textId = ResourceIds.Id.textView_summary;
                                binder.iconImageId = ResourceIds.Id.imageView_icon;
                                binder.mainImageId = ResourceIds.Id.banner;
                                binder.adChoiceId = ResourceIds.Id.ad_choice;
                                binder.callToActionId = ResourceIds.Id.action;
                                boundAd.prepare(binder.build());
                                break;
                            }
                        }
                    } else {
                        NativeViewBinder.Builder binder = new NativeViewBinder.Builder(adView.adLayout);
                        binder.titleId = ResourceIds.Id.textView_title;
                        binder.textId = ResourceIds.Id.textView_summary;
                        binder.iconImageId = ResourceIds.Id.imageView_icon;
                        binder.mainImageId = ResourceIds.Id.banner;
                        binder.adChoiceId = ResourceIds.Id.ad_choice;
                        binder.callToActionId = ResourceIds.Id.action;
                        boundAd.prepare(binder.build());
                    }
                    // The view is added to the window only after prepare, so the ad is bound
                    // before it can be seen.
                    ViewUtils.showInWindow(adView, adView.context);
                }
            }

            // A tap anywhere on the locker view that the bound ad areas do not take closes it.
            lockerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    lockerView.dismiss();
                }
            });
        }
        // The cleaned size is used once: reset here so a later showLockerAd without a new boost
        // shows the nothing-to-clean text.
        cleanedSize = 0;
        refreshInfoItems();
    }

    /**
     * 跟新底下三个信息显示文字
     */
    public final void refreshInfoItems() {
        // Memory usage
        final ChargingMessage memoryModel = new ChargingMessage();
        // Storage usage
        final ChargingMessage storageModel = new ChargingMessage();
        // Battery level and percent
        final ChargingMessage batteryModel = new ChargingMessage();
        // Init memory usage data
        final long totalMemory = TaskMemoryUtils.getTotalMemory();
        // Same readings as showMemoryInfo, but the labels stay at the ChargingMessage defaults; it
        // only refreshes the bar values.
        final long usedMemory = TaskMemoryUtils.getUsedMemory();
        final float percent = TaskMemoryUtils.getPercent(usedMemory,
                totalMemory);
        memoryModel.progress = (int) (percent * 100);
        // Init storage usage data
        storageModel.progress = (int) MemoryUtils.getStoragePercent();
        // Init battery percent & level & status
        batteryModel.progress = lastBatteryLevel;
        view.updateProgressBars(memoryModel, storageModel, batteryModel);
    }

    /**
     * Takes the battery state posted on the locker's bus (events 3000003/3000026).
     */
    public final void onBatteryInfoReady(BatteryInfo info) {
        // Updates status, level and charging flag from the bus event, but not lastBatteryLevel,
        // and it does not rebuild the controller.
        batteryInfo = info;
        batteryStatus = info.status;
        batteryLevel = info.level;
        isCharging = info.isCharging();
        updateChargingState(info);
    }

    /**
     * Forgets the ad slot shown before a refresh.
     */
    public final void resetState() {
        // The next ad callback in message 2 then creates a new slot state.
        infoModel = null;
    }

    // 根据充电状态更新控制器
    public final void updateChargingState(BatteryInfo batteryInfo) {
        // Decided by the BatteryInfo's own isCharging, not by this presenter's isCharging field.
        if (batteryInfo.isCharging()) {
            if (chargingController != null) {
                chargingController.startCharging();
            }
        } else {
            if (chargingController != null) {
                chargingController.stopCharging();
            }
        }
    }

    /**
     * Set by the booster's progress callback during startBoost and read once by showLockerAd,
     * which resets it to 0.
     */
    long cleanedSize;

    /**
     * Fetches the slot 3 native ad into nativeAd, reusing the loader's current ad when it is still
     * unused, and starts a new request only outside the configured request interval.
     */
    public final void loadAd() {
        // Set on the context-keyed loader instance, while loading uses the application-context
        // instance; closing the ad closes the dismiss activity.
        NativeAdLoader.getInstance(context)
                .dismissListener = new NativeAdLoader.Listener() {
            @Override
            public final void onDismiss() {
                DismissActivity.dismiss();
            }
        };
        NativeAdLoader loader = NativeAdLoader.getInstance(context.
                getApplicationContext());
        // Stores the ad in nativeAd for messages 7 to 9, and a click on the ad closes the locker
        // view.
        AdLoadCallback callback = new AdLoadCallback() {
            @Override
            public final void onAdLoaded(NativeAd2 result) {
                if (result == null) {
                    nativeAd = null;
                } else {
                    nativeAd = result;
                }
            }

            @Override
            public final void onAdClicked() {
                if (lockerView != null) {
                    lockerView.dismiss();
                }
            }
        };
        // Nothing happens while the ad gate is blocked or a request is still in progress; nativeAd
        // keeps its value.
        if (AdGate.getInstance(loader.context).isBlocked()
                || (loader.request != null && loader.request.isLoading())) {
            return;
        }
        // A current ad that is not destroyed, shown or expired is handed over at once and bound to
        // the callback, with no new request.
        if (loader.currentAd != null
                && !loader.currentAd.isDestroyed()
                && !loader.currentAd.isImpressed()
                && !loader.currentAd.isExpired()) {
            callback.onAdLoaded(loader.currentAd);
            loader.bindAd(loader.currentAd,
                    callback);
            return;
        }
        // Example: with a request interval of 30000 ms and the last load 10000 ms ago, flag goes
        // false and nothing is requested; a clock set before lastLoadTime lets the request go
        // ahead.
        boolean flag = true;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > loader.lastLoadTime
                && currentTimeMillis
                - loader.lastLoadTime
                <= AdConfigStore
                .getInstance(loader.context)
                .getRequestInterval(3)) {
            flag = false;
        }
        if (flag) {
            String placementId = AdConfigStore.getInstance(loader.context).getPlacementId(3);
            long cd = AdConfigStore.getInstance(loader.context).getPlacementTimeout(3);
            long prefetch = AdConfigStore.getInstance(loader.context).getPrefetchTime(3);
            boolean isMute = AdConfigStore.getInstance(loader.context).isMute(3);
            boolean clickConfirm = AdConfigStore.getInstance(loader.context).isClickConfirm(3);

            long fb = AdConfigStore.getInstance(loader.context).getFacebookTimeout(3);
            long am = AdConfigStore.getInstance(loader.context).getAdmobTimeout(3);

            // The old request and ad lose their listeners before being destroyed, so no late
            // result reaches the old callback.
            if (loader.request != null) {
                loader.request.setListener(null);
                loader.request.destroy();
            }
            if (loader.currentAd != null) {
                loader.currentAd.setEventListener(null);
                loader.currentAd.destroy();
                loader.currentAd = null;
            }
            // The request carries a fixed tag and the slot 3 placement with its timeout, and asks
            // Facebook and AdMob native sources, each with its own timeout.
            NativeAdRequest.Builder builder = new NativeAdRequest.Builder(loader.context,
                    "M-SingleSLocker-ThreeCircle-020")
                    .setPlacement(placementId, cd);
            AdRequestOptions.Builder options = new AdRequestOptions.Builder();
            options.isMute = isMute;
            options.prefetch = prefetch;
            options.clickConfirm = clickConfirm;
            loader.request = builder
                    .setOptions(options
                            .addPlatform(AdPlatform.FACEBOOK_NATIVE, fb)
                            .addPlatform(AdPlatform.ADMOB_NATIVE, am).build())
                    .build();
            loader.request.setListener(new NativeLoadListener(loader, callback
            ));
            loader.request.load();
            // The load time is stamped after load() starts, so the interval check is counted from
            // this request.
            loader.lastLoadTime = System.currentTimeMillis();
            LockerNotifier.notifyLockerFragmentLoaded(loader.context,
                    6);
        }
    }

    public final void showCleanView() {
        // Dropping the old ad first makes messages 7 to 9 wait for an ad loaded during this clean.
        nativeAd = null;
        isCleaning = true;
        if (cleanView == null) {
            cleanView = new ChargingCleanView(context);
        }
        // The icon and halo animations start only when the view is first shown, so repeated calls
        // do not restart them.
        if (!cleanView.visible) {
            ViewUtils.showInWindow(cleanView,
                    cleanView.context);
            CleanIconAnimationLayout layout = cleanView.cleanLayout;
            layout.iconView.setVisibility(View.VISIBLE);
            layout.iconAnimator
                    .start();
            layout.haloAnimator
                    .start();
            cleanView.visible = true;
        }
        if (lockerView == null) {
            lockerView = new ChargingLockerAdView(context);
        }
        // Arms showLockerAd; without this flag the later ad display does nothing.
        lockerView.setShowFlag(true);
    }

    public final void startBoost() {
        long defaultInterval = 60000L;
        ProcessBooster booster = new ProcessBooster(context);
        booster.callback = new ProcessBooster.ProgressListener() {
            @Override
            public final void onProgress(long data) {
                cleanedSize = data;
            }
        };
        Context appContext = booster.context.getApplicationContext();
        long lastBoostTime = PrefsUtils2.getLong(appContext, "last_boost_success_time", -1L);
        // A missing last-boost time reads as -1, so the elapsed time comes out larger than the
        // current time and a boost always runs.
        long sinceLastBoost = System.currentTimeMillis() - lastBoostTime;
        long interval = PrefsUtils2.getLong(appContext, "sp_key_boost_cd_interval", -1L);
        // A negative stored interval is read again with 60000 as default; an interval under 30000
        // is then replaced by 60000, so 45000 stays 45000 and 10000 becomes 60000.
        if (interval < 0L) {
            interval = PrefsUtils2.getLong(appContext, "sp_key_boost_cd_interval", 60000L);
        }
        // boost only when the cool-down since the last successful boost has passed
        if (!(sinceLastBoost >= 0L && sinceLastBoost < (interval >= 30000L ? interval : defaultInterval))) {
            // The cleaner runs on the thread pool and reports freed memory through the booster
            // into cleanedSize.
            booster.processCleaner = new ProcessCleaner(booster.context, new ProcessBoosterCallback(booster));
            ProcessCleaner cleaner = booster.processCleaner;
            ThreadPool.getInstance().execute(new CleanTask(cleaner));
        }
        // Three checks for the native ad run at 1, 2 and 3.5 s whether or not a boost ran; the
        // first to find an ad shows it and cancels the rest.
        messageHandler.sendEmptyMessageDelayed(7,
                1000L);
        messageHandler.sendEmptyMessageDelayed(8,
                2000L);
        messageHandler.sendEmptyMessageDelayed(9,
                3500L);
    }

    /**
     * Built with no Looper, so it is bound to the Looper of the thread that creates the presenter,
     * which must have one.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Nothing is loaded until batteryInfo is set by one of the onBatteryInfoReady
                // methods.
                case 2:
                    if (batteryInfo != null) {
                        int type = MemoryConfigStore.getInstance(context)
                                .getAdType();
                        // Configured type 0 maps to the interstitial path and 1 to the banner
                        // path; any other value picks the banner while charging and the
                        // interstitial otherwise.
                        switch (type) {
                            case 0:
                                type = 1;
                                break;
                            case 1:
                                type = 0;
                                break;
                            default:
                                type = batteryInfo.isCharging()
                                        ? 0
                                        : 1;
                                break;
                        }
                        BannerAdLoader.getInstance(context).dismissListener = new BannerAdLoader.Listener() {
                            @Override
                            public final void onDismiss() {
                                if (context != null) {
                                    DismissActivity.dismiss();
                                }
                            }
                        };
                        InterstitialAdLoader.getInstance(context).dismissListener = new InterstitialAdLoader.Listener() {
                            @Override
                            public final void onDismiss() {
                                if (context != null) {
                                    DismissActivity.dismiss();
                                }
                            }
                        };
                        // The banner path ends with break, so the interstitial code below runs
                        // only for type 1.
                        if (type == 0) {
                            BannerAdLoader bannerLoader = BannerAdLoader.getInstance(context.getApplicationContext());
                            AdLoadCallback bannerCallback = new AdLoadCallback() {
                                @Override
                                public final void onAdLoaded(NativeAd2 ad2) {
                                    if (ad2 != null) {
                                        if (infoModel == null) {
                                            infoModel = new AdSlotState();
                                        }
                                        infoModel.setAd(ad2);
                                        view.setAdContent(infoModel, 0);
                                    }
                                }

                                @Override
                                public final void onAdClicked() {
                                }
                            };
                            // Same flow as loadAd but with a cache: the first cached ad is used
                            // when fresh and under the show limit, else it is destroyed and a new
                            // request is made.
                            if (!AdGate.getInstance(bannerLoader.context).isBlocked()) {
                                if (bannerLoader.adCache == null) {
                                    bannerLoader.adCache = new ArrayList<>();
                                }
                                long now = System.currentTimeMillis();
                                long elapsed = now - bannerLoader.lastLoadTime;
                                long requestInterval = AdConfigStore.getInstance(bannerLoader.context)
                                        .getRequestInterval(0);
                                // A new ad is served only outside the slot 0 request interval and
                                // with no request loading; otherwise the message is ignored.
                                if (!(now > bannerLoader.lastLoadTime && elapsed <= requestInterval)
                                        && (bannerLoader.request == null || !bannerLoader.request.isLoading())) {
                                    if (bannerLoader.adCache.size() > 0) {
                                        bannerLoader.currentAd = bannerLoader.adCache.get(0);
                                        if (bannerLoader.currentAd != null
                                                && !bannerLoader.currentAd.isDestroyed()
                                                && !bannerLoader.currentAd.isImpressed()
                                                && !bannerLoader.currentAd.isClicked()) {
                                            // The counter is shared across calls through
                                            // preferences under its own key; a negative stored
                                            // count is left as it is and never reaches the limit.
                                            int showTimes = PrefsUtils2.getInt(bannerLoader.context,
                                                    "adShowTimes.charginglocker");
                                            boolean reachedLimit;
                                            // At or over the show limit, the counter is reset to 0
                                            // and the cached ad is discarded. Below it, the
                                            // counter advances.
                                            if (showTimes >= AdConfigStore.getInstance(bannerLoader.context)
                                                    .getShowLimit(0)) {
                                                showTimes = 0;
                                                reachedLimit = true;
                                            } else {
                                                if (showTimes >= 0) {
                                                    showTimes++;
                                                }
                                                reachedLimit = false;
                                            }
                                            PrefsUtils2.putInt(bannerLoader.context,
                                                    "adShowTimes.charginglocker", showTimes);
                                            // This break leaves the whole message switch, so no
                                            // new request is made after a cached ad is shown.
                                            if (!reachedLimit) {
                                                bannerCallback.onAdLoaded(bannerLoader.currentAd);
                                                bannerLoader.markAdShown(bannerLoader.currentAd);
                                                break;
                                            }
                                        }
                                        // A cached ad that is already used, or is past the show
                                        // limit, is destroyed, detached and removed from the head
                                        // of the cache.
                                        if (bannerLoader.currentAd != null) {
                                            NativeAd2 cachedAd = bannerLoader.currentAd;
                                            cachedAd.destroy();
                                            cachedAd.setAdView(null);
                                            cachedAd.setEventListener(null);
                                        }
                                        bannerLoader.adCache.remove(0);
                                    }
                                    // Any fresh request restarts the show count at 0.
                                    PrefsUtils2.putInt(bannerLoader.context, "adShowTimes.charginglocker", 0);
                                    String placementId = AdConfigStore.getInstance(bannerLoader.context).getPlacementId(0);
                                    long cd = AdConfigStore.getInstance(bannerLoader.context).getPlacementTimeout(0);
                                    long prefetch = AdConfigStore.getInstance(bannerLoader.context).getPrefetchTime(0);
                                    boolean isMute = AdConfigStore.getInstance(bannerLoader.context).isMute(0);
                                    boolean clickConfirm = AdConfigStore.getInstance(bannerLoader.context).isClickConfirm(0);
                                    long fb = AdConfigStore.getInstance(bannerLoader.context).getFacebookTimeout(0);
                                    long am = AdConfigStore.getInstance(bannerLoader.context).getAdmobTimeout(0);
                                    if (bannerLoader.request != null) {
                                        bannerLoader.request.setListener(null);
                                        bannerLoader.request.destroy();
                                    }
                                    if (bannerLoader.currentAd != null) {
                                        bannerLoader.currentAd.setEventListener(null);
                                        bannerLoader.currentAd.destroy();
                                    }
                                    // Built like the loadAd request, but from the slot 0 settings
                                    // and its own fixed tag.
                                    NativeAdRequest.Builder builder = new NativeAdRequest.Builder(bannerLoader.context,
                                            "M-SingleSLocker-Charging-018").setPlacement(placementId, cd);
                                    AdRequestOptions.Builder options = new AdRequestOptions.Builder();
                                    options.isMute = isMute;
                                    options.prefetch = prefetch;
                                    options.clickConfirm = clickConfirm;
                                    bannerLoader.request = builder.setOptions(options
                                            .addPlatform(AdPlatform.FACEBOOK_NATIVE, fb)
                                            .addPlatform(AdPlatform.ADMOB_NATIVE, am).build()).build();
                                    bannerLoader.request.setListener(new NativeLoadListener(bannerLoader, bannerCallback));
                                    bannerLoader.request.load();
                                    bannerLoader.lastLoadTime = System.currentTimeMillis();
                                    LockerNotifier.notifyLockerFragmentLoaded(bannerLoader.context, 4);
                                }
                            }
                            break;
                        }
                        // Reached only for type 1; it repeats the banner flow with slot 1
                        // settings, the interstitial counter key and report code 5.
                        InterstitialAdLoader interstitialLoader = InterstitialAdLoader.getInstance(context.getApplicationContext());
                        AdLoadCallback interstitialCallback = new AdLoadCallback() {
                            @Override
                            public final void onAdLoaded(NativeAd2 ad2) {
                                if (ad2 != null) {
                                    if (infoModel == null) {
                                        infoModel = new AdSlotState();
                                    }
                                    infoModel.setAd(ad2);
                                    view.setAdContent(infoModel, 1);
                                }
                            }

                            @Override
                            public final void onAdClicked() {
                            }
                        };
                        if (!AdGate.getInstance(interstitialLoader.context).isBlocked()) {
                            if (interstitialLoader.adCache == null) {
                                interstitialLoader.adCache = new ArrayList<>();
                            }
                            long now = System.currentTimeMillis();
                            long elapsed = now - interstitialLoader.lastLoadTime;
                            long requestInterval = AdConfigStore.getInstance(interstitialLoader.context)
                                    .getRequestInterval(1);
                            if (!(now > interstitialLoader.lastLoadTime && elapsed <= requestInterval)
                                    && (interstitialLoader.request == null || !interstitialLoader.request.isLoading())) {
                                if (interstitialLoader.adCache.size() > 0) {
                                    interstitialLoader.currentAd = interstitialLoader.adCache.get(0);
                                    if (interstitialLoader.currentAd != null
                                            && !interstitialLoader.currentAd.isDestroyed()
                                            && !interstitialLoader.currentAd.isImpressed()
                                            && !interstitialLoader.currentAd.isClicked()) {
                                        int showTimes = PrefsUtils2.getInt(interstitialLoader.context,
                                                "adShowTimes.locker");
                                        boolean reachedLimit;
                                        if (showTimes >= AdConfigStore.getInstance(interstitialLoader.context)
                                                .getShowLimit(1)) {
                                            showTimes = 0;
                                            reachedLimit = true;
                                        } else {
                                            if (showTimes >= 0) {
                                                showTimes++;
                                            }
                                            reachedLimit = false;
                                        }
                                        PrefsUtils2.putInt(interstitialLoader.context,
                                                "adShowTimes.locker", showTimes);
                                        // As in the banner path, this break skips the new request
                                        // once a cached ad is shown.
                                        if (!reachedLimit) {
                                            interstitialCallback.onAdLoaded(interstitialLoader.currentAd);
                                            interstitialLoader.markAdShown(interstitialLoader.currentAd);
                                            break;
                                        }
                                    }
                                    if (interstitialLoader.currentAd != null) {
                                        NativeAd2 cachedAd = interstitialLoader.currentAd;
                                        cachedAd.destroy();
                                        cachedAd.setAdView(null);
                                        cachedAd.setEventListener(null);
                                    }
                                    interstitialLoader.adCache.remove(0);
                                }
                                // Only reached when no cached ad could be shown, so the count
                                // restarts before the new request.
                                PrefsUtils2.putInt(interstitialLoader.context, "adShowTimes.locker", 0);
                                String placementId = AdConfigStore.getInstance(interstitialLoader.context).getPlacementId(1);
                                long cd = AdConfigStore.getInstance(interstitialLoader.context).getPlacementTimeout(1);
                                long prefetch = AdConfigStore.getInstance(interstitialLoader.context).getPrefetchTime(1);
                                boolean isMute = AdConfigStore.getInstance(interstitialLoader.context).isMute(1);
                                boolean clickConfirm = AdConfigStore.getInstance(interstitialLoader.context).isClickConfirm(1);
                                long fb = AdConfigStore.getInstance(interstitialLoader.context).getFacebookTimeout(1);
                                long am = AdConfigStore.getInstance(interstitialLoader.context).getAdmobTimeout(1);
                                if (interstitialLoader.request != null) {
                                    interstitialLoader.request.setListener(null);
                                    interstitialLoader.request.destroy();
                                }
                                if (interstitialLoader.currentAd != null) {
                                    interstitialLoader.currentAd.setEventListener(null);
                                    interstitialLoader.currentAd.destroy();
                                }
                                NativeAdRequest.Builder builder = new NativeAdRequest.Builder(interstitialLoader.context,
                                        "M-SingleSLocker-Main-019").setPlacement(placementId, cd);
                                AdRequestOptions.Builder options = new AdRequestOptions.Builder();
                                options.isMute = isMute;
                                options.prefetch = prefetch;
                                options.clickConfirm = clickConfirm;
                                interstitialLoader.request = builder.setOptions(options
                                        .addPlatform(AdPlatform.FACEBOOK_NATIVE, fb)
                                        .addPlatform(AdPlatform.ADMOB_NATIVE, am).build()).build();
                                interstitialLoader.request.setListener(new NativeLoadListener(interstitialLoader,
                                        interstitialCallback));
                                interstitialLoader.request.load();
                                interstitialLoader.lastLoadTime = System.currentTimeMillis();
                                LockerNotifier.notifyLockerFragmentLoaded(interstitialLoader.context, 5);
                            }
                        }
                    }
                    break;
                // Messages 3, 4 and 5 only pass through to the view.
                case 3:
                    view.shakeBattery();
                    break;
                case 4:
                    view.resetMemoryBar();
                    break;
                case 5:
                    view.resetCpuBar();
                    break;
                case 7:
                case 8:
                case 9:
                    // If no ad has arrived yet this message does nothing; the clean view stays on
                    // until a later message finds one.
                    if (nativeAd != null) {
                        showLockerAd();
                        if (cleanView != null) {
                            cleanView.dismiss();
                        }
                        isCleaning = false;
                        // Clears every pending message and callback on this handler, including any
                        // queued 2, 3, 4 or 5, so the ad is shown only once.
                        messageHandler.removeCallbacksAndMessages(null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Charging and discharging time changes both post event 3000009 with the value; getInstance is
     * passed a null context here.
     */
    public BatteryLockerHandler.Listener batteryListener =
            new BatteryLockerHandler.Listener() {
                @Override
                public void onChargingTimeChanged(long prog) {
                    BatteryLocker chargingLocker = BatteryLocker.getInstance(null);
                    BusEvent eventMsg =
                            new BusEvent(3000009, prog);
                    chargingLocker.eventBus.post(eventMsg);
                }

                @Override
                public void onDischargingTimeChanged(long prog) {
                    BatteryLocker chargingLocker = BatteryLocker.getInstance(null);
                    BusEvent eventMsg =
                            new BusEvent(3000009, prog);
                    chargingLocker.eventBus.post(eventMsg);
                }
            };

    /**
     * Requires batteryInfo to be set. Posts event 3000025 with whether the device is charging.
     */
    public final void notifyBatteryStatus() {
        // With status 0 the monitor has no reading, so the sticky broadcast's isCharging is used;
        // otherwise the BatteryInfo decides.
        if (batteryInfo.status == 0) {
            if (isCharging) {
                BatteryLocker.getInstance(context).eventBus
                        .post(new BusEvent(3000025,
                                true));
            } else {
                BatteryLocker.getInstance(context).eventBus
                        .post(new BusEvent(3000025,
                                false));
            }
        } else {
            if (batteryInfo.isCharging()) {
                BatteryLocker.getInstance(context).eventBus
                        .post(new BusEvent(3000025,
                                true));
            } else {
                BatteryLocker.getInstance(context).eventBus
                        .post(new BusEvent(3000025,
                                false));
            }
        }
    }
}
