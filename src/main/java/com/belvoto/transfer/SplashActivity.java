/*
 * Shows a launch screen on first launch, or while a "need_upload_referrer" flag is set, and
 * otherwise forwards straight to NewMainActivity. On the full path a progress button fills over
 * about 2.5 seconds and only then accepts a tap, which opens the main screen with a fade.
 * Meanwhile an update check is submitted and a pool thread seeds lifetime transfer totals from the
 * stored history. Both paths go through startMainActivity, which always finishes the splash.
 */
package com.belvoto.transfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.net.ReportTask;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.TextProgressButton;

import common.util.GlobalConfig;
import common.util.Throttle;

import java.util.ArrayList;

import org.base.lib.thread.ThreadPool;

public class SplashActivity extends Activity {
    private View rootView;
    private TextProgressButton progressButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this fast path the layout is never inflated, so rootView stays null, and onDestroy
        // checks for that.
        if (PreferenceHelper.getInt2(this, PreferenceHelper.LAUNCH_COUNT, 0) > 0
                && !RegPrefs.getBoolean3(this, "need_upload_referrer")) {
            startMainActivity(false);

        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.act_splash);

            rootView = findViewById(R.id.root_view);

            try {
                // the large background image may not fit in memory
                rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash));
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the activity finishes and the whole process is killed, not
                // just this screen.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // adjust appname position
            final ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The listener removes itself first so the margin is set once, on the first
                    // layout pass, when the root height is known.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    View textView = findViewById(R.id.appname);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
                    // Places the name at 596/1280 of the root height. Multiplying before the
                    // integer division keeps precision: a 1920-pixel root gives 1920*596/1280 =
                    // 894.
                    lp.topMargin = rootView.getHeight() * 596 / 1280;
                    textView.setLayoutParams(lp);
                }
            });

            progressButton = (TextProgressButton) findViewById(R.id.progressButton);

            TextView textView = (TextView) findViewById(R.id.tvBottomText);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Progress runs from 0 to 100 over 2000 ms after a 500 ms delay, so the button is full
            // about 2.5 s after start, when its label switches to the start string.
            ObjectAnimator animator = ObjectAnimator.ofInt(
                    progressButton, "progress", 0, 100).setDuration(2000);
            animator.setStartDelay(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressButton.setText(R.string.start);
                }
            });
            animator.start();

            progressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Throttle.allow())
                        return;

                    // Taps are ignored until getProgressInt() reaches 100 (the bar is full).
                    if (progressButton.getProgressInt() >= 100) {
                        startMainActivity(true);
                    }
                }
            });

            new ReportTask(getApplicationContext(),
                    GlobalConfig.Urls.checkUpdateUrl, false, false, 0).submit();

            // initialize stats
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    // Records with mediaType 11, 12, 13 or 14 keep their own bucket, and every
                    // other type is pooled under -1. Sizes are summed per bucket, and each record
                    // counts once as either sent or received.
                    ArrayList<TransferHistory> list = TransferHistory.queryAllAndCleanup(SplashActivity.this);
                    SparseArray<Long> sizeByType = new SparseArray<>();
                    int send = 0;
                    int receive = 0;
                    for (TransferHistory transferHistory : list) {
                        // make other categories type -1
                        int statsType = transferHistory.mediaType;
                        if (statsType != 11 && statsType != 13 && statsType != 12 && statsType != 14) {
                            statsType = -1;
                        }
                        Long l = sizeByType.get(statsType);
                        // The first record of a bucket finds null and stores its own size; later
                        // ones add to it, e.g. sizes 100 then 50 of type 11 give 150.
                        sizeByType.put(statsType, l == null ? transferHistory.size : (l + transferHistory.size));

                        if (transferHistory.send) {
                            ++send;
                        } else {
                            ++receive;
                        }
                    }

                    // Buckets that never got a record read as 0 through the default argument.
                    long videoSize = sizeByType.get(11, 0l);
                    long musicSize = sizeByType.get(13, 0l);
                    long pictureSize = sizeByType.get(12, 0l);
                    long appSize = sizeByType.get(14, 0l);
                    long otherSize = sizeByType.get(-1, 0l);

                    saveIfAbsent(SplashActivity.this, send, PreferenceHelper.SEND_TOTAL_COUNT);
                    saveIfAbsent(SplashActivity.this, receive, PreferenceHelper.RECEIVED_TOTAL_COUNT);
                    saveIfAbsent(SplashActivity.this, videoSize, PreferenceHelper.VIDEO_TOTAL_SIZE);
                    saveIfAbsent(SplashActivity.this, musicSize, PreferenceHelper.MUSIC_TOTAL_SIZE);
                    saveIfAbsent(SplashActivity.this, pictureSize, PreferenceHelper.PICTURE_TOTAL_SIZE);
                    saveIfAbsent(SplashActivity.this, appSize, PreferenceHelper.APP_TOTAL_SIZE);
                    saveIfAbsent(SplashActivity.this, otherSize, PreferenceHelper.OTHER_TOTAL_SIZE);
                }

                // Writes only when the stored value is 0, so existing nonzero totals are kept,
                // while a stored 0 is treated as unset and overwritten.
                private void saveIfAbsent(Context ctx, long value, String key) {
                    if (PreferenceHelper.getLong2(ctx, key, 0l) == 0l) {
                        PreferenceHelper.putLong2(ctx, key, value);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // rootView is null on the fast path from onCreate; otherwise the large background drawable
        // is released here.
        if (rootView != null) {
            rootView.setBackgroundDrawable(null);
        }

        DialogHelper.hideSoftKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
    }

    @Override
    public void onBackPressed() {
        StatsLogger.logEventWithDefaults("event_clickBackInSplash");

        super.onBackPressed();
    }

    /**
     * anim is true only for the button tap. Finishing keeps the splash out of the back stack.
     */
    private void startMainActivity(boolean anim) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(SplashActivity.this, NewMainActivity.class);
        startActivity(intent);

        if (anim)
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);

        finish();
    }
}
