/*
 * Shows a lock-screen page above the keyguard while charging. It is a ViewPager whose first page
 * is blank, whose second is LockerMainFragment, and which can gain a WeatherFragment as a third
 * page. Battery, page and charging events arrive through onEventMainThread, and most are forwarded
 * to the main fragment. Listeners registered in onResume and removed in onPause keep the Wi-Fi,
 * mobile signal and airplane icons current. A LockerHelper holds focus, closing and
 * delayed-message state, which onStart, onStop, onWindowFocusChanged and finish update. A
 * phone-state listener moves the task back during incoming calls and calls LockerLauncher.launch
 * when the call ends.
 */
package com.taldario.battery;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;

import com.adloader.AdLoader;
import com.taldario.battery.ads.AdConfig;
import com.taldario.battery.ads.AdListenerRegistry;
import com.taldario.battery.blur.BlurManager;
import com.taldario.battery.item.AdCardItem;
import com.taldario.battery.item.BatteryInfo;
import com.taldario.battery.item.CardItem;
import com.taldario.battery.view.BatteryView;
import com.taldario.battery.view.ChargingBackgroundView;
import com.taldario.battery.view.MobileSignalView;
import com.taldario.battery.view.WifiView;
import com.taldario.common.connectivity.state.ConnectivityState;
import com.taldario.common.prefs.SharedPrefs;
import com.taldario.common.stats.StatsLogger;
import com.taldario.fw.event.AppEvent;
import com.taldario.fw.util.DisplayUtil;
import com.taldario.res.R;
import com.taldario.util.NetworkStateHelper;
import com.taldario.weather.ui.WeatherFragment;
import com.taldario.weather.ui.WeatherView;
import com.baoyz.widget.PullRefreshLayout;
import com.baoyz.widget.PullRefreshLayout$5;

import org.galvalor.stark.nativeads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LockerActivity extends android.support.v4.app.g {

    private ViewPager viewPager;
    /**
     * Package-private because AlphaUpdateRunnable reads it to set the background alpha.
     */
    ChargingBackgroundView backgroundView;
    private WifiView wifiView;
    private MobileSignalView mobileSignalView;
    private ImageView airplaneModeView;
    private BatteryView batteryView;
    private Handler handler;
    private View decorView;
    /**
     * Tracks the last charging start or stop event. The fade then runs only on a transition, and
     * page scrolling leaves the alpha alone while charging.
     */
    private boolean charging;
    private LockerHelper lockerHelper;
    private FragmentAdapter pagerAdapter;
    private ValueAnimator backgroundAnimator;
    private PhoneCallListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        // These flags let the window show above the keyguard and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.sl_locker_activity);
        handler = new Handler();
        decorView = getWindow().getDecorView();
        batteryView = (BatteryView) findViewById(R.id.battery_view);
        wifiView = (WifiView) findViewById(R.id.locker_wifi);
        mobileSignalView = (MobileSignalView) findViewById(R.id.locker_mobile_signal);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        backgroundView = (ChargingBackgroundView) findViewById(R.id.backgroundView);
        airplaneModeView = (ImageView) findViewById(R.id.locker_airplane_mode);
        airplaneModeView.setVisibility(View.GONE);
        backgroundView.setBlurManager(new BlurManager(getApplicationContext()));
        pagerAdapter = new FragmentAdapter(c());
        // Blank first page: selecting it finishes the activity.
        pagerAdapter.addFragment(new Fragment());
        pagerAdapter.addFragment(new LockerMainFragment());
        // A limit of 2 around the current page keeps all three possible pages alive, so the
        // weather page isn't recreated when swiping back.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Starting on index 1 puts the blank page to the left, where PageChangeListener's position
        // 0 branch ends the activity.
        viewPager.setCurrentItem(1);
        ChargingManager manager = ChargingManager.getInstance(getApplicationContext());
        manager.eventBus.a(this);
        // The animator's integer value is an alpha running from 0 to 255 over 900 ms, applied
        // through the update listener.
        backgroundAnimator = new ValueAnimator();
        backgroundAnimator.setDuration(900L);
        backgroundAnimator.setIntValues(0, 255);
        backgroundAnimator.addUpdateListener(new LockerActivity$4(this));
        phoneStateListener = new PhoneCallListener(this);
        Application app = getApplication();
        // Any failure here is ignored, and call-state changes then never reach PhoneCallListener.
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ignored) {
        }
        lockerHelper = new LockerHelper(this);
        StatsLogger.log(getApplication(), 2202);
    }

    /**
     * Computed in onResume and read by updateSignalVisibility, so leaving airplane mode can't show
     * the mobile icon when the SIM or data check failed.
     */
    private boolean mobileSignalEnabled = false;

    @Override
    protected void onResume() {
        super.onResume();
        StatsLogger.log(getApplication(), 2203);
        ChargingManager.onLockerResumed(this);
        NetworkStateHelper.registerWifiListener(this, wifiListener);
        boolean wifiEnabled = NetworkStateHelper.isWifiEnabled(this);
        wifiView.setVisibility(wifiEnabled ? View.VISIBLE : View.INVISIBLE);
        if(wifiEnabled){
            int level = NetworkStateHelper.getWifiLevel(this);
            wifiView.setLevel(level);
        }
        int dataState = NetworkStateHelper.getSimStatus(this);
        boolean mobileDataEnabled = NetworkStateHelper.isMobileDataEnabled(this);
        // The SIM status must equal 1 and mobile data must be enabled. Only then is the signal
        // listener registered.
        mobileSignalEnabled = dataState == 1 && mobileDataEnabled;
        if (mobileSignalEnabled) {
            mobileSignalView.setVisibility(View.VISIBLE);
            NetworkStateHelper.registerMobileSignalListener(this, batteryListener);
        } else {
            mobileSignalView.setVisibility(View.GONE);
        }
        updateSignalVisibility();

        // Index 1 is the LockerMainFragment added in onCreate. The size, type and detach checks
        // guard the cast.
        List<Fragment> fragments = pagerAdapter.fragments;
        if (fragments.size() >= 2) {
            Fragment fragment = fragments.get(1);
            if (fragment instanceof LockerMainFragment && !fragment.isDetached()) {
                LockerMainFragment homeFragment = (LockerMainFragment) fragment;
                homeFragment.visible = true;
                if (homeFragment.hintView != null) {
                    homeFragment.hintView.setVisibility(View.VISIBLE);
                }
            }
        }
        org.greenrobot.eventbus.c.a().d(new AppEvent(3000028));
    }

    @Override
    protected void onPause() {
        super.onPause();
        org.greenrobot.eventbus.c.a().d(new AppEvent(3000029));
        NetworkStateHelper.unregisterMobileSignalListener(this, batteryListener);
        NetworkStateHelper.unregisterWifiListener(this, wifiListener);
    }

    /**
     * Dispatches on event.id. Most ids, including the default, are forwarded to the page at index
     * 1 when it is a LockerMainFragment. 3000017 carries an Integer page index, 3000025 a Boolean
     * for the battery view, and 3000003 and 3000026 a BatteryInfo whose level drives batteryView.
     */
    @org.greenrobot.eventbus.j(b = true)
    public void onEventMainThread(AppEvent event) {
        Fragment child;
        switch (event.id) {
            case 3000003:
            case 3000026:
                BatteryInfo batteryInfo = (BatteryInfo) event.data;
                if (batteryInfo != null) {
                    batteryView.setLevel(batteryInfo.level);
                }
                // a(1) reads straight from the fragments list, so this relies on onCreate having
                // added the main page.
                child = pagerAdapter.a(1);
                if (child instanceof LockerMainFragment) {
                    ((LockerMainFragment) child).onEvent(event);
                }
                break;
            case 3000017:
                viewPager.setCurrentItem((Integer) event.data);
                break;
            case 3000019:
                // The charging flag ignores repeated start events, so the fade runs only when
                // charging goes from off to on.
                if (!charging) {
                    // Fade the page background in.
                    backgroundAnimator.start();
                }
                charging = true;
                break;
            case 3000014:
                LockerHelper helper = lockerHelper;
                // closing is set before close(), so a later loss of focus has onWindowFocusChanged
                // drop message 20.
                helper.closing = true;
                helper.close();
                child = pagerAdapter.a(1);
                if (child instanceof LockerMainFragment) {
                    ((LockerMainFragment) child).onEvent(event);
                }
                break;
            case 3000025:
                batteryView.setCharging((Boolean) event.data);
                break;
            case 3000024:
                // A count below 3 means the weather page isn't there yet, so repeated 3000024
                // events add it only once.
                if (pagerAdapter.getCount() < 3) {
                    pagerAdapter.addFragment(new WeatherFragment());
                    pagerAdapter.notifyDataSetChanged();
                    // One second later the same id is forwarded to the main fragment, unless the
                    // activity is finishing by then.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(LockerActivity.this.isFinishing() || pagerAdapter == null) return;
                            Fragment fragment = pagerAdapter.a(1);
                            if(fragment instanceof LockerMainFragment){
                                ((LockerMainFragment) fragment).onEvent(new AppEvent(3000024));
                            }
                        }
                    }, 1000L);
                }
                break;
            case 3000020:
                if (charging) {
                    // Fade the page background out.
                    backgroundAnimator.reverse();
                }
                charging = false;
                break;
            // 3000021 is consumed here and not forwarded to the main fragment.
            case 3000021:
                break;
            case 3000027:
                updateSignalVisibility();
                child = pagerAdapter.a(1);
                if (child instanceof LockerMainFragment) {
                    ((LockerMainFragment) child).onEvent(event);
                }
                break;
            default:
                child = pagerAdapter.a(1);
                if (child instanceof LockerMainFragment) {
                    ((LockerMainFragment) child).onEvent(event);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatsLogger.log(getApplication(), 2204);
        // If the window doesn't have focus yet, message 22 is scheduled on the helper's handler 3
        // s out. Otherwise any pending one is cleared. The handler is null after onDestroy, which
        // skips both.
        LockerHelper helper = lockerHelper;
        Handler helperHandler = helper.handler;
        if (helperHandler != null) {
            if (!helper.hasFocus) {
                helperHandler.sendEmptyMessageDelayed(22, 3000L);
            } else {
                helperHandler.removeMessages(22);
            }
        }
        ChargingManager manager = ChargingManager.getInstance(getApplicationContext());
        // A screen-off since the last start, flagged by the service's receiver, returns the pager
        // to the main page, and the flag is consumed.
        if(manager.screenTurnedOff){
            int currItem = viewPager.getCurrentItem();
            if(currItem != 1){
                viewPager.setCurrentItem(1);
            }
            manager.screenTurnedOff = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsLogger.log(getApplication(), 2205);
        LockerHelper helper = lockerHelper;
        Handler helperHandler = helper.handler;
        if (helperHandler != null) {
            // Message 22 is cancelled so the stopped activity doesn't act on it. helper.pause runs
            // only when the handler exists.
            helperHandler.removeMessages(22);
            helper.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token clears every callback and message posted to the activity's own handler.
        handler.removeCallbacksAndMessages(null);
        Application app = getApplication();
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ignored) {
        }
        ChargingManager.getInstance(this).eventBus.c(this);
        // After the first destroy the preference stays true, and later destroys skip the write.
        if (!SharedPrefs.getBoolean(this, "sp_key_allow_req_ad", false)) {
            SharedPrefs.putBoolean(this, "sp_key_allow_req_ad", true);
        }
        // Removing the update listeners first means the animator no longer touches the views after
        // destroy.
        backgroundAnimator.removeAllUpdateListeners();
        backgroundAnimator.cancel();
        LockerHelper helper = lockerHelper;
        // Nulling the helper's handler makes the handler work in onStart, onStop and
        // onWindowFocusChanged skip itself.
        helper.status = 0;
        if (helper.handler != null) {
            helper.handler.removeCallbacksAndMessages(null);
            helper.handler = null;
        }
        org.greenrobot.eventbus.c.a().d(new AppEvent(3000030));
        org.greenrobot.eventbus.c.a().d(new AppEvent(3000033));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A missing extra defaults to 2. Only source 3 shakes the main fragment's hint view.
            int source = intent.getIntExtra("entry_from", 2);
            Fragment fragment;
            if (source == 3) {
                List<Fragment> fragments = pagerAdapter.fragments;
                if (fragments.size() >= 2) {
                    fragment = fragments.get(1);
                    if (fragment instanceof LockerMainFragment && !fragment.isDetached()) {
                        LockerMainFragment homeFragment = (LockerMainFragment) fragment;
                        View view = homeFragment.hintView;
                        if (view != null && homeFragment.getActivity() != null && !homeFragment.getActivity().isFinishing()) {
                            // Built once and kept on the fragment: two translations of up to 10
                            // dp, 1.2 s each with four cycles, the second starting 0.5 s after the
                            // first ends.
                            if (homeFragment.shakeAnimator == null) {
                                homeFragment.shakeAnimator = new AnimatorSet();
                                ObjectAnimator o1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, DisplayUtil.dpToPx(view.getContext(), 10.0F));
                                o1.setInterpolator(new CycleInterpolator(4));
                                o1.setDuration(1200);
                                ObjectAnimator o2 = o1.clone();
                                o2.setStartDelay(500L);
                                homeFragment.shakeAnimator.playSequentially(o1, o2);
                                homeFragment.shakeAnimator.start();
                            }
                            homeFragment.shakeAnimator.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Notifies the model, and marks the helper closing so the focus loss that follows drops
        // message 20. The zero transition removes the exit animation.
        ChargingManager manager = ChargingManager.getInstance(getApplication());
        if (manager.model != null) {
            manager.model.onLockerFinished();
        }
        lockerHelper.closing = true;
        overridePendingTransition(0, 0);
    }

    /**
     * Only items of type 1 that are AdCardItem register. Any listener already stored for the same
     * NativeAd is removed and the helper put in its place, under the AdListenerRegistry class
     * lock.
     */
    public final void registerChargingAd(CardItem item) {
        final LockerHelper helper = lockerHelper;
        if (helper == null || item.getType() != 1) {
            return;
        }
        if (item instanceof AdCardItem) {
            NativeAd ad = ((AdCardItem) item).nativeAd;
            AdListenerRegistry bridge = AdListenerRegistry.getInstance();
            synchronized (AdListenerRegistry.class) {
                if (bridge.listeners.containsKey(ad)) {
                    bridge.listeners.remove(ad);
                }
            }
            synchronized (AdListenerRegistry.class) {
                if (!bridge.listeners.containsKey(ad)) {
                    bridge.listeners.put(ad, helper);
                }
            }
        }
    }

    public void onFragmentOnClick(View view) {
        lockerHelper.onClick(view);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        LockerHelper lockerHelper = this.lockerHelper;
        lockerHelper.hasFocus = hasFocus;
        Handler h = lockerHelper.handler;
        // Gaining focus cancels every pending helper message and clears closing. Losing focus
        // drops message 20 only while closing is set.
        if (hasFocus) {
            if (h != null) {
                h.removeMessages(20);
                h.removeCallbacksAndMessages(null);
            }
            lockerHelper.closing = false;
        } else {
            if (h != null) {
                if (lockerHelper.closing) {
                    h.removeMessages(20);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment on the current page gets the key first through KeyHandler. If it declines,
        // every key except MENU is reported as handled.
        if (pagerAdapter != null && !pagerAdapter.fragments.isEmpty()) {
            int position = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.fragments.get(position);
            if (fragment != null && fragment instanceof KeyHandler) {
                if (((KeyHandler) fragment).handleKey(keyCode)) {
                    return true;
                }
            }
        }
        return keyCode != KeyEvent.KEYCODE_MENU;
    }

    /**
     * Implemented by pager fragments that want key presses. Returning true ends onKeyDown at once.
     */
    interface KeyHandler{
        boolean handleKey(int keyCode);
    }

    /**
     * Feeds mobile signal level and connection changes into mobileSignalView. It is registered in
     * onResume only when mobileSignalEnabled is true.
     */
    private NetworkStateHelper.MobileSignalListener batteryListener = new NetworkStateHelper.MobileSignalListener() {

        @Override
        public void onSignalLevelChanged(int level) {
            mobileSignalView.setLevel(level);
        }

        @Override
        public void onConnectionStateChanged(int type) {
            // A type of 0 counts as disconnected, and any other value as connected.
            boolean connected = type != 0;
            mobileSignalView.setConnectionState(connected);
            updateSignalVisibility();
        }
    };

    private NetworkStateHelper.WifiListener wifiListener = new NetworkStateHelper.WifiListener() {
        @Override
        public void onWifiLevelChanged(int rssi) {
            wifiView.setLevel(rssi);
        }

        @Override
        public void onWifiStateChanged(int state) {
            // Enabling or disabling changes only visibility. Every other state shows the icon as
            // disconnected without hiding it.
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                wifiView.setVisibility(View.VISIBLE);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                wifiView.setVisibility(View.INVISIBLE);
            } else {
                wifiView.setConnectionState(false);
            }
        }

        @Override
        public void onNetworkInfoChanged(NetworkInfo info) {
            boolean connected = info.isConnected();
            wifiView.setConnectionState(connected);
            updateSignalVisibility();
        }
    };


    /**
     * Airplane mode shows or hides its icon at once, while the Wi-Fi check runs 200 ms later.
     * Removing the pending runnable first collapses rapid calls into one update.
     */
    private void updateSignalVisibility(){
        boolean airplaneModeEnabled = ConnectivityState.getInstance(this).isAirplaneModeOn();
        airplaneModeView.setVisibility(airplaneModeEnabled ? View.VISIBLE : View.GONE);
        // 放在消息队列中执行
        airplaneModeView.removeCallbacks(wifiVisibilityUpdater);
        airplaneModeView.postDelayed(wifiVisibilityUpdater, 200);
        // Outside airplane mode, the mobile icon follows mobileSignalEnabled as computed in
        // onResume.
        mobileSignalView.setVisibility(airplaneModeEnabled ? View.GONE : (mobileSignalEnabled ? View.VISIBLE : View.GONE));
    }

    /**
     * Hides the Wi-Fi icon with GONE when Wi-Fi is off, unlike onResume and the Wi-Fi listener,
     * which use INVISIBLE.
     */
    private Runnable wifiVisibilityUpdater = new Runnable() {

        @Override
        public void run() {
            if(wifiView != null) {
                boolean wifiEnabled = ConnectivityState.getInstance(LockerActivity.this).isWifiOn();
                wifiView.setVisibility(wifiEnabled ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Pages come straight from the fragments list, so list order is page order. Fragments are only
     * ever appended, and getCount is the list size.
     */
    private final class FragmentAdapter extends n {
        public List<Fragment> fragments = new ArrayList<Fragment>();
        public FragmentAdapter(android.support.v4.app.k fm) {
            super(fm);
        }

        public final void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public final Fragment a(int i) {
            return fragments.get(i);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The one-argument a reacts to the page index: 0 finishes the activity, 1 only logs, and 2
     * handles the weather page.
     */
    private final class PageChangeListener implements ViewPager.e {
        @Override
        public void a(int pos) {
            if (pos == 0) {
                // gesture to unlock
                finish();
                StatsLogger.log(LockerActivity.this, 2210);
            } else if (pos == 1) {
                StatsLogger.log(LockerActivity.this, 2276);
            } else if (pos == 2) {
                Fragment fragment = pagerAdapter.a(2);
                if (fragment instanceof WeatherFragment) {
                    WeatherFragment weather = (WeatherFragment) fragment;
                    if (weather.weatherView != null) {
                        WeatherView view = weather.weatherView;
                        Context context = view.getContext().getApplicationContext();
                        StatsLogger.log(context, 2275);
                        context = context.getApplicationContext();
                        // A new ad load starts only when the content view is absent or visible,
                        // ads are allowed, and there is no current ad or it has expired. Any
                        // previous loader is destroyed first.
                        if ((view.contentView == null || view.contentView.getVisibility() == View.VISIBLE)
                                && AdConfig.isAdAllowed(context) && (view.currentAd == null
                                || view.currentAd.isExpired())) {
                            if (view.adLoader != null) {
                                view.adLoader.destroy();
                            }
                            view.currentAd = null;
                            context = context.getApplicationContext();
                            StatsLogger.log(context, 2271);
                            view.adLoader = new AdLoader(context, 131075);
                            view.adLoader.setListener(view);
                            view.adLoader.load();
                        }
                    }
                    // An entry_from of 1 also posts PullRefreshLayout$5 on the weather refresh
                    // layout 500 ms later.
                    int from = getIntent().getIntExtra("entry_from", 2);
                    if (1 == from) {
                        if (weather.weatherView != null) {
                            WeatherView view = weather.weatherView;
                            PullRefreshLayout refreshLayout = view.refreshLayout;
                            refreshLayout.postDelayed(new PullRefreshLayout$5(refreshLayout), 500L);
                            StatsLogger.log(view.getContext(), 2278);
                        }
                    }
                    ChargingManager manager = ChargingManager.getInstance(getApplicationContext());
                    manager.eventBus.d(new AppEvent(3000034));
                }
            }
        }

        /**
         * While not charging, the background alpha follows percent whenever i times percent is
         * non-zero. For example, i=0 changes nothing, while i=1 and percent=0.5 gives alpha
         * (int)(127.5) = 127.
         */
        @Override
        public void a(int i, float percent) {
            if (!charging) {
                Drawable background = backgroundView.getBackground();
                if (background != null) {
                    float offset = i * percent;
                    if (offset != 0) {
                        background.setAlpha((int) (255 * percent));
                    }
                }
            }
        }

        @Override
        public void b(int state) {

        }
    }

    /**
     * Holds the activity weakly, so the telephony registration doesn't keep a destroyed activity
     * reachable.
     */
    private static final class PhoneCallListener extends PhoneStateListener{

        private int callState = TelephonyManager.CALL_STATE_IDLE;
        private final WeakReference<LockerActivity> activityRef;

        private PhoneCallListener(LockerActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            LockerActivity activity = activityRef.get();
            // Events that arrive after the activity is gone or finishing are dropped without
            // updating callState.
            if(activity == null || activity.isFinishing()){
                return;
            }
            // Idle→ringing and ringing→offhook move the task back, and any non-idle→idle
            // transition calls LockerLauncher.launch with 2. Other transitions, such as
            // idle→offhook, leave callState unchanged, so the later return to idle does nothing.
            if(callState == TelephonyManager.CALL_STATE_IDLE &&
                    state == TelephonyManager.CALL_STATE_RINGING){
                callState = state;
                activity.moveTaskToBack(true);
            }else if(callState == TelephonyManager.CALL_STATE_RINGING &&
                    state == TelephonyManager.CALL_STATE_OFFHOOK){
                callState = state;
                activity.moveTaskToBack(true);
            }else if(callState != TelephonyManager.CALL_STATE_IDLE &&
                    state == TelephonyManager.CALL_STATE_IDLE){
                callState = state;
                LockerLauncher.launch(activity.getApplication(), 2);
            }
        }
    }
}
