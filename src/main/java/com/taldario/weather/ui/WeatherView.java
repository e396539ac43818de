/*
 * Shows the current weather as an icon and a temperature, and fetches fresh data on demand or when
 * the network comes back. updateWeather, onClick, networkReceiver and the retry and timeout timers
 * all end in requestLocationWeather or refreshWeather, which send a request to WeatherManager with
 * this view as callback. onWeatherLoaded and onWeatherFailed update the shared
 * WeatherManager.Cache, and showWeather then renders from that cache. The isLocating and
 * isUpdating flags block overlapping requests, and the loading spinner is shown between a request
 * and its callback.
 */
package com.taldario.weather.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.battery.BatteryController;
import com.taldario.common.prefs.Prefs;
import com.taldario.common.stats.Stats;
import com.taldario.fw.event.EventMessage;
import com.taldario.resources.R;
import com.taldario.util.AnimatorUtils;
import com.taldario.weather.City;
import com.taldario.weather.LocationWeather;
import com.taldario.weather.Weather;
import com.taldario.weather.WeatherContract;
import com.taldario.weather.WeatherManager;
import com.taldario.weather.data.TemperatureUnits;
import com.taldario.weather.data.WeatherIcons;
import com.taldario.weather.data.WeatherRefresh;
import com.taldario.weather.data.WeatherStore;

import org.common.lib.utils.ServiceUtils;

import java.util.Calendar;
import java.util.List;

public class WeatherView extends FrameLayout implements View.OnClickListener, WeatherManager.Callback {
    private Resources resources;
    private ImageView weatherIcon;
    private TextView degreeText;
    private View loadingView;
    private View bottomLayout;
    /**
     * Set only when a request fails with error code -2; while true, a tap opens the stored web
     * link instead of refreshing.
     */
    private boolean yahooFallback;
    /**
     * True from the moment a request is sent until either callback arrives; refreshWeather and
     * onClick do nothing while it is set.
     */
    private boolean isUpdating;
    private Rect iconRect;
    private Rect bottomRect;
    private ValueAnimator loadingAnimator;
    private WeatherManager weatherManager;
    /**
     * Set while waiting for a location fix or a location-based request, so updateWeather cannot
     * start a second lookup.
     */
    private boolean isLocating;
    private boolean receiverRegistered = false;
    private LocationManager locationManager;
    /**
     * Latest fix from the network provider, passed with the request; stays null if no fix arrived
     * before the timeout.
     */
    private Location lastLocation;
    private LocationUpdater locationListener;
    /**
     * Counts consecutive -3 failures that scheduled a retry, capped at 6 by onWeatherFailed and
     * cleared on success or on any other error.
     */
    private int retryCount = 0;
    /**
     * Created without a Looper argument, so it binds to the thread that builds the view, the UI
     * thread for an inflated widget; message 1 is the location timeout posted by updateWeather.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // waiting for a location fix timed out
                case 1:
                    WeatherView.this.requestLocationWeather();
                    break;
                default:
            }
        }
    };
    /**
     * Notified after a temperature has actually been written to the text view, not on failure.
     */
    private WeatherUpdateListener weatherListener;

    public interface WeatherUpdateListener {
        void onWeatherShown();
    }

    /**
     * Only records fixes; sending the request is left to the timeout in the handler.
     */
    private final class LocationUpdater implements LocationListener {
        private LocationUpdater() {
        }

        @Override
        public final void onLocationChanged(Location location) {
            // The null passed on provider loss is ignored, so an earlier fix is kept and still
            // used.
            if (location != null) {
                WeatherView.this.lastLocation = location;
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
            onLocationChanged(null);
        }
    }

    public void setOnWeatherListener(WeatherUpdateListener manager) {
        this.weatherListener = manager;
    }

    /**
     * Inflates the layout into this frame and registers the connectivity receiver once, tracked by
     * receiverRegistered so onDetachedFromWindow can unregister it.
     */
    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.sl_weather_view, this);
        this.resources = getResources();
        this.weatherIcon = (ImageView) findViewById(R.id.weather_icon);
        this.degreeText = (TextView) findViewById(R.id.weather_degree);
        this.loadingView = findViewById(R.id.weather_loading);
        this.bottomLayout = findViewById(R.id.bottom_layout);
        // The store is initialised before any cache or store call made by the methods below.
        WeatherStore.init(context);
        this.weatherManager = WeatherManager.getInstance();
        setOnClickListener(this);
        if (!this.receiverRegistered) {
            this.receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                getContext().registerReceiver(this.networkReceiver, intentFilter);
            } catch (Exception e) {
            }
        }
    }

    public void setTextColor(int color) {
        if (this.degreeText != null) {
            this.degreeText.setTextColor(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.iconRect != null) {
            // 1073741824 is MeasureSpec.EXACTLY; the rect's height is used for both dimensions, so
            // the icon is forced square, e.g. a rect from top 20 to bottom 140 gives a 120 by 120
            // icon.
            int iconWidthMeasureSpec = MeasureSpec.makeMeasureSpec(this.iconRect.bottom - this.iconRect.top, 1073741824);
            this.weatherIcon.measure(iconWidthMeasureSpec, iconWidthMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.iconRect != null && this.bottomRect != null) {
            // Centres the square icon horizontally: with a measured width of 400 and a side of
            // 120, the left edge is (400 - 120) / 2 = 140.
            int width = this.iconRect.bottom - this.iconRect.top;
            int l = (getMeasuredWidth() - width) / 2;
            this.weatherIcon.layout(l, this.iconRect.top, l + width, this.iconRect.bottom);
            int l2 = (getMeasuredWidth() - this.bottomLayout.getMeasuredWidth()) / 2;
            this.bottomLayout.layout(l2, this.bottomRect.top, this.bottomLayout.getMeasuredWidth() + l2, this.bottomRect.bottom);
        }
    }

    /**
     * Entry point for showing weather; it returns at once while a location lookup is in progress.
     */
    public final void updateWeather() {
        if (!this.isLocating) {
            Context context = getContext();
            // With the preference true, the cached city is used; with it false or absent, a
            // network location fix is sought first.
            if (Prefs.getBoolean(context, "key_weather_auto_location", false)) {
                // No city known: show the placeholder icon and a text in place of the temperature,
                // with the spinner hidden.
                if (WeatherManager.Cache.getCity(context) == null) {
                    this.weatherIcon.setImageResource(R.drawable.weather_3200);
                    this.degreeText.setText(R.string.no_city_temperature);
                    this.degreeText.setVisibility(0);
                    this.loadingView.setVisibility(4);
                    return;
                }
                // When no cached weather exists, this branch leaves the display unchanged.
                CachedWeather cached = WeatherManager.Cache.getCachedWeather(context);
                if (cached != null) {
                    if (WeatherRefresh.needsUpdate(context, cached)) {
                        refreshWeather();
                    } else {
                        showWeather(false);
                    }
                }
            } else {
                try {
                    this.locationManager = (LocationManager) getContext().getSystemService("location");
                    if (this.locationManager.isProviderEnabled("network")) {
                        this.locationListener = new LocationUpdater();
                        // Updates are requested every second; the delayed message 1 then sends the
                        // request after 5 seconds with whatever fix has arrived by then.
                        this.locationManager.requestLocationUpdates("network", 1000, 0.0f, this.locationListener);
                        this.handler.sendEmptyMessageDelayed(1, 5000);
                        this.isLocating = true;
                        startLoadingAnimation();
                        this.isUpdating = true;
                        return;
                    }
                } catch (Throwable th) {
                }
                // Reached when the network provider is disabled or the lookup threw, so the
                // request goes out without a fresh fix.
                requestLocationWeather();
            }
        }
    }

    /**
     * Stops location updates first, because the timeout and the retry timer both land here and the
     * listener must not outlive the request.
     */
    private void requestLocationWeather() {
        if (this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
            this.locationListener = null;
        }
        City city = WeatherManager.Cache.getCity(getContext());
        this.isLocating = true;
        startLoadingAnimation();
        this.isUpdating = true;
        // Sends the cached city together with the last fix, which may be null.
        WeatherManager.Request request = new WeatherManager.Request(city, this.lastLocation);
        this.weatherManager.requestWeather(request, this);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a lookup or request is pending.
        if (!this.isLocating && !this.isUpdating) {
            Context context = getContext();
            if (this.yahooFallback) {
                String link = Prefs.getString(context, "key_weather_yahoo_link", "https://weather.yahoo.com/");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(link));
                context.startActivity(intent);
            } else if (this.loadingView.isShown()) {
                refreshWeather();
                Stats.log(getContext().getApplicationContext(), 2237);
            } else if (WeatherManager.Cache.getCurrentCity() != null) {
                BatteryController.getInstance(getContext()).eventBus.post(new EventMessage(3000017, Integer.valueOf(2)));
                Stats.log(getContext().getApplicationContext(), 2236);
            } else {
                Intent intent2 = new Intent(context, WeatherSettingActivity.class);
                intent2.putExtra("extra_from", 0);
                context.startActivity(intent2);
                // Without a city the user is sent to settings, and the hosting activity is closed
                // when the context is one.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                Stats.log(getContext().getApplicationContext(), 2235);
            }
        }
    }

    private void refreshWeather() {
        // Needs a current city; without one nothing is sent and the spinner is not started.
        if (!this.isUpdating) {
            City city = WeatherManager.Cache.getCurrentCity();
            if (city != null) {
                this.isUpdating = true;
                this.weatherManager.requestWeather(new WeatherManager.Request(city), this);
                startLoadingAnimation();
            }
        }
    }

    /**
     * Shows the placeholder icon and leaves the spinner view visible as a tap-to-retry target; the
     * short toast appears only when z is set and the view is on screen.
     */
    private void showFailure(boolean z) {
        this.weatherIcon.setImageResource(R.drawable.weather_3200);
        this.degreeText.setVisibility(4);
        this.loadingView.setVisibility(0);
        if (z && isShown()) {
            Context context = getContext();
            Toast.makeText(context, context.getString(R.string.weather_update_fail), 0).show();
        }
    }

    @Override
    public final void onWeatherLoaded(Weather weather) {
        // Clears both busy flags and the spinner before anything else, so the early return below
        // still leaves the view idle.
        Context context = getContext();
        this.isLocating = false;
        stopLoadingAnimation();
        this.isUpdating = false;
        // Logs the retries as retryCount * 5, matching the 5 second retry delay: 3 retries log 15.
        if (this.retryCount > 0) {
            Stats.logValue(context.getApplicationContext(), 2259, this.retryCount * 5);
        }
        this.retryCount = 0;
        boolean flag = false;
        // With no current city, only a LocationWeather can be used, since it carries its own city;
        // that city is saved, tracked, cached and the preference set, and flag records that the
        // cache is already updated.
        if (WeatherManager.Cache.getCurrentCity() == null) {
            if (weather instanceof LocationWeather) {
                City city = ((LocationWeather) weather).city;
                WeatherStore.saveCity(context, city);
                WeatherManager.CityTracker.instance.setCity(city);
                long time = WeatherStore.getUpdateTime(context, city.id);
                WeatherManager.Cache.update(city, weather, time, time);
                Prefs.putBoolean(context, "key_weather_auto_location", true);
                Stats.log(context.getApplicationContext(), 2255);
                flag = true;
            } else {
                // A plain Weather with no current city is dropped without changing the display.
                return;
            }
        }
        Stats.log(context.getApplicationContext(), 2257);
        // A LocationWeather's own city wins over the current city.
        City city2 = weather instanceof LocationWeather ? ((LocationWeather) weather).city : WeatherManager.Cache.getCurrentCity();
        if (!Prefs.isSet(context, "key_weather_auto_location")) {
            Prefs.putBoolean(context, "key_weather_auto_location", true);
        }
        // Skipped when the first-city path already filled the cache, so the cache is written once.
        if (!flag) {
            long time = WeatherStore.getUpdateTime(context, city2.id);
            WeatherManager.Cache.update(city2, weather, time, time);
        }
        weather.setCity(city2);
        showWeather(false);
        // Tells observers of the weather content URI that data changed after the view is updated.
        context.getContentResolver().notifyChange(WeatherContract.CONTENT_URI, null);
    }

    @Override
    public final void onWeatherFailed(int errorCode) {
        Context context = getContext();
        this.isLocating = false;
        stopLoadingAnimation();
        this.isUpdating = false;
        City city = WeatherManager.Cache.getCurrentCity();
        // Error -3 schedules another request in 5 seconds, up to 6 times; removing the callback
        // first keeps a single pending retry.
        if (errorCode == -3 && this.retryCount < 6) {
            Stats.log(context.getApplicationContext(), 2258);
            this.retryCount++;
            this.handler.removeCallbacks(this.retryRunnable);
            this.handler.postDelayed(this.retryRunnable, 5000);
        } else if (errorCode != -3) {
            this.retryCount = 0;
            Stats.log(context.getApplicationContext(), 2256);
        }
        // With no current city there is nothing to fall back on, so only the preference is set and
        // the display is left as the callbacks reset it.
        if (city == null) {
            Prefs.putBoolean(context.getApplicationContext(), "key_weather_auto_location", true);
            return;
        }
        // The cache entry is rebuilt with the stored valid time for the city, keeping the existing
        // weather and update time when present.
        long validTime = WeatherStore.getValidTime(getContext(), city.id);
        Context context2 = getContext();
        CachedWeather cached = WeatherManager.Cache.cachedWeather;
        if (cached != null) {
            WeatherManager.Cache.cachedWeather = new CachedWeather(city, cached.weather, cached.updateTime, validTime);
        } else {
            // Without a cached entry, the stored copy for the city is read to build one.
            WeatherManager.Cache.cachedWeather = new CachedWeather(city, WeatherStore.readCache(context2, city.id), validTime);
        }
        // Error -2 switches taps to the web link and skips redrawing; every other error redraws
        // from the cache with the failure toast enabled.
        if (errorCode == -2) {
            this.yahooFallback = true;
            Stats.log(context.getApplicationContext(), 2249);
        } else {
            this.yahooFallback = false;
            showWeather(true);
        }
    }

    /**
     * Renders from WeatherManager.Cache; z only controls whether a failure toast may appear.
     */
    private void showWeather(boolean z) {
        Context context = getContext();
        CachedWeather cached = WeatherManager.Cache.getCachedWeather(context);
        if (cached == null) {
            showFailure(z);
            return;
        }
        Weather weather;
        // Falls back to the store when the cache entry has no weather object; a null from the
        // store counts as failure.
        if (cached.weather != null) {
            weather = cached.weather;
        } else {
            weather = WeatherStore.loadWeather(cached.city);
            if (weather == null) {
                showFailure(z);
                return;
            }
        }
        Weather.UnitOptions options = new Weather.UnitOptions();
        String string;
        // Unit 1 selects Celsius; any other value selects Fahrenheit, and the same choice is
        // applied to the weather before values are read.
        if (TemperatureUnits.getUnit(context) == 1) {
            string = this.resources.getString(R.string.temperature_unit_celsius);
            options.unit = 1;
        } else {
            string = this.resources.getString(R.string.temperature_unit_fahrenheit);
            options.unit = 0;
        }
        if (weather != null) {
            weather.applyUnit(options);
        }
        Calendar instance = Calendar.getInstance();
        // Data fetched today shows the current condition; when it has none, the method returns and
        // the display is left as it was.
        if (DateUtils.isToday(cached.updateTime)) {
            Weather.Condition condition = weather.getCondition();
            if (condition != null) {
                showTemperature(context, condition.getTemperature(), condition.getCode(), string, z);
                return;
            }
            return;
        }
        // cached data is from another day: take today's forecast, high by day and low by night
        List forecasts = weather.getForecasts();
        for (int i = 0; i < forecasts.size(); i++) {
            Weather.Forecast forecast = (Weather.Forecast) forecasts.get(i);
            if (DateUtils.isToday(forecast.getDate())) {
                instance.setTimeInMillis(System.currentTimeMillis());
                int hour = instance.get(11);
                // Day is hours 6 to 17 of Calendar.HOUR_OF_DAY: at 14:00 the high is shown, at
                // 18:00 or 05:00 the low.
                if (hour >= 6 && hour < 18) {
                    showTemperature(context, forecast.getHigh(), forecast.getCode(), string, z);
                    return;
                }
                showTemperature(context, forecast.getLow(), forecast.getCode(), string, z);
                return;
            }
        }
        // No forecast dated today means the data is too old to show.
        showFailure(z);
        Stats.log(context.getApplicationContext(), 2234);
    }

    private void showTemperature(Context context, int temperature, int code, String unit, boolean z) {
        // Code -1 marks an unknown condition and is treated as failure.
        if (code == -1) {
            showFailure(z);
            return;
        }
        int iconRes = WeatherIcons.getIconRes(context, this.resources, code);
        // Only a positive resource id is applied; otherwise the previous icon stays.
        if (iconRes > 0) {
            this.weatherIcon.setImageResource(iconRes);
        }
        // The number is joined directly to the unit string, e.g. 21 followed by the Celsius unit
        // text.
        this.degreeText.setText(temperature + unit);
        if (this.weatherListener != null) {
            this.weatherListener.onWeatherShown();
        }
    }

    private void startLoadingAnimation() {
        // The animator is built once and reused: one full turn every 800 ms, linear, repeating
        // without end (-1) and restarting at 0 (mode 1).
        if (this.loadingAnimator == null) {
            this.loadingAnimator = AnimatorUtils.createAnimator(this.loadingView, 0.0f, 360.0f);
            this.loadingAnimator.setInterpolator(new LinearInterpolator());
            this.loadingAnimator.setDuration(800);
            this.loadingAnimator.setRepeatCount(-1);
            this.loadingAnimator.setRepeatMode(1);
            this.loadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    // Stops itself once this view is no longer VISIBLE, so a hidden widget does
                    // not keep spinning.
                    if (WeatherView.this.getVisibility() != 0) {
                        WeatherView.this.stopLoadingAnimation();
                        return;
                    }
                    float animatedValue = ((Float) animation.getAnimatedValue()).floatValue();
                    WeatherView.this.loadingView.setRotation(animatedValue);
                }
            });
        }
        // Visibility is switched only when starting, so repeated calls while running change
        // nothing.
        if (!this.loadingAnimator.isRunning()) {
            this.degreeText.setVisibility(4);
            this.loadingView.setVisibility(0);
            if (this.loadingAnimator != null) {
                this.loadingAnimator.start();
            }
        }
    }

    /**
     * Shows the temperature text again and removes the spinner from layout (GONE) before
     * cancelling the animator.
     */
    private void stopLoadingAnimation() {
        this.degreeText.setVisibility(0);
        this.loadingView.setVisibility(8);
        if (this.loadingAnimator != null) {
            this.loadingAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag is cleared after unregistering so a second detach does not unregister again.
        if (this.receiverRegistered) {
            getContext().unregisterReceiver(this.networkReceiver);
        }
        this.receiverRegistered = false;
        // Drops the pending location timeout and retry so neither sends a request after detach.
        this.handler.removeMessages(1);
        this.handler.removeCallbacks(this.retryRunnable);
        if (this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
            this.locationListener = null;
        }
        stopLoadingAnimation();
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Acts only on a connected network of type 0 (mobile) or 1 (Wi-Fi); other types and
            // disconnects are ignored.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) ServiceUtils.getSystemService(context.getApplicationContext(), "connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                switch (activeNetworkInfo.getType()) {
                    case 0:
                    case 1:
                        CachedWeather cached = WeatherManager.Cache.cachedWeather;
                        // Refreshes when the view shows failure, the cache has no weather or city,
                        // or the cached data has expired; refreshWeather still returns when busy
                        // or without a current city.
                        if (WeatherView.this.loadingView.isShown() || cached == null || cached.city == null || WeatherRefresh.isExpired(context, cached, true)) {
                            Stats.log(WeatherView.this.getContext().getApplicationContext(), 2238);
                            WeatherView.this.refreshWeather();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Retries go through requestLocationWeather, so each one sends the cached city with the last
     * fix again.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public final void run() {
            WeatherView.this.requestLocationWeather();
        }
    };
}
