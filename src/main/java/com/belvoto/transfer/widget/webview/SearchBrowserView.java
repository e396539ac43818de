/*
 * Hosts web pages in a WebView that drives a separate progress bar and error view and reports to
 * its host through a BrowserCallback. loadUrl and postUrl reset the error state and record the
 * request so it can be retried. The WebViewClient arms a 10-second timeout on each page start and
 * swaps the error view in or out on finish. The WebChromeClient animates the bar and turns
 * JavaScript prompt() messages with an app: scheme into host callbacks, toasts or clipboard
 * copies. The bar, error view and host are attached by setters after construction, and code that
 * reads them checks for null first.
 */
package com.belvoto.transfer.widget.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.IntentHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;

public class SearchBrowserView extends SafeWebView {

    /**
     * Shared by every animateProgress run for the 0-to-80 fill.
     */
    public static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    protected static final String tag = SearchBrowserView.class.getSimpleName();

    /** 回调到Activity的接口 */
    public BrowserCallback activityIntf = null;

    /**
     * Null until setFasterProgressBar is called; every progress step checks for it.
     */
    private FasterProgressBar fasterProgressBar;

    private Context context;

    /**
     * Set by onLoadError and cleared by loadUrl and postUrl; onPageFinished reads it to decide
     * whether the page or the error view stays visible.
     */
    public boolean showingError = false;

    /**
     * Shown in place of this view while showingError holds; clicking it retries the last request.
     */
    private View errorView;

    /**
     * Last URL passed to postUrl or reported by onPageStarted; the error-view retry reloads it.
     */
    String currentUrl = "";
    /**
     * Non-null only while the last request was a POST; loadUrl clears it, so the retry reposts a
     * body only after a POST.
     */
    private byte[] postData;

    /**
     * Runs the delayed hide on the thread that built the view. INVISIBLE keeps the bar's layout
     * space, and FasterProgressBar.setVisibility also cancels the star loop.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case SetProgressBarGoneByHandler: {
                    if (fasterProgressBar != null) {
                        fasterProgressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * Message code for the delayed hide; onProgressChanged looks for a pending one so a load that
     * starts within 200 ms can cancel it.
     */
    private static final int SetProgressBarGoneByHandler = 0x1000;

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(message);
                if (TextUtils.equals(uri.getScheme(), "app")) {
                    String type = uri.getHost();
                    List<String> pathList = uri.getPathSegments();
                    if (TextUtils.equals("page", type)) {// app://page/lottery
                        if (pathList.size() > 0 && TextUtils.equals(pathList.get(0), "lottery")) {
                            if (activityIntf != null) {
                                activityIntf.onLotteryPage(pathList);
                            }
                        }
                    } else if (TextUtils.equals("toast", type)) {// app://toast/<消息>
                        if (pathList.size() > 0) {
                            String toastMsg = pathList.get(0);
                            if (!TextUtils.isEmpty(toastMsg)) {
                                // The host can veto the toast by returning true from
                                // interceptToast; with no host attached the toast always shows.
                                boolean disableToast = false;
                                if (activityIntf != null) {
                                    disableToast = activityIntf.interceptToast(toastMsg);
                                }
                                if (!disableToast) {
                                    ToastUtil.showToast(context, toastMsg);
                                }
                            }
                        }
                    } else if (TextUtils.equals("action", type)) { // app://action/closeWindow
                        if (pathList.size() > 0) {
                            String action = pathList.get(0);
                            if (TextUtils.equals(action, "closeWindow")) {
                                if (activityIntf != null) {
                                    activityIntf.onCloseWindow();
                                }
                            }
                        }
                    } else if (TextUtils.equals("copy", type)) {
                        if (pathList.size() > 0) {
                            String copyContent = pathList.get(0);
                            if (!TextUtils.isEmpty(copyContent)) {
                                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The first segment is copied as plain text under the label
                                // number, then a fixed confirmation toast is shown.
                                ClipData clip = ClipData.newPlainText("number", copyContent);
                                cmb.setPrimaryClip(clip);

                                ToastUtil.showToast(context, R.string.copied_to_chipboard);
                            }
                        }
                    }
                }
            }
            // Cancelling and returning true for every message, handled or not, keeps the WebView
            // from showing its own prompt dialog, and the page's prompt() call returns null.
            result.cancel();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (fasterProgressBar != null){
                ProgressBar bar = fasterProgressBar.getNormalProgressBar();
                // Above 80 the bar animates from its current value to the reported one in 200 ms,
                // taking over from the 0-to-80 fill. Exactly 80 matches neither branch and leaves
                // the bar as it is.
                if (newProgress > 80) {
                    ObjectAnimator oa = ObjectAnimator.ofInt(bar, "progress", newProgress);
                    oa.setDuration(200);
                    oa.setInterpolator(new DecelerateInterpolator());
                    oa.start();
                } else if (newProgress < 80) {
                    // A pending hide while progress is below 80 means a new load began just after
                    // the last one finished, so the hide is dropped and the fill restarts from 0.
                    if (handler != null && handler.hasMessages(SetProgressBarGoneByHandler)) {
                        handler.removeMessages(SetProgressBarGoneByHandler);
                        fasterProgressBar.setVisibility(View.VISIBLE);
                        animateProgress(fasterProgressBar.getNormalProgressBar());
                    }
                    // Runs only when the bar is hidden, because the block above already made it
                    // visible; a load that starts with the bar showing keeps its running fill.
                    if (fasterProgressBar != null && fasterProgressBar.getVisibility() != View.VISIBLE) {
                        fasterProgressBar.setVisibility(View.VISIBLE);
                        animateProgress(fasterProgressBar.getNormalProgressBar());
                    }
                }
                // At 100 the bar hides after 200 ms, which gives the last 200 ms animation time to
                // reach the end.
                if (newProgress >= 100) {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(SetProgressBarGoneByHandler, 200);
                    }
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (activityIntf != null) {
                activityIntf.onTitleReceived(title);
            }
        }

    };

    private WebViewClient webViewClient = new WebViewClient() {
        private long pageStartTime;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded so the error-view retry reloads the page that actually started, including
            // one reached through a link.
            currentUrl = url;
            if (activityIntf != null) {
                BrowserCallback callback = activityIntf;
            }
            pageStartTime = SystemClock.uptimeMillis();
            super.onPageStarted(view, url, favicon);
            // Replacing the previous task keeps one timeout per view. If the page reaches 100
            // within 10 seconds, the task does nothing when it runs.
            if (loadTimeoutTask != null) {
                removeCallbacks(loadTimeoutTask);
            }
            loadTimeoutTask = new LoadTimeoutTask(SearchBrowserView.this);
            postDelayed(loadTimeoutTask, 10000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            long endTime = SystemClock.uptimeMillis();
            if (activityIntf != null) {
                BrowserCallback callback = activityIntf;
            }
            // onPageFinished also runs after an error, so showingError, not the end of loading,
            // decides which of the two views stays visible.
            if (errorView != null) {
                if (showingError) {
                    errorView.setVisibility(View.VISIBLE);
                    SearchBrowserView.this.setVisibility(View.GONE);
                } else {
                    errorView.setVisibility(View.GONE);
                    SearchBrowserView.this.setVisibility(View.VISIBLE);
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Takes the same path as the timeout: mark the error, schedule the bar's hide and swap
            // in the error view.
            onLoadError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("tel:")) {
                    // tel: 链接不处理
                } else if ((url.startsWith("http://") || url.startsWith("https://")) && (url.endsWith("&f=3") || url.endsWith("?f=3"))) {
                    String realUrl = url.substring(0, url.length() - "&f=3".length());
                    IntentHelper.openUri(context, realUrl);
                } else {
                    // With no host attached, every other URL, custom schemes included, is loaded
                    // here.
                    boolean disableUrl = false;
                    if (activityIntf != null) {
                        disableUrl = activityIntf.interceptUrl(url);
                    }
                    if (!disableUrl) {
                        loadUrl(url);
                    }
                }
            }
            return true;

        }

    };

    public SearchBrowserView(Context context) {
    	this(context, null);
    }
    
    public SearchBrowserView(Context context, AttributeSet attrs) {
        // Applies the WebView settings and installs both clients; the bar, error view and host are
        // attached later.
        super(context, attrs);
        this.context = context;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        PackageManager pm = this.context.getPackageManager();
        boolean multiTouchSupported = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        // Zoom buttons appear only when the device reports no multi-touch, which leaves pinch zoom
        // to devices that have it.
        settings.setDisplayZoomControls(!multiTouchSupported);
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Several settings are guarded by SDK level; JELLY_BEAN is API 16, so the later >
        // JELLY_BEAN checks mean API 17 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setEnableSmoothTransition(true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) { // 控制用户浏览器的多媒体控制
                                                                      // 避免一进页面就播放视频或者音乐
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(this.context.getCacheDir() + "/databases");
        }
        settings.setAppCacheEnabled(true);
        File appCacheDir = this.context.getCacheDir();
        // The cache and geolocation paths are set only when their directory exists; otherwise the
        // WebView keeps its defaults.
        if (appCacheDir != null && appCacheDir.exists()) {
            settings.setAppCachePath(appCacheDir.getAbsolutePath());
        }
        File filesDir = this.context.getFilesDir();
        if (filesDir != null && filesDir.exists()) {
            settings.setGeolocationDatabasePath(filesDir.toString());
        }
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setAllowContentAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportMultipleWindows(false);
        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);
    }

    /**
     * Called by onReceivedError and LoadTimeoutTask. showingError stays true until the next
     * loadUrl or postUrl, so the onPageFinished that follows keeps the error view up.
     */
    final void onLoadError() {
        showingError = true;
        // The bar hides 200 ms later through the same message used at full progress.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(SetProgressBarGoneByHandler, 200);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            SearchBrowserView.this.setVisibility(View.GONE);
        }
    }
    
    /**
     * The argument must be non-null because a click listener is attached at once. A click retries
     * the last request: with postData present it reposts the same body to currentUrl, otherwise it
     * calls loadUrl, which clears showingError and shows the bar again.
     */
    public void setErrorView(View errorView) {
        this.errorView = errorView;
        this.errorView.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (postData != null) {
                    postUrl(currentUrl, postData);
                } else {
                    loadUrl(currentUrl);
                }
            }
        });
    }
    
    @Override
    public void postUrl(String url, byte[] postData) {
        showingError = false;
        super.postUrl(url, postData);
        this.currentUrl = url;
        this.postData = postData;
    }
    
    /**
     * The argument must be non-null, since its layer type is set at once.
     */
    public final void setFasterProgressBar(FasterProgressBar fasterProgressBar) {
        this.fasterProgressBar = fasterProgressBar;
        this.fasterProgressBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    public final void setActivityIntf(BrowserCallback activityIntf) {
        this.activityIntf = activityIntf;
    }
    
    @Override
    public void loadUrl(String url) {
        showingError = false;
        this.postData = null;
        // On API 16 a URL that java.net.URI rejects, such as one containing a space, is dropped
        // with no load and no error view, although the error flag and the POST body have already
        // been reset.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) { // 无法解析的地址不加载
            try {
                URLEncodedUtils.parse(new URI(url), (String) null);
            } catch (Exception e) {
                return;
            }
        }
        super.loadUrl(url);
        // The fill restarts from 0 on each call, even if a fill from an earlier load is still
        // running.
        if (fasterProgressBar != null) {
            fasterProgressBar.setVisibility(VISIBLE);
            animateProgress(fasterProgressBar.getNormalProgressBar());
        }
    }
    
    private final void animateProgress(ProgressBar bar) {
        // Fills from 0 to 80 in one second; values above 80 are left to onProgressChanged. When
        // the fill ends, the star loop starts.
        ObjectAnimator oa = ObjectAnimator.ofInt(bar, "progress", 0, 80);
        oa.setDuration(1000);
        oa.setInterpolator(interpolator);
        oa.addListener(new Animator.AnimatorListener() {

            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                if (fasterProgressBar != null) {
                    final FasterProgressBar fasterBar = fasterProgressBar;
                    try {
                        // 进度条上的星星循环飞过
                        if (fasterBar.flyAnimator == null) {
                            // The star runs from a fifth of the screen width to the full width
                            // every 900 ms; on a 1080-pixel screen that is x 216 to 1080.
                            fasterBar.flyAnimator = ObjectAnimator.ofFloat(fasterBar.flyStar, "translationX",
                                    fasterBar.getResources().getDisplayMetrics().widthPixels / 5,
                                    fasterBar.getResources().getDisplayMetrics().widthPixels);
                            fasterBar.flyAnimator.setDuration(900);
                            fasterBar.flyAnimator.setInterpolator(FasterProgressBar.accelerateInterpolator);
                            fasterBar.flyAnimator.setRepeatMode(ValueAnimator.RESTART);
                            fasterBar.flyAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            fasterBar.flyAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    fasterBar.flyStar.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    fasterBar.flyStar.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        fasterBar.flyAnimator.setStartDelay(100);
                        // When shouldShowAnimation returns false the loop is built but never
                        // started, so its listener never shows the star.
                        if (CommonUtils.shouldShowAnimation(fasterBar.getContext())) {
                            fasterBar.flyAnimator.start();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });
        oa.start();
    }

    /**
     * The single pending timeout, replaced on each onPageStarted.
     */
    public LoadTimeoutTask loadTimeoutTask;

    /**
     * Holds the view weakly so a task still queued after the view is discarded does not keep it
     * alive; a cleared reference makes run do nothing.
     */
    public static final class LoadTimeoutTask implements Runnable {
        private WeakReference<SearchBrowserView> viewRef;

        public LoadTimeoutTask(SearchBrowserView view) {
            viewRef = new WeakReference<SearchBrowserView>(view);
        }

        @Override
        public final void run() {
            SearchBrowserView view = viewRef.get();
            if (view != null) {
                // Progress below 100 after 10 seconds counts as a failure: loading stops and the
                // same error path as onReceivedError runs.
                if (view.getProgress() < 100) {
                    view.stopLoading();
                    String url = view.currentUrl;
                    view.onLoadError();
                }
            }
        }
    }
}
