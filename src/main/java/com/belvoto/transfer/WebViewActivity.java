/*
 * Shows a web page whose URL arrives as EXTRA_TEXT, in a SearchBrowserView wired to the layout's
 * error view and progress bar. A callback puts page titles in the title bar and closes the page
 * when the page closes its window. Back walks the page history before leaving, and onDestroy takes
 * the view apart.
 */
package com.belvoto.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.webview.BrowserCallback;
import com.belvoto.transfer.widget.webview.FasterProgressBar;
import com.belvoto.transfer.widget.webview.SearchBrowserView;

public class WebViewActivity extends BaseActivity {
    private SearchBrowserView browserView;
    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // Starting an activity from a non-activity context requires NEW_TASK; otherwise the
        // platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
        findViewById(R.id.ivBack).setOnClickListener(this);
        browserView = (SearchBrowserView) findViewById(R.id.webview);
        browserView.setErrorView(findViewById(R.id.vErrorView));
        browserView.setFasterProgressBar((FasterProgressBar) findViewById(R.id.progressbar));
        browserView.setActivityIntf(callback);
        String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // A missing or empty URL leaves the view unloaded.
        if (!TextUtils.isEmpty(url)) {
            browserView.loadUrl(url);
        }
        StatsLogger.logEvent("accessWebViewActivity");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and only leaves the activity when there is
        // nothing left to go back to.
        if (browserView.canGoBack()) {
            browserView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private BrowserCallback callback = new BrowserCallback.BrowserCallbackAdapter() {
        @Override
        public void onTitleReceived(String title) {
            ((TextView) findViewById(R.id.tvTitleBarText)).setText(title);
        }

        @Override
        public void onCloseWindow() {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        SearchBrowserView view = browserView;
        try {
            // Pending messages and the callback are dropped first so nothing calls into the
            // finishing activity. The view is detached from its parent before destroy, and any
            // Throwable is swallowed so that super.onDestroy still runs.
            view.handler.removeCallbacksAndMessages(null);
            view.activityIntf = null;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            view.removeCallbacks(view.loadTimeoutTask);
            view.stopLoading();
            view.removeAllViews();
            view.destroy();
        } catch (Throwable e) {}
        super.onDestroy();
    }
}
