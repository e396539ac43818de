/*
 * Hosts the full-screen charging locker. Construction inflates the layout, registers on
 * BatteryLocker's event bus and builds a two-page pager: page 0 is blank and page 1 is the
 * ChargingView, and it opens on page 1 so that reaching page 0 dismisses the locker.
 * onEventMainThread forwards bus events by type code to ChargingView's presenter and view, and
 * fades the background in or out. A phone-state listener dismisses the locker on calls. release()
 * is the teardown: it unregisters listeners, clears handlers and ad loaders and nulls the
 * presenter, after which the presenter branch of the event handler no longer runs.
 */
package org.galvalor.sdk.fragment.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.activity.ChargingPagerAdapter;
import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.ads.AdConfigStore;
import org.galvalor.sdk.ads.BannerAdLoader;
import org.galvalor.sdk.ads.InterstitialAdLoader;
import org.galvalor.sdk.ads.NativeAdLoader;
import com.romainpiel.shimmer.Shimmer;
import org.galvalor.sdk.batterylocker.ChargingCoreService;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.batterylocker.controller.BatteryLockerHandler;
import org.galvalor.sdk.batterylocker.manager.core.BatteryLockerCore;
import org.galvalor.sdk.batterylocker.model.BatteryInfo;
import org.galvalor.sdk.common.SharedCache;
import org.galvalor.sdk.event.ResetEvent;
import org.galvalor.sdk.device.MemoryUtils;
import org.galvalor.sdk.fragment.charginglocker.BatteryLockerPresenter;
import org.galvalor.sdk.fragment.model.ChargingMessage;
import org.galvalor.sdk.memory.MemoryThresholdManager;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.utils.PrefsUtils2;
import org.galvalor.sdk.view.ArcProgressBarBattery;
import org.galvalor.sdk.view.BlurManagerFactory;
import org.galvalor.sdk.view.ChargingBackgroundView;
import org.galvalor.stark.nativeads.NativeAd2;
import org.uma.UmaGlobals;
import org.uma.event.BusEvent;
import com.charging.library.monitor.core.ChargeMonitor;
import com.charging.library.monitor.core.MonitorWorker;
import com.sword.taskmanager.memory.TaskMemoryUtils;

public class LockerMainView extends FrameLayout {
    /**
     * Animates the background alpha from 0 to 255 over 200 ms; it is started on event 3000019 and
     * reversed on 3000020.
     */
    private ValueAnimator alphaAnimator;
    /**
     * The most recent runnable posted by the animator listener. Only this latest one is removed in
     * release(), because each earlier post used a separate object.
     */
    private Runnable alphaRunnable;
    private Context context;
    /**
     * Becomes true once a fade-in has started, so reverse() only runs after a fade-in.
     */
    private boolean isShown;
    private CallStateListener phoneListener;
    private List<View> pages;
    private ChargingPagerAdapter pagerAdapter;
    private ChargingView chargingView;
    private ChargingBackgroundView backgroundView;
    private LockerMainViewPager viewPager;

    /**
     * Must run at most once and after construction: it nulls chargingView.presenter, which later
     * steps of this method dereference, and presenter.context. Every step that uses the presenter
     * comes before those assignments.
     */
    public final void release() {
        // The listener is removed before cancel so the animator posts no further alpha runnables.
        this.alphaAnimator.removeAllUpdateListeners();
        this.alphaAnimator.cancel();
        if (this.context != null) {
            // Clears the views held by InputMethodManager so this window is not leaked.
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // All three private fields are looked up by name before any is cleared, so if
                    // one lookup fails, the Throwable catch ends the block and none of them is
                    // cleared.
                    Field declaredField = inputMethodManager.getClass().getDeclaredField("mCurRootView");
                    Field declaredField2 = inputMethodManager.getClass().getDeclaredField("mServedView");
                    Field declaredField3 = inputMethodManager.getClass().getDeclaredField("mNextServedView");
                    // Each field is made accessible first, then set to null only when it currently
                    // holds a view.
                    if (!declaredField.isAccessible()) {
                        declaredField.setAccessible(true);
                    }
                    if (declaredField.get(inputMethodManager) != null) {
                        declaredField.set(inputMethodManager, null);
                    }
                    if (!declaredField2.isAccessible()) {
                        declaredField2.setAccessible(true);
                    }
                    if (declaredField2.get(inputMethodManager) != null) {
                        declaredField2.set(inputMethodManager, null);
                    }
                    if (!declaredField3.isAccessible()) {
                        declaredField3.setAccessible(true);
                    }
                    if (declaredField3.get(inputMethodManager) != null) {
                        declaredField3.set(inputMethodManager, null);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // Passing 0 (LISTEN_NONE) unregisters the call-state listener added in the constructor;
        // failures are ignored so teardown continues.
        try {
            ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneListener, 0);
        } catch (Exception unused) {
        }
        // Undoes the constructor's registration so this view stops receiving BatteryLocker bus
        // events.
        BatteryLocker.getInstance(this.context.getApplicationContext()).eventBus.unregister(this);
        ChargingView chargingView = this.chargingView;
        // ChargingView cleanup: it empties the banner container, drops pending UI handler work,
        // stops a running shimmer and hides the shortcut layout if it is visible.
        if (chargingView.bannerContainer != null) {
            chargingView.bannerContainer.removeAllViews();
        }
        if (chargingView.uiHandler != null) {
            chargingView.uiHandler.removeCallbacksAndMessages(null);
        }
        if (chargingView.shimmerParams != null && chargingView.shimmerParams.isAnimating()) {
            Shimmer arcAnimator = chargingView.shimmerParams;
            arcAnimator.cancel();
        }
        if (chargingView.shortcutLayout != null && chargingView.shortcutLayout.getVisibility() == VISIBLE) {
            chargingView.shortcutLayout.setVisibility(GONE);
        }
        // Clears any queued 259 and 260 messages on the core handler and queues a single 260 two
        // seconds later in their place.
        BatteryLockerCore batteryLockerCore = BatteryLocker.getInstance(chargingView.presenter.context).core;
        batteryLockerCore.handler.removeMessages(259);
        batteryLockerCore.handler.removeMessages(260);
        batteryLockerCore.handler.sendEmptyMessageDelayed(260, 2000);
        BatteryLockerPresenter batteryLockerPresenter = chargingView.presenter;
        BatteryLockerHandler batteryLockerHandler = batteryLockerPresenter.chargingController;
        // Detaches the charge monitor's worker: it removes the worker's pending messages 4, 5 and
        // 6 and nulls its callback and listener.
        if (batteryLockerHandler.controller != null) {
            ChargeMonitor chargeMonitor = batteryLockerHandler.controller;
            if (chargeMonitor.worker != null) {
                MonitorWorker monitorWorker = chargeMonitor.worker;
                if (monitorWorker.handler != null) {
                    monitorWorker.handler.removeMessages(4);
                    monitorWorker.handler.removeMessages(5);
                    monitorWorker.handler.removeMessages(6);
                }
                monitorWorker.callback = null;
                monitorWorker.listener = null;
            }
        }
        // Disables BatteryLocker and unregisters the presenter from the default EventBus.
        BatteryLocker.getInstance(batteryLockerPresenter.context).setEnabled(false);
        EventBus.getDefault().unregister(batteryLockerPresenter);
        // The native, interstitial and banner loaders are fetched through getInstance. Each has
        // its request's listener removed and the request destroyed, its current ad unbound from
        // listener and view, and its cache dropped.
        NativeAdLoader instance = NativeAdLoader.getInstance(batteryLockerPresenter.context);
        if (instance.request != null) {
            instance.request.setListener(null);
            instance.request.destroy();
        }
        if (instance.currentAd != null) {
            instance.currentAd.setEventListener((NativeAd2.EventListener) null);
            instance.currentAd.registerView((View) null);
        }
        if (instance.adCache != null) {
            instance.adCache = null;
        }
        // Only the native loader destroys its current ad, and only one that was impressed,
        // clicked, expired or displayed; any other ad stays in currentAd.
        if (instance.currentAd != null && (instance.currentAd.isImpressed() || instance.currentAd.isClicked() || instance.currentAd.isExpired() || instance.currentAd.isDisplayed())) {
            instance.currentAd.destroy();
            instance.currentAd = null;
        }
        InterstitialAdLoader interstitialLoader = InterstitialAdLoader.getInstance(batteryLockerPresenter.context);
        if (interstitialLoader.request != null) {
            interstitialLoader.request.setListener(null);
            interstitialLoader.request.destroy();
        }
        if (interstitialLoader.currentAd != null) {
            interstitialLoader.currentAd.setEventListener((NativeAd2.EventListener) null);
            interstitialLoader.currentAd.registerView((View) null);
        }
        if (interstitialLoader.adCache != null) {
            interstitialLoader.adCache = null;
        }
        BannerAdLoader instance2 = BannerAdLoader.getInstance(batteryLockerPresenter.context);
        if (instance2.request != null) {
            instance2.request.setListener(null);
            instance2.request.destroy();
        }
        if (instance2.currentAd != null) {
            instance2.currentAd.setEventListener((NativeAd2.EventListener) null);
            instance2.currentAd.registerView((View) null);
        }
        if (instance2.adCache != null) {
            instance2.adCache = null;
        }
        // Drops all pending work on the presenter's message handler and on the memory threshold
        // manager's handler.
        if (batteryLockerPresenter.messageHandler != null) {
            batteryLockerPresenter.messageHandler.removeCallbacksAndMessages(null);
        }
        MemoryThresholdManager instance3 = MemoryThresholdManager.getInstance(batteryLockerPresenter.context);
        if (instance3.handler != null) {
            instance3.handler.removeCallbacksAndMessages(null);
        }
        // Nulled only now because every step above reads batteryLockerPresenter.context.
        batteryLockerPresenter.context = null;
        chargingView.presenter = null;
        // Cancels the charging view's timer and its refresh task.
        chargingView.timer.cancel();
        chargingView.refreshTask.cancel();
        if (chargingView.batteryBar != null) {
            chargingView.batteryBar.stop();
        }
        if (chargingView.cpuBar != null) {
            chargingView.cpuBar.reset();
        }
        if (chargingView.memoryBar != null) {
            chargingView.memoryBar.reset();
        }
        // After stopping, the battery bar's animator is cancelled and its progress reset to 1.0f,
        // and postInvalidate schedules the redraw.
        if (chargingView.batteryBar != null) {
            ArcProgressBarBattery arcProgressBarBattery = chargingView.batteryBar;
            if (arcProgressBarBattery.animator != null) {
                arcProgressBarBattery.animator.cancel();
            }
            arcProgressBarBattery.progress = 1.0f;
            arcProgressBarBattery.postInvalidate();
        }
        if (chargingView.context != null) {
            chargingView.context = null;
        }
        // Empties the whole SharedCache singleton.
        SharedCache.getInstance().cache.clear();
        // Removes the latest pending alpha runnable and drops the phone listener reference.
        removeCallbacks(this.alphaRunnable);
        this.phoneListener = null;
    }

    /**
     * Returns a new drawable wrapping the background view's bitmap or color, so alpha or bounds
     * changes by the caller do not touch the background view's own drawable. Other drawable types
     * are returned as the same instance, and null comes back when backgroundView is not yet
     * assigned.
     */
    public Drawable getBluredBackground() {
        if (this.backgroundView == null) {
            return null;
        }
        Drawable background = this.backgroundView.getBackground();
        Context context = UmaGlobals.context;
        if (background instanceof BitmapDrawable) {
            // Without a global context there are no Resources, so the copy's target density is set
            // to the bitmap's own density, which keeps it unscaled.
            if (context == null) {
                int density = ((BitmapDrawable) background).getBitmap().getDensity();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(((BitmapDrawable) background).getBitmap());
                bitmapDrawable.setTargetDensity(density);
                return bitmapDrawable;
            }
            return new BitmapDrawable(context.getResources(), ((BitmapDrawable) background).getBitmap());
        } else if (!(background instanceof ColorDrawable)) {
            return background;
        } else {
            return new ColorDrawable(((ColorDrawable) background).getColor());
        }
    }

    public LockerMainView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * The layout is inflated before any findViewById, the bus registration comes before the
     * BusEvent posts, and the pager is filled before BatteryLocker.start.
     */
    public LockerMainView(final Context context, AttributeSet attributeSet) {
        super(context, (AttributeSet) null);
        this.context = context;
        // Clears the flag that CallStateListener sets when a call dismisses the locker.
        ChargingCoreService.suppressed = false;
        View.inflate(context, ResourceIds.Layout.charginglocker_activity_charginglocker, this);
        BatteryLocker.getInstance(context).eventBus.register(this);
        EventBus.getDefault().post(new ResetEvent());
        this.alphaAnimator = new ValueAnimator();
        this.alphaAnimator.setDuration(200);
        this.alphaAnimator.setIntValues(new int[]{0, 255});
        // Each update creates and posts a new runnable. The runnable reads the animator's value
        // when it runs on the UI thread, not when it was created, and applies it as the background
        // alpha (0 transparent, 255 opaque).
        this.alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                LockerMainView.this.alphaRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        if (LockerMainView.this.backgroundView != null) {
                            Drawable background = LockerMainView.this.backgroundView.getBackground();
                            if (background != null) {
                                background.setAlpha(((Integer) valueAnimator.getAnimatedValue()).intValue());
                            }
                        }
                    }
                };
                LockerMainView.this.post(LockerMainView.this.alphaRunnable);
            }
        });
        // Posted once here, before chargingView is created, and again after BatteryLocker.start;
        // only a delivery after chargingView is set reaches the presenter branch of
        // onEventMainThread.
        BatteryLocker.getInstance(context).eventBus.post(new BusEvent());
        this.phoneListener = new CallStateListener();
        try {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneListener, 32);
        } catch (Exception unused) {
        }
        this.chargingView = new ChargingView(context);
        // The provider reads backgroundView, which is assigned just below; a call made before then
        // gets null from getBluredBackground.
        this.chargingView.setBackgroundListener(new ChargingView.BackgroundProvider() {
            @Override
            public final Drawable provideBackground() {
                return LockerMainView.this.getBluredBackground();
            }
        });
        this.backgroundView = (ChargingBackgroundView) findViewById(ResourceIds.Id.backgroundView);
        this.viewPager = (LockerMainViewPager) findViewById(ResourceIds.Id.charging_viewpager);
        this.backgroundView.setBlurManager(BlurManagerFactory.create(context));
        // Page 0 is a blank placeholder and page 1 is the charging view; starting on page 1 means
        // that selecting page 0 triggers PageChangeListener's dismissal.
        this.pages = new ArrayList<>();
        this.pages.add(new View(context));
        this.pages.add(this.chargingView);
        this.pagerAdapter = new ChargingPagerAdapter(this.pages);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        this.viewPager.setCurrentItem(1);
        BatteryLocker.start(context);
        BatteryLocker.getInstance(context).eventBus.post(new BusEvent());
        LockerNotifier.notify(context, 55);
    }

    /**
     * Works in two passes. The presenter branch runs only while chargingView and its presenter
     * exist, and the presenter is null after release. The fade switch then runs for every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BusEvent event) {
        if (this.chargingView != null) {
            ChargingView chargingView = this.chargingView;
            if (chargingView.presenter != null) {
                BatteryLockerPresenter batteryLockerPresenter = chargingView.presenter;
                if (event != null) {
                    int i;
                    ChargingMessage chargingMessage;
                    int usageRatio;
                    long lastMemoryCheck;
                    long currentTimeMillis;
                    AdConfigStore instance;
                    long defaultMemoryRamInterval;
                    long longConfigMemory;
                    switch (event.type) {
                        // At level 100 the charged label is shown and no animation starts; below
                        // 100 the animations start and the charging label is used. Progress comes
                        // from lastBatteryLevel, the level stored by the last 3000003 or 3000026
                        // event, not from this event's data.
                        case 3000001:
                            BatteryInfo batteryInfo = (BatteryInfo) event.data;
                            if (batteryInfo.level == 100) {
                                i = ResourceIds.String.charginglocker_battery_charged_already;
                            } else {
                                batteryLockerPresenter.view.startBatteryAnimations();
                                i = ResourceIds.String.charginglocker_battery_charging;
                            }
                            chargingMessage = new ChargingMessage();
                            chargingMessage.label = batteryLockerPresenter.context.getResources().getString(i);
                            chargingMessage.progress = batteryLockerPresenter.lastBatteryLevel;
                            batteryLockerPresenter.view.setBatteryProgress(chargingMessage);
                            break;
                        case 3000002:
                            // Shows the idle state with the temperature label and the stored
                            // level.
                            batteryLockerPresenter.view.showBatteryIdle();
                            chargingMessage = new ChargingMessage();
                            chargingMessage.label = batteryLockerPresenter.context.getResources().getString(ResourceIds.String.charginglocker_battery_temperature);
                            chargingMessage.progress = batteryLockerPresenter.lastBatteryLevel;
                            batteryLockerPresenter.view.setBatteryProgress(chargingMessage);
                            break;
                        case 3000003:
                        case 3000026:
                            // The new level is stored before refreshInfoItems and before the
                            // full-charge check, so both see it. At 100 while charging, the view
                            // switches to the charged label and the idle state.
                            BatteryInfo batteryInfo2 = (BatteryInfo) event.data;
                            if (batteryInfo2 != null) {
                                batteryLockerPresenter.onBatteryInfoReady(batteryInfo2);
                                batteryLockerPresenter.lastBatteryLevel = batteryInfo2.level;
                                batteryLockerPresenter.refreshInfoItems();
                            }
                            if (batteryInfo2.isCharging() && batteryLockerPresenter.lastBatteryLevel == 100) {
                                chargingMessage = new ChargingMessage();
                                chargingMessage.label = batteryLockerPresenter.context.getResources().getString(ResourceIds.String.charginglocker_battery_charged_already);
                                chargingMessage.progress = batteryLockerPresenter.lastBatteryLevel;
                                batteryLockerPresenter.view.setBatteryProgress(chargingMessage);
                                batteryLockerPresenter.view.showBatteryIdle();
                            }
                            break;
                        case 3000021:
                            BatteryInfo batteryInfo3 = (BatteryInfo) event.data;
                            // Memory usage is the used ratio times 100, truncated: a ratio of
                            // 0.734 gives 73. iconSize receives the storage percent, truncated to
                            // int.
                            long now = TaskMemoryUtils.getAvailableMemory();
                            usageRatio = (int) (TaskMemoryUtils.getUsedRatio(TaskMemoryUtils.getTotalMemory(), now) * 100.0f);
                            batteryLockerPresenter.memoryPercent = usageRatio;
                            batteryLockerPresenter.iconSize = (int) MemoryUtils.getStoragePercent();
                            int i2 = batteryLockerPresenter.iconSize;
                            ChargingMessage chargingMessage2 = new ChargingMessage();
                            ChargingMessage chargingMessage3 = new ChargingMessage();
                            ChargingMessage chargingMessage4 = new ChargingMessage();
                            chargingMessage2.label = batteryLockerPresenter.context.getResources().getString(ResourceIds.String.charginglocker_memory);
                            chargingMessage2.progress = usageRatio;
                            chargingMessage3.label = batteryLockerPresenter.context.getResources().getString(ResourceIds.String.charginglocker_storage);
                            chargingMessage3.progress = i2;
                            // Battery label: temperature text when not charging; when charging,
                            // the charged text at level 100 and the charging text otherwise.
                            int i3 = ResourceIds.String.charginglocker_battery_temperature;
                            if (batteryInfo3.isCharging()) {
                                i3 = batteryInfo3.level == 100 ? ResourceIds.String.charginglocker_battery_charged_already : ResourceIds.String.charginglocker_battery_charging;
                            }
                            chargingMessage4.label = batteryLockerPresenter.context.getResources().getString(i3);
                            chargingMessage4.progress = batteryLockerPresenter.lastBatteryLevel;
                            batteryLockerPresenter.view.updateProgressBars(chargingMessage2, chargingMessage3, chargingMessage4);
                            // While charging, idle or animation is chosen from
                            // presenter.batteryLevel, a separate field from lastBatteryLevel. When
                            // not charging at level 20 or below, message 3 is sent; otherwise the
                            // memory and storage prompts are checked in that order.
                            if (batteryInfo3.isCharging()) {
                                if (batteryLockerPresenter.batteryLevel == 100) {
                                    batteryLockerPresenter.view.showBatteryIdle();
                                } else {
                                    batteryLockerPresenter.view.startBatteryAnimations();
                                }
                            } else if (batteryInfo3.level <= 20) {
                                batteryLockerPresenter.messageHandler.sendEmptyMessageDelayed(3, 100);
                            } else {
                                // Prompts again only after the configured interval (in minutes) has passed.
                                if (batteryLockerPresenter.memoryPercent >= batteryLockerPresenter.memoryThreshold) {
                                    lastMemoryCheck = PrefsUtils2.getLong(batteryLockerPresenter.context, "memory.interval.time", 0);
                                    currentTimeMillis = System.currentTimeMillis();
                                    instance = AdConfigStore.getInstance(batteryLockerPresenter.context);
                                    defaultMemoryRamInterval = instance.getLong("memory.interval.time", 0);
                                    // The remote value under its key overrides the local config's
                                    // interval, which serves as the default.
                                    longConfigMemory = instance.remoteConfig.getLong(instance.context, "baG0oiK", defaultMemoryRamInterval);
                                    if (longConfigMemory < 0) {
                                        longConfigMemory = 0;
                                    }
                                    // Example: an interval of 30 minutes is 1,800,000 ms; with a
                                    // stored time of 1,000,000 and now at 2,900,000, the gap of
                                    // 1,900,000 exceeds it and a prompt is sent. A negative
                                    // interval counts as 0, so any later time qualifies, while a
                                    // time not after the stored one never does.
                                    if (currentTimeMillis > lastMemoryCheck && currentTimeMillis - lastMemoryCheck > longConfigMemory * 60000) {
                                        // The time is stored before message 4 is sent, and the
                                        // break skips the storage check, so at most one prompt
                                        // message is sent per event.
                                        PrefsUtils2.putLong(batteryLockerPresenter.context, "memory.interval.time", System.currentTimeMillis());
                                        batteryLockerPresenter.messageHandler.sendEmptyMessageDelayed(4, 100);
                                        break;
                                    }
                                }
                                // Reached when memory is below its threshold or its interval has
                                // not passed. The storage check mirrors the memory one with its
                                // own stored time, remote key and message 5.
                                if (batteryLockerPresenter.iconSize >= batteryLockerPresenter.storageThreshold) {
                                    lastMemoryCheck = PrefsUtils2.getLong(batteryLockerPresenter.context, "storage.interval.time", 0);
                                    currentTimeMillis = System.currentTimeMillis();
                                    instance = AdConfigStore.getInstance(batteryLockerPresenter.context);
                                    defaultMemoryRamInterval = instance.getLong("storage.interval.time", 0);
                                    longConfigMemory = instance.remoteConfig.getLong(instance.context, "QGcQh9b", defaultMemoryRamInterval);
                                    if (longConfigMemory < 0) {
                                        longConfigMemory = 0;
                                    }
                                    if (currentTimeMillis > lastMemoryCheck && currentTimeMillis - lastMemoryCheck > longConfigMemory * 60000) {
                                        PrefsUtils2.putLong(batteryLockerPresenter.context, "storage.interval.time", System.currentTimeMillis());
                                        batteryLockerPresenter.messageHandler.sendEmptyMessageDelayed(5, 100);
                                    }
                                }
                            }
                            break;
                        case 3000023:
                            // Refreshes the content and switches the battery display to idle.
                            batteryLockerPresenter.view.refreshContentSafely();
                            batteryLockerPresenter.view.showBatteryIdle();
                            break;
                        case 3000031:
                            // The locker ad is shown only when isCleaning is set; the info items
                            // refresh either way.
                            if (batteryLockerPresenter.isCleaning) {
                                batteryLockerPresenter.showLockerAd();
                            }
                            batteryLockerPresenter.refreshInfoItems();
                            break;
                        case 3000032:
                            // Dismisses the clean view and releases the presenter's lockerView,
                            // each only when present.
                            if (batteryLockerPresenter.cleanView != null) {
                                batteryLockerPresenter.cleanView.dismiss();
                            }
                            if (batteryLockerPresenter.lockerView != null) {
                                batteryLockerPresenter.lockerView.release();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Runs for every event, even after release: 3000019 fades the background in, and 3000020
        // reverses the fade only if a fade-in was started.
        switch (event.type) {
            case 3000019:
                this.alphaAnimator.start();
                this.isShown = true;
                return;
            case 3000020:
                if (this.isShown) {
                    this.alphaAnimator.reverse();
                }
                this.isShown = false;
                return;
            default:
                return;
        }
    }

    // Dismisses the locker when a call starts ringing or goes off-hook.
    private static final class CallStateListener extends PhoneStateListener {
        /**
         * Last ringing or off-hook state seen (TelephonyManager values: 0 idle, 1 ringing, 2
         * off-hook). It is never set back to 0, so after the first ringing, only an off-hook state
         * dismisses again.
         */
        private int callState = 0;

        @Override
        public final void onCallStateChanged(int i, String str) {
            super.onCallStateChanged(i, str);
            try {
                // Each dismissal also sets ChargingCoreService.suppressed, which the
                // LockerMainView constructor clears. The third branch covers any off-hook state,
                // including the ringing-to-off-hook case.
                if (this.callState == 0 && i == 1) {
                    this.callState = i;
                    ChargingCoreService.suppressed = true;
                    DismissActivity.dismiss();
                } else if (this.callState == 1 && i == 2) {
                    this.callState = i;
                    ChargingCoreService.suppressed = true;
                    DismissActivity.dismiss();
                } else if (i == 2) {
                    this.callState = i;
                    ChargingCoreService.suppressed = true;
                    DismissActivity.dismiss();
                }
            } catch (Exception unused) {
            }
        }
    }

    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int i, float f, int i2) {
        }

        private PageChangeListener() {
        }

        @Override
        public final void onPageScrollStateChanged(int i) {
        }

        @Override
        public final void onPageSelected(int i) {
            // Selecting the blank page 0 notifies code 32 and dismisses the locker; returning to
            // page 1 notifies code 34.
            if (i == 0) {
                LockerNotifier.notify(LockerMainView.this.context, 32);
                DismissActivity.dismiss();
            } else if (i == 1) {
                LockerNotifier.notify(LockerMainView.this.context, 34);
            }
        }
    }
}
