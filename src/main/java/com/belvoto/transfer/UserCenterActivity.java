/*
 * Hosts the user center: a profile header with avatar and name, a pager of tab fragments, and a
 * PagerHeader whose titles come from TabTitleCreator, which reads this activity's ad fields.
 * onCreate picks the tab set, starts native ad loading when the recommend tab is present, wires
 * the pager and header, and registers a local receiver for coin events. onResume refreshes the
 * header titles when the transfer history or the device count has changed. Delayed work goes
 * through a SafeHandler whose messages 1, 2 and 3 add coins, open the lottery screen and jump to a
 * tab; onPause and onDestroy drop pending messages.
 */
package com.belvoto.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.belvoto.R;
import com.belvoto.transfer.fragment.CreditShopFragment;
import com.belvoto.transfer.fragment.DeviceChangeFragment;
import com.belvoto.transfer.fragment.PeopleFragment;
import com.belvoto.transfer.fragment.RecommendFragment;
import com.belvoto.transfer.fragment.StorageTab;
import com.belvoto.transfer.fragment.TranslateCountFragment;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.model2.LotteryInfo;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.AdTimeoutListener;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.NativeAdTimeoutListener;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.PagerHeader;
import com.belvoto.transfer.widget.StripeDrawable;

import common.ads.AdsConfig;
import common.share.ShareUtils;
import common.util.Throttle;

import java.util.ArrayList;

public class UserCenterActivity extends BaseActivity implements SafeHandler.MessageCallback {

    private ImageView avatar;
    private TextView nameView;
    private TextView goldCountView;
    private View coinCountView;
    /**
     * Set after the first credit check in onResume, so the automatic lottery launch is scheduled
     * at most once per activity instance.
     */
    private boolean hintShown;
    /**
     * -1 means onResume has not run yet, so the first resume only records the values and does not
     * refresh titles. lastFileTotal holds the latest transfer-history id, not a count.
     */
    private long lastFileTotal = -1;
    private int lastPeopleCount = -1;
    public PagerHeader header;
    private ViewPager viewPager;
    private TabAdapter adapter;
    /**
     * Routes delayed messages to onMessage.
     */
    private SafeHandler handler = new SafeHandler(this);
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int px) {}

        @Override
        public void onPageSelected(int i) {
            // Logs every selected tab index. Position 3 is also logged as a recommend access.
            StatsLogger.logEventWithValue("event_accessTabInUserCenter", "type", i);
            if (i == 3)
            {
                StatsLogger.logEventWithDefaults("accessRecommend");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    private Animation zoomOutAnim;
    /**
     * Fragment for each pager position. getItem, getCount and title clicks read it, and TabAdapter
     * swaps in the instances the fragment manager actually uses.
     */
    private DeviceChangeFragment[] tabs;
    private boolean creditEnabled;
    NativeAdsManager adsManager;
    /**
     * nativeAds collects ads on success, and recommendAds points to the same list then.
     * recommendAds is null after an error. adsLoaded becomes true in both cases and is read by
     * TabTitleCreator and TabAdapter.
     */
    ArrayList<NativeAd> nativeAds = new ArrayList<>();
    RecommendFragment recommendTab;
    private ArrayList<NativeAd> recommendAds;
    boolean adsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_user_center);
        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
        findViewById(R.id.ivBack).setOnClickListener(this);
        avatar = (ImageView) findViewById(R.id.ivAvatar);
        nameView = (TextView) findViewById(R.id.tvName);
        ImageView editIV = (ImageView) findViewById(R.id.ivEdit);
        editIV.setImageBitmap(ToastUtil.tintBitmap(this, R.drawable.icon_edit, Color.WHITE));

        goldCountView = (TextView) findViewById(R.id.tvGoldCount);
        coinCountView = findViewById(R.id.vCoinCount);
        // Credit features are switched off; the credit branch is kept but never taken.
        creditEnabled = false;
        if (creditEnabled)
        {
            tabs = new DeviceChangeFragment[]{
                    new TranslateCountFragment(),
                    new StorageTab(),
                    new PeopleFragment(),
                    new CreditShopFragment()
            };
            coinCountView.setOnClickListener(this);
            SharedPreferences creditProperties = appContext.getSharedPreferences("credit",
                    MODE_PRIVATE);
            // A stored older balance is pushed into CreditStore when it is larger than the current
            // credit, then shown as "x" followed by the count.
            long oldCoinCount = creditProperties.getLong("credit_old_count", 0);
            if (oldCoinCount > CreditStore.getCredit(appContext))
            {
                CreditStore.saveCredit(appContext, oldCoinCount, true);
            }
            goldCountView.setText("x" +  String.valueOf(oldCoinCount));
            // The invite code is fetched only when the network is up and no code is stored yet.
            if (CommonUtils.isNetworkAvailable(appContext) && TextUtils.isEmpty(PreferenceHelper.getString2(appContext, "my_invite_code")))
            {
                ApiClient.getInstance().fetchInviteCode(appContext, null);
            }
        } else {

            coinCountView.setVisibility(View.GONE);
            // The recommend tab and ad loading exist only when the check in ShareUtils passes;
            // otherwise three tabs are used.
            if (ShareUtils.isFacebookInstalled(appContext)) {
                recommendTab = new RecommendFragment();
                tabs = new DeviceChangeFragment[]{
                        new TranslateCountFragment(),
                        new StorageTab(),
                        new PeopleFragment(),
                        recommendTab
                };
                AdsConfig adsConfig = AdsConfig.getInstance(appContext);
                // Placement id and requested ad count both come from AdsConfig under the same key.
                adsManager = new NativeAdsManager(appContext, adsConfig.getPlacementId("adTSUserRecommend"),
                        adsConfig.getCount("adTSUserRecommend"));
                NativeAdTimeoutListener timeoutListener = new NativeAdTimeoutListener()
                {
                    @Override public void onAdsLoaded()
                    {
                        super.onAdsLoaded();
                        // Takes getUniqueNativeAdCount ads and tags each one's listener with its
                        // index.
                        int count = adsManager.getUniqueNativeAdCount();
                        for (int i = 0; i < count; i++)
                        {
                            NativeAd nativeAd = adsManager.nextNativeAd();
                            nativeAd.setAdListener(new AdTimeoutListener("RecommendAD", i));
                            nativeAds.add(nativeAd);
                        }
                        recommendAds = nativeAds;
                        recommendTab.setNativeAds(nativeAds);
                        // adsLoaded is set before refreshTitles, so the recommend title shows the
                        // real ad count instead of the placeholder 10.
                        adsLoaded = true;
                        header.refreshTitles();
                    }

                    @Override public void onAdError(AdError adError)
                    {
                        super.onAdError(adError);
                        recommendAds = null;
                        recommendTab.setNativeAds(null);
                        // On error adsLoaded is still set, so the title switches from the
                        // placeholder to the size of the empty list.
                        adsLoaded = true;
                        header.refreshTitles();
                    }
                };
                adsManager.setListener(timeoutListener);
                // The timeout is started before loadAds, so it runs while the request is pending.
                timeoutListener.startTimeout(appContext);
                adsManager.loadAds();
            } else {
                tabs = new DeviceChangeFragment[]{
                        new TranslateCountFragment(),
                        new StorageTab(),
                        new PeopleFragment()
                };
            }
        }

        findViewById(R.id.vAvatarNameLayout).setOnClickListener(this);

        header = (PagerHeader)findViewById(R.id.header);
        viewPager = (ViewPager)findViewById(R.id.vp);
        viewPager.setBackgroundDrawable(new StripeDrawable(appContext));
        adapter = new TabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Position 0 is logged here because adding the page listener does not report the page
        // already shown.
        StatsLogger.logEventWithValue("event_accessTabInUserCenter", "type", 0);

        LayoutInflater inflater = getLayoutInflater();
        header.setTitleViewCreator(new TabTitleCreator(this, inflater));
        header.setViewPager(viewPager);
        header.setOnTitleClickListener(new PagerHeader.OnTitleClickListener() {
            @Override
            public void onTitleClick(int position) {
                ((DeviceChangeFragment) adapter.getItem(position)).onDeviceChanged();
            }
        });

        registerPersonalInfoReceiver();
        refreshProfile();

        IntentFilter filter = new IntentFilter("ACTION_COIN_CHANGED");
        filter.addAction("action_earn_more_coin");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(coinReceiver, filter);

        Bundle args = getIntent().getBundleExtra("args");
        if (args != null)
        {
            if (args.getBoolean("goShop"))
            {
                // goShop schedules message 3 one second later, and that message only switches to
                // tab 3 when credit is enabled.
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        }

        StatsLogger.logEvent("event_accessUserCenter");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new latest history id or a different device count since the last resume triggers a
        // title refresh. This lets TabTitleCreator animate changes made while another screen was
        // in front.
        long latestId = TransferHistory.queryLatestId(appContext);

        int peopleCount = Device.countAll(appContext);
        if ((lastFileTotal >= 0 && latestId != lastFileTotal) ||
                (lastPeopleCount >= 0 && peopleCount != lastPeopleCount))
        {
            header.refreshTitles();
        }

        lastFileTotal = latestId;
        lastPeopleCount = peopleCount;

        if (creditEnabled)
        {
            coinCountView.setEnabled(true);

            SharedPreferences creditProperties = appContext.getSharedPreferences("credit", MODE_PRIVATE);
            long coinNow = creditProperties.getLong("credit_count", 0);
            long coinOld = creditProperties.getLong("credit_old_count", 0);
            // Coins gained over the old balance are added one second later via message 1. For
            // example, credit_count 120 and credit_old_count 100 send arg1 = 20.
            boolean addCoin = coinNow > coinOld;
            long incremental = 0;
            if (addCoin)
            {
                incremental = coinNow - coinOld;
            }

            if (addCoin)
            {
                handler.sendMessageDelayed(handler.obtainMessage(1, (int)incremental, 0), 1000);
            }

            LotteryInfo info = LotteryInfo.load();
            // The lottery opens by itself only once, when the balance covers the lottery cost and
            // the auto-show flag is unset. It waits 2000 ms when a coin animation is pending so
            // that animation runs first.
            if (!hintShown && info != null && CreditStore.getCredit(this) >= info.cost &&
                    !PreferenceHelper.isFlagSet(appContext, PreferenceHelper.AUTO_SHOW_LOTTERY)) {
                handler.sendEmptyMessageDelayed(2, addCoin ? 2000 : 1000);
            }

            hintShown = true;
        }

    }

    private void refreshProfile()
    {
        avatar.setImageResource(AvatarHelper.getAvatar(appContext));
        nameView.setText(AvatarHelper.getUserName(appContext));
    }

    private BroadcastReceiver coinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A coin change re-reads the balance from CreditStore and animates it in.
            if (TextUtils.equals(action, "ACTION_COIN_CHANGED"))
            {
                long coins = CreditStore.getCredit(appContext);
                animateCoinCount((int) coins);
            } else if (TextUtils.equals(action, "action_earn_more_coin"))
            {
                // The target is the last page, or the one before it when credit is enabled. With
                // four tabs and credit on, that is 4 - 1 - 1 = 2.
                int pageIndex = viewPager.getAdapter().getCount() - 1;
                if (creditEnabled)
                {
                    pageIndex--;
                }
                if (viewPager.getCurrentItem() != pageIndex)
                {
                    viewPager.setCurrentItem(pageIndex, true);
                }
            }
        }
    };

    private void animateCoinCount(final int coins)
    {
        // The animation is loaded once and reused. Each call resets it and sets a new listener, so
        // only the latest coin value is written when it ends.
        if (zoomOutAnim == null) {
            zoomOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.zoom_out);
        }
        zoomOutAnim.reset();
        zoomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                goldCountView.setText("x" + coins);
                // Titles are refreshed after the coin text is updated.
                header.refreshTitles();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        coinCountView.startAnimation(zoomOutAnim);
    }

    @Override
    public void onClick(View v) {

        // Clicks are handled only when Throttle.allow() returns true.
        if (Throttle.allow()) {
            super.onClick(v);
            switch (v.getId())
            {
                case R.id.ivBack:
                    onBackPressed();
                    break;
                case R.id.vAvatarNameLayout:
                    startActivity(new Intent(UserCenterActivity.this, PersonalInfoActivity.class));
                    StatsLogger.logEvent("event_clickMyPhotoInUserCenter");
                    break;
                case R.id.vCoinCount:
                    // Cancels the pending automatic lottery launch so the screen does not open
                    // twice. The view stays disabled until onResume enables it again in credit
                    // mode.
                    handler.removeMessages(2);
                    v.setEnabled(false);
                    startActivity(new Intent(this, LotteryActivity.class));
                    overridePendingTransition(R.anim.scale_in_from_top_right, 0);
                    break;
            }
        }
    }

    @Override
    protected final void onPersonalInfoChanged() {
        super.onPersonalInfoChanged();

        // The avatar and name are re-read when personal info changes.
        refreshProfile();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed before super.onDestroy so none reach onMessage after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(coinReceiver);
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending coin additions and lottery launches are cancelled while paused. onResume
        // computes the coin gap again, but it does not reschedule the lottery once hintShown is
        // set.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what)
        {
            case 1:
                // arg1 carries the coin gap computed in onResume, and CreditStore returns the new
                // balance to animate.
                int incremental = msg.arg1;
                long coins = CreditStore.addCredit(appContext, incremental, true);
                animateCoinCount((int) coins);
                break;
            case 2:
                // The flag is set before launching, so the condition in onResume never schedules
                // another automatic launch.
                PreferenceHelper.putBoolean2(appContext, PreferenceHelper.AUTO_SHOW_LOTTERY, true);
                startActivity(new Intent(this, LotteryActivity.class));
                overridePendingTransition(R.anim.scale_in_from_top_right, 0);
                break;
            case 3:
                if (creditEnabled)
                {
                    header.setCurrentItem(3);
                }
                break;
        }
    }

    final class TabAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TabAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions fall back to the first tab instead of throwing.
            if (position < 0 || position >= tabs.length)
                position = 0;
            return tabs[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager can return an existing instance, for example one restored after
            // recreation, rather than the one in tabs. Storing it keeps getItem and title clicks
            // pointing at the live fragment. If the replaced entry was the recommend tab, the
            // field follows it and receives the ads again when they have already loaded; those ads
            // are null after an error.
            Object item = super.instantiateItem(container, position);
            if (tabs[position] != item) {
                if (tabs[position] == recommendTab) {
                    recommendTab = (RecommendFragment) item;
                    if (adsLoaded) {
                        recommendTab.setNativeAds(recommendAds);
                    }
                }
                tabs[position] = (DeviceChangeFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // The page count equals the tab count chosen in onCreate: three, or four with the
            // recommend or credit tab.
            return tabs.length;
        }
    }
}
