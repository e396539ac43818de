/*
 * Runs a coin-priced prize dial: it shows prize slots, spends coins on a spin, asks the server for
 * a prize and stops the dial on that prize's slot. onCreate fills the gift layer from cached
 * LotteryInfo or with eight placeholders, then posts a prize-info request whose result replaces
 * lotteryInfo. A paid tap on the lucky view deducts the cost, starts an open-ended spin and posts
 * a draw request. AwardCallback passes the outcome to handlePrizeResult, which waits out three
 * seconds of spin through handler message 2 and then sets the dial's target degree. The dial's
 * onSpinEnd shows the award or try-again dialog and credits any win, and onDestroy refunds a spin
 * still marked spinning.
 */
package com.belvoto.transfer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belvoto.R;
import com.belvoto.transfer.model2.LotteryInfo;
import com.belvoto.transfer.model2.PrizeInfo;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.net.CallbackErrorListener;
import com.belvoto.transfer.net.LotteryInfoResponseListener;
import com.belvoto.transfer.net.ObjectResponseListener;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.LotteryAwardDialog;
import com.belvoto.transfer.widget.LotteryDialView;
import com.belvoto.transfer.widget.LotteryGiftLayer;
import com.belvoto.transfer.widget.MessageDialog;
import common.util.GlobalConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * SafeHandler delivers messages 1 (not enough coins) and 2 (deferred prize result) to onMessage,
 * and the dial reports spin start and end through the SpinListener methods.
 */
public class LotteryActivity extends BaseActivity implements SafeHandler.MessageCallback, LotteryDialView.SpinListener  {

    private LotteryDialView dialView;
    LotteryGiftLayer giftLayer;
    private TextView goldCountText;
    TextView descText;
    /**
     * Null until it is loaded from the cache or the network; while it is null, a tap on the lucky
     * view only wobbles the dial.
     */
    LotteryInfo lotteryInfo;

    /**
     * Balance read from CreditStore by refreshCoinCount and compared with lotteryInfo.cost before
     * each spin.
     */
    private long coinCount;
    private View luckyView;
    private LotteryAwardDialog awardDialog;
    private MessageDialog promptDialog;
    private RequestQueue requestQueue;

    /**
     * Set when a paid spin starts, so handlePrizeResult can enforce a minimum spin time of 3000
     * ms.
     */
    private long spinStartTime;
    /**
     * Slot chosen by handlePrizeResult and read by onSpinEnd to decide between the award dialog
     * and the try-again dialog.
     */
    private PrizeInfo wonPrize;
    /**
     * True from the moment a spin's cost is deducted until onSpinEnd, which is the window in which
     * onDestroy gives the cost back.
     */
    private boolean spinning;


    private SafeHandler handler = new SafeHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lottery);

        findViewById(R.id.ivBack).setOnClickListener(this);

        //打开赚币页面
        findViewById(R.id.vEarnMoreCoinLayout).setOnClickListener(this);
        descText = (TextView) findViewById(R.id.tvLotteryDesc);
        goldCountText = (TextView) findViewById(R.id.tvGoldCount);
        refreshCoinCount();
        luckyView = findViewById(R.id.vLucky);
        luckyView.setOnClickListener(this);

        // This queue is handed to the gift layer and is cancelled and stopped in onDestroy, while
        // the prize and draw requests go to ApiClient's own queue.
        requestQueue = Volley.newRequestQueue(appContext);

        giftLayer = (LotteryGiftLayer) findViewById(R.id.gift_layer);
        giftLayer.setRequestQueue(requestQueue);

        dialView = (LotteryDialView) findViewById(R.id.lotteryDial);
        dialView.setLotteryListener(this);

        lotteryInfo = LotteryInfo.load();
        // Shows a cost of 0 until either the cached info below or the network result supplies the
        // real cost.
        descText.setText(getString(R.string.lottery_desc_text, 0));
        if (lotteryInfo != null) {
            descText.setText(getString(R.string.lottery_desc_text, lotteryInfo.cost));
            giftLayer.setupPrizeInfo(lotteryInfo.prizeInfos);
        } else {
            // Placeholder gifts until the prize info arrives
            giftLayer.removeAllViews();
            Context context = giftLayer.getContext();
            // Eight slots, matching the 45-degree span per index that handlePrizeResult uses (8 ×
            // 45 = 360).
            for (int i = 0; i < 8; i++) {
                giftLayer.addItem(giftLayer.createItemView(context, "...", null, true));
            }
        }

        ApiClient apiClient = ApiClient.getInstance();
        Context context = appContext;
        // The callback holds the activity only weakly, so a late response does not keep a finished
        // activity alive.
        PrizeInfoCallback callback = new PrizeInfoCallback(this);
        String tag = simpleName;
        long lotteryId = 0L;
        HashMap<String, Object> params = new HashMap<>();
        ApiClient.addCommonParams(context, params);
        if (lotteryId > 0L) {
            params.put("lottery_id", lotteryId);
        }
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, apiClient.buildUrl(GlobalConfig.Urls.prizeInfoUrl),
                ApiClient.buildSignedQuery(params), new LotteryInfoResponseListener(apiClient, context, callback), new CallbackErrorListener(apiClient, callback));
        // Both requests carry the class name as tag, which lets onDestroy cancel them through
        // ApiClient.cancelRequests.
        request.setTag(tag);
        apiClient.requestQueue.add(request);
        StatsLogger.logEvent("accessLotteryPage");
    }

    /**
     * Applies fresh prize info to the gift layer, lotteryInfo and the cost text, provided the
     * activity still exists and the info is not null.
     */
    private static final class PrizeInfoCallback implements ApiClient.ResponseCallback {
        WeakReference<LotteryActivity> activityRef;

        public PrizeInfoCallback(LotteryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * On failure nothing changes, so whatever onCreate put into the gift layer stays on
         * screen.
         */
        @Override
        public void onFailure() {
        }

        @Override
        public void onSuccess(Object response) {
            LotteryInfo info = (LotteryInfo) response;
            LotteryActivity activity = activityRef.get();
            if (activity != null && info != null) {
                activity.giftLayer.setupPrizeInfo(info.prizeInfos);
                activity.lotteryInfo = info;
                activity.descText.setText(activity.getString(R.string.lottery_desc_text, activity.lotteryInfo.cost));
            }
        }
    }

    /**
     * Routes the draw outcome to handlePrizeResult; a failure is passed on as a null prize, which
     * selects the fallback slot.
     */
    private static final class AwardCallback implements ApiClient.ResponseCallback {
        private WeakReference<LotteryActivity> activityRef;
        public AwardCallback(LotteryActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailure() {
            LotteryActivity activity = activityRef.get();
            if (activity != null) {
                activity.handlePrizeResult(null);
            }
        }

        @Override
        public void onSuccess(Object response) {
            PrizeInfo prize = (PrizeInfo) response;
            LotteryActivity activity = activityRef.get();
            if (activity != null) {
                activity.handlePrizeResult(prize);
            }
        }
    }

    /**
     * Maps a drawn prize, or null, to a dial slot and a stop angle, but only after the spin has
     * lasted at least 3000 ms. Before that it re-posts itself through handler message 2. For
     * example, a result arriving after 1200 ms is retried 1800 ms later.
     */
    final void handlePrizeResult(PrizeInfo award) {
        long delta = System.currentTimeMillis() - spinStartTime;
        if (delta < 3000) {
            handler.sendMessageDelayed(handler.obtainMessage(2, award), 3000 - delta);
        } else {
            int index = -1;
            // A prize counts as found only when its prizeId equals one in lotteryInfo.prizeInfos,
            // and the first match wins.
            if (award != null && lotteryInfo.prizeInfos != null) {
                int size = lotteryInfo.prizeInfos.size();
                for (int i = 0; i < size; i++) {
                    if (lotteryInfo.prizeInfos.get(i).prizeId == award.prizeId) {
                        index = i;
                        break;
                    }
                }
            }
            if (index == -1) {
                // Prefer a prize worth the cost, otherwise the first default prize
                int cost = lotteryInfo.cost;
                int size = lotteryInfo.prizeInfos.size();
                int fallbackIndex = -1;
                for (int i = 0; i < size; i++) {
                    PrizeInfo prize = lotteryInfo.prizeInfos.get(i);
                    if (prize.value == cost) {
                        index = i;
                        break;
                    }
                    // The first notAward prize is remembered, but it is used only if the loop ends
                    // without any prize whose value equals the cost.
                    if (fallbackIndex == -1 && prize.notAward) {
                        fallbackIndex = i;
                    }
                }
                if (index == -1) {
                    index = fallbackIndex;
                }
            }

            // wonPrize stays null only when neither a matching prize, a cost-valued prize nor a
            // notAward prize exists.
            wonPrize = index >= 0 ? lotteryInfo.prizeInfos.get(index) : null;

            // Each slot spans about 45 degrees around index × 45. For index 2 the range is {68,
            // 112}, and nextInt(44) + 68 gives 68 to 111, so the stop angle varies within the
            // slot.
            int[] range = {index * 45 - 22, index * 45 + 22};
            int targetDegree = giftLayer.random.nextInt(range[1] - range[0]) + range[0];
            dialView.setTargetDegree(targetDegree);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vLucky) {
            if (lotteryInfo == null) {
                dialView.wobble();
                return;
            }
            // Not enough coins: the dial wobbles and, one second later, message 1 offers the
            // earn-more dialog.
            if (coinCount < lotteryInfo.cost) {
                //积分不足
                dialView.wobble();
                handler.sendEmptyMessageDelayed(1, 1000);
            } else {
                // Marked before the cost is deducted so that onDestroy can refund it if the spin
                // never reaches onSpinEnd.
                spinning = true;
                dialView.resultPending = true;
                if (dialView.spinAnimator != null) {
                    dialView.spinAnimator.cancel();
                }
                // Starting from the current rotation modulo 360 continues the spin from the angle
                // already on screen. The duration is over three hours, so the dial keeps turning
                // while the draw request is pending, and the stop angle arrives later through
                // setTargetDegree.
                dialView.spinAnimator = ValueAnimator.ofFloat(dialView.dialImage.getRotation() % 360.0F, 2.1474836E09F);
                dialView.spinAnimator.setInterpolator(new DecelerateInterpolator(1.0F));
                dialView.spinAnimator.setDuration(11930464L);
                dialView.spinAnimator.addUpdateListener(new LotteryDialView.DialRotationUpdater(dialView));
                dialView.spinAnimator.addListener(new LotteryDialView.SpinStartListener(dialView));
                dialView.spinAnimator.start();
                // The cost is deducted when the spin starts, not when it ends, and
                // refreshCoinCount shows the lower balance at once.
                CreditStore.addCredit(appContext, -lotteryInfo.cost, true);
                refreshCoinCount();
                spinStartTime = System.currentTimeMillis();
                // Tells other local receivers that the balance changed.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_COIN_CHANGED"));
                if (lotteryInfo != null) {
                    ApiClient apiClient = ApiClient.getInstance();
                    Context context = appContext;
                    long lotteryId = lotteryInfo.lotteryId;
                    AwardCallback callback = new AwardCallback(this);
                    String tag = simpleName;
                    HashMap<String, Object> params = new HashMap<>();
                    ApiClient.addCommonParams(context, params);
                    // The draw request names the lottery whose cost was just deducted.
                    params.put("lottery_id", lotteryId);
                    com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, apiClient.buildUrl(GlobalConfig.Urls.drawUrl),
                            ApiClient.buildSignedQuery(params), new ObjectResponseListener(apiClient, callback), new CallbackErrorListener(apiClient, callback));
                    request.setTag(tag);
                    apiClient.requestQueue.add(request);
                    PreferenceHelper.putLong2(appContext, PreferenceHelper.NCU_FLAG, System.currentTimeMillis());
                    startService(new Intent(LotteryActivity.this, UpdateService.class));
                } else {
                    handlePrizeResult(null);
                }
            }
            // Logged for both the insufficient-coins tap and the paid spin, but not when
            // lotteryInfo is null, because that case returns earlier.
            StatsLogger.logEvent("clickLuckyInLotteryPage");

        } else if (id == R.id.ivBack) {
            finish();
        } else if (id == R.id.vEarnMoreCoinLayout) {
            openEarnMoreCoin();
        }
    }

    private void openEarnMoreCoin() {
        // Closes this screen first, then broadcasts the request to open the earn-more-coins page.
        finish();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("action_earn_more_coin"));
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default close transition with a scale-out animation on every finish,
        // including the one from openEarnMoreCoin.
        overridePendingTransition(0, R.anim.scale_out_to_top_right);
    }

    @Override
    protected void onDestroy() {
        if (promptDialog != null) {
            ToastUtil.dismissQuietly(promptDialog);
        }
        if (awardDialog != null) {
            ToastUtil.dismissQuietly(awardDialog);
        }
        if (requestQueue != null) {
            // Cancels everything on the gift layer's private queue before stopping it; the draw
            // and prize-info requests are cancelled separately by tag on the next line.
            requestQueue.cancelAll(new com.belvoto.filemanager.timeline.adapter.CancelAllCallback(null));
            requestQueue.stop();
        }
        ApiClient.getInstance().cancelRequests((Object) simpleName);

        super.onDestroy();
        // Clearing resultPending and cancelling the animator stops a spin in progress.
        dialView.resultPending = false;
        if (dialView.spinAnimator != null) {
            dialView.spinAnimator.cancel();
        }
        // Removes pending messages 1 and 2 so that neither a dialog nor handlePrizeResult runs
        // after destruction.
        handler.removeCallbacksAndMessages(null);

        // Refund the cost of a spin that never finished
        if (spinning) {
            CreditStore.addCredit(appContext, lotteryInfo.cost, true);
        }
    }

    @Override
    public final void onSpinStart() {
        luckyView.setEnabled(false);
    }

    private void refreshCoinCount() {
        coinCount = CreditStore.getCredit(appContext);
        goldCountText.setText("x " + coinCount);
    }

    @Override
    public final void onSpinEnd() {
        luckyView.setEnabled(true);
        // Only a prize with a positive value counts as a win; a null wonPrize or a value of 0 or
        // less leads to the try-again dialog.
        if (wonPrize != null && wonPrize.value > 0) {
            if (awardDialog != null) {
                ToastUtil.dismissQuietly(awardDialog);
            }
            awardDialog = new LotteryAwardDialog(this);
            // coinCount still holds the balance after the spin's deduction and before this win.
            // With 0 coins left and a prize of 20, 0 + 20 > 0, so the button reads continue in
            // blue.
            final boolean haveCoinRemain = (coinCount + wonPrize.value > 0L);
            awardDialog.contentView.setText(getString(R.string.lottery_award_dialog_content, wonPrize.name));
            awardDialog.okView.setText(haveCoinRemain ? R.string._continue : R.string.ok);
            awardDialog.okView.setTextColor(getResources().getColor(haveCoinRemain ? R.color.text_blue : R.color.text_dark));
            awardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper.clearDialogListeners(awardDialog);
                }
            });
            awardDialog.show();
            // The win is credited after the dialog is shown, and refreshCoinCount below then
            // displays the new total.
            CreditStore.addCredit(appContext, wonPrize.value, true);
        } else {
            if (promptDialog != null) {
                ToastUtil.dismissQuietly(promptDialog);
            }
            promptDialog = new MessageDialog(this)
                    .setTitleText(getString(R.string.try_again))
                    .setMessage(R.string.lottery_award_dialog_no_award_content);
            // coinCount is the balance after the deduction, so at 0 the button becomes a plain OK
            // in dark text.
            if (coinCount > 0) {
                promptDialog.setRightButton(R.string._continue, getResources().getColor(R.color.text_blue), null);
            } else {
                promptDialog.setRightButton(R.string.ok, getResources().getColor(R.color.text_dark), null);
            }
            promptDialog.setCanceledOnTouchOutside(true);
            promptDialog.setCancelable(true);
            // Any touch on the dialog window dismisses it, and returning false lets the touch
            // continue to the dialog's own views.
            promptDialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    promptDialog.dismiss();
                    return false;
                }
            });
            promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper.clearDialogListeners(promptDialog);
                }
            });
            promptDialog.show();
        }
        refreshCoinCount();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_COIN_CHANGED"));
        PreferenceHelper.putLong2(appContext, "l_l_t", System.currentTimeMillis());
        // Cleared last, so onDestroy no longer refunds a spin whose result has already been
        // handled.
        spinning = false;
    }

    @Override
    public final void onMessage(Message msg) {
        // Message 1 is posted one second after a tap without enough coins, and it offers the
        // earn-more-coins page.
        if (msg.what == 1) {
            if (promptDialog != null) {
                ToastUtil.dismissQuietly(promptDialog);
            }
            promptDialog = new MessageDialog(this).setMessage(R.string.lottery_toast_after_click_lucky_with_not_enough_coin);
            promptDialog.setRightButton(R.string.lottery_bottom_btn_earn_more_coin, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEarnMoreCoin();
                }
            });
            promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DialogHelper.clearDialogListeners(promptDialog);
                }
            });
            promptDialog.show();
        } else if (msg.what == 2) {
            // Message 2 carries a prize that arrived too early, and it re-enters
            // handlePrizeResult, which checks the elapsed time again.
            handlePrizeResult((PrizeInfo) msg.obj);
        }
    }
}
