package org.galvalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.SettingActivity;
import com.belvoto.transfer.UpdateService;
import com.belvoto.transfer.utils.StatsLogger;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.taldario.core.tools.switches.SwitchManager;

import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.ads.AdConfigStore;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.settings.LockScreenSettings;
import org.galvalor.sdk.batterylocker.main.LockerPrefs;
import org.galvalor.sdk.config.MemoryConfigStore;
import org.galvalor.sdk.memory.MemoryThresholdManager;
import org.galvalor.sdk.memory.ThresholdCalculationThread;
import org.galvalor.sdk.utils.ChargingCleanView;
import org.galvalor.sdk.utils.ChargingLockerAdView;
import org.galvalor.sdk.utils.ChargingSettingView;
import org.galvalor.sdk.utils.PrefsUtils;
import org.galvalor.sdk.view.ArcProgressBarBattery;
import org.galvalor.sdk.view.ShortcutLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The charging lock screen's jobs, through the app's own settings screen, receivers and the
 * lock screen the engine opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerJobsTest {
    private ActivityController<DismissActivity> locker;

    /** The engine's singletons outlive a test's Application: start each test from the current one. */
    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{BatteryLocker.class, LockerPrefs.class, LockScreenSettings.class,
                MemoryConfigStore.class, AdConfigStore.class, SwitchManager.class, MemoryThresholdManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BatteryLocker.init(app());
    }

    @After
    public void tearDown() {
        if (locker != null) {
            locker.pause().stop().destroy();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void battery(int status, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        Intent next;
        Intent found = null;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && DismissActivity.class.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }

    /** Locker on, charging at 50 %, power connected: the lock screen opens and is shown. */
    private DismissActivity openLockScreen() {
        LockerPrefs.getInstance(app()).setEnabled(true);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, BatteryManager.BATTERY_PLUGGED_AC);
        nextStarted();
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted();
        assertNotNull("lock screen started", started);
        locker = Robolectric.buildActivity(DismissActivity.class, started).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return locker.get();
    }

    private static List<View> windowViews(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        return shadow.getViews();
    }

    private static <T> T inWindow(Activity activity, Class<T> type) {
        for (View v : windowViews(activity)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    @Test
    public void settingsSwitchTurnsLockerOnAndOff() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        View switcher = c.get().findViewById(R.id.switcher_locker);
        switcher.performClick();
        assertTrue(LockerPrefs.getInstance(app()).isEnabled());
        assertEquals(app().getString(R.string.smart_locker_has_opened), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        ActivityController<SettingActivity> again = Robolectric.buildActivity(SettingActivity.class).setup();
        View switcher2 = again.get().findViewById(R.id.switcher_locker);
        switcher2.performClick();
        assertFalse("second visit showed it on, the click turned it off", LockerPrefs.getInstance(app()).isEnabled());
        again.pause().stop().destroy();
    }

    @Test
    public void powerConnectedOpensLockScreenAndSwipeUnlocks() {
        DismissActivity activity = openLockScreen();
        TextView time = (TextView) activity.findViewById(R.id.charging_currenttime);
        assertFalse(time.getText().toString().isEmpty());
        ArcProgressBarBattery battery = (ArcProgressBarBattery) activity.findViewById(R.id.charging_battery_temperature);
        assertEquals(50, battery.getProgress());
        assertEquals(app().getString(ResourceIds.String.charginglocker_battery_charging), battery.getLabel());

        ViewPager pager = (ViewPager) activity.findViewById(ResourceIds.Id.charging_viewpager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // the unlock event (32) reached the app's stats callback, shifted by 27000
        assertNotNull(StatsLogger.getAllStats(app()).get("27032"));
    }

    @Test
    public void screenTurningOnWhileChargingOpensLockScreen() {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        try {
            LockerPrefs.getInstance(app()).setEnabled(true);
            battery(BatteryManager.BATTERY_STATUS_CHARGING, 80, BatteryManager.BATTERY_PLUGGED_USB);
            nextStarted();
            app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(nextStarted());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void lockerOffOpensNothingAndRingingCallDismisses() {
        LockerPrefs.getInstance(app()).setEnabled(false);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, BatteryManager.BATTERY_PLUGGED_AC);
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());

        DismissActivity activity = openLockScreen();
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutPanelTogglesWifiAndCyclesTimeout() {
        DismissActivity activity = openLockScreen();
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);

        activity.findViewById(R.id.shortcut).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View panel = activity.findViewById(R.id.shortcut_wifi_view);
        while (!(panel instanceof ShortcutLayout)) {
            panel = (View) panel.getParent();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.shortcut_wifi_view).performClick();
        assertTrue(wifi.isWifiEnabled());
        activity.findViewById(R.id.shortcut_lock_screen_view).performClick();
        assertEquals(60000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void shortcutPanelCalculatorStartsInstalledCalculator() throws Exception {
        ComponentName calculator = new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(calculator, launcher);
        DismissActivity activity = openLockScreen();

        activity.findViewById(R.id.shortcut).performClick();
        activity.findViewById(R.id.shortcut_calculator_view).performClick();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("calculator started", started);
        assertEquals(calculator, started.getComponent());
    }

    @Test
    public void arcClickRunsBoostAndShowsResult() {
        DismissActivity activity = openLockScreen();
        activity.findViewById(R.id.charging_memory).performClick();
        assertNotNull("clean animation shown", inWindow(activity, ChargingCleanView.class));

        for (int i = 0; i < 40 && inWindow(activity, ChargingLockerAdView.class) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ChargingLockerAdView result = inWindow(activity, ChargingLockerAdView.class);
        assertNotNull("result window shown", result);
        assertNull("clean animation gone", inWindow(activity, ChargingCleanView.class));
        assertFalse(result.cleanTitleView.getText().toString().isEmpty());
        assertEquals(View.GONE, result.adLayout.getVisibility());
    }

    @Test
    public void menuSettingsItemOpensSettingsScreen() {
        DismissActivity activity = openLockScreen();
        activity.findViewById(R.id.charginglocker_menu_layout).performClick();
        ChargingSettingView popup = inWindow(activity, ChargingSettingView.class);
        assertNotNull(popup);
        popup.findViewById(ResourceIds.Id.charging_setting).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configUpdateReloadsLockerConfig() throws Exception {
        assertEquals(0, MemoryConfigStore.getInstance(app()).getInt("first.guide.layout", 0));
        FileOutputStream out = app().openFileOutput("cl__cg.prop", Context.MODE_PRIVATE);
        out.write("first.guide.layout=1\n".getBytes("UTF-8"));
        out.close();
        Intent intent = new Intent("com.apus.launcher.action.FUD").putExtra("ex_fn", "cl__cg.prop");
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(intent);
        for (int i = 0; i < 100 && MemoryConfigStore.getInstance(app()).getInt("first.guide.layout", 0) != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, MemoryConfigStore.getInstance(app()).getInt("first.guide.layout", 0));
    }

    @Test
    public void batteryBroadcastsDriveTheBatteryArc() {
        DismissActivity activity = openLockScreen();
        ArcProgressBarBattery battery = (ArcProgressBarBattery) activity.findViewById(R.id.charging_battery_temperature);
        assertEquals("charging colour", Color.parseColor("#39efc9"), battery.color);

        battery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(app().getString(ResourceIds.String.charginglocker_battery_charged_already), battery.getLabel());
        assertEquals("full: idle colour", Color.parseColor("#3caf97"), battery.color);

        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 15, 0);
        assertEquals(app().getString(ResourceIds.String.charginglocker_battery_temperature), battery.getLabel());
        assertEquals(15, battery.getProgress());

        // the periodic check finds the battery low and shakes the arc
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNotNull("low battery shake", battery.shakeAnimator);
    }

    @Test
    public void memoryThresholdIsMeanPlus128Deviations() {
        MemoryThresholdManager manager = MemoryThresholdManager.getInstance(app());
        PrefsUtils.putInt(app(), "key.memory", 2);
        PrefsUtils.putInt(app(), "2", 70);
        PrefsUtils.putInt(app(), "1", 90);
        manager.sampleCount = 2;
        new ThresholdCalculationThread(manager).run();
        shadowOf(Looper.getMainLooper()).idle();
        // mean 80, deviation 10: 80 + 12.8 -> 92
        assertEquals(92, PrefsUtils.getInt(app(), "last.threshold.memory", 0));
    }
}
