/*
 * Shows the gift-list web page in a SearchBrowserView, and onViewCreated connects that view to its
 * error view and progress bar. The first load happens only while the browser has no URL. Because
 * the base class keeps the same content view across view re-creation, the loaded page survives a
 * return to this fragment. The page calls back through webViewListener: links open in
 * WebViewActivity, numeric toast codes become string toasts, and a lottery signal starts
 * LotteryActivity. A device change reloads the page only when it is showing its error view.
 */
package com.belvoto.transfer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.R;
import com.belvoto.transfer.LotteryActivity;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.WebViewActivity;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.webview.BrowserCallback;
import com.belvoto.transfer.widget.webview.FasterProgressBar;
import com.belvoto.transfer.widget.webview.SearchBrowserView;

import common.util.GlobalConfig;

import java.util.List;

public final class CreditShopFragment extends DeviceChangeFragment {
    private SearchBrowserView browserView;
    /**
     * Callbacks from the loaded page. Both interceptors return true for any input, including toast
     * codes they do not map.
     */
    private BrowserCallback.BrowserCallbackAdapter webViewListener = new BrowserCallback.BrowserCallbackAdapter() {
        @Override
        public final boolean interceptUrl(String url) {
            WebViewActivity.launch(CreditShopFragment.this
                    .getActivity(), url);
            return true;
        }

        @Override
        public final boolean interceptToast(String toast) {
            // Only the codes "1" and "2" map to messages; any other code shows nothing.
            if (TextUtils.equals("1", toast)) {
                ToastUtil.showToast(TheApplication.instance, R.string.gift_list_web_page_toast_cents_not_enough);
            } else if (TextUtils.equals("2", toast)) {
                ToastUtil.showToast(TheApplication.instance, R.string.gift_list_web_page_toast_out_of_stock);
            }

            return true;
        }

        @Override
        public final void onLotteryPage(List<String> data) {
            // Needs a non-empty list whose first entry is "lottery" and a fragment that is still
            // attached, because the Intent uses the activity as its context.
            if (data != null && data.size() > 0 && TextUtils.equals(data.get(0), "lottery") && CreditShopFragment.this.getActivity() != null) {
                CreditShopFragment.this.startActivity(new Intent(CreditShopFragment.this.getActivity(), LotteryActivity.class));
            }

        }
    };

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_credit_shop, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.browserView = (SearchBrowserView) view.findViewById(R.id.webview);
        this.browserView.setErrorView(view.findViewById(R.id.vErrorView));
        FasterProgressBar pb = (FasterProgressBar) view.findViewById(R.id.progressbar);
        this.browserView.setFasterProgressBar(pb);
        this.browserView.setActivityIntf(webViewListener);
        // The retained browser keeps its URL across view re-creation, so the forced load runs only
        // the first time the view is built.
        if (TextUtils.isEmpty(this.browserView.getUrl())) {
            loadUrl(true);
        }
    }

    /**
     * With force false, the post needs an activity, a browser and an error on screen, so a device
     * change retries only a failed load. The POST body is "p=" followed by the URL-encoded query
     * string "mcc=…&app_id=…&lang=…&client_id=…", built from the AppConstants values and the
     * stored client id.
     */
    private void loadUrl(boolean force) {
        FragmentActivity activity = this.getActivity();
        if ((force || activity != null && this.browserView != null && this.browserView.showingError)) {
            SearchBrowserView localBrowserView = this.browserView;
            String url = GlobalConfig.Urls.shopGiftListUrl;
            StringBuilder params = new StringBuilder();
            localBrowserView.postUrl(url, ("p=" + IntentHelper.urlEncode(params.append("mcc=").append(AppConstants.appSecret)
                    .append("&app_id=")
                    .append(AppConstants.productId)
                    .append("&lang=")
                    .append(AppConstants.appToken)
                    .append("&client_id=").append(RegPrefs.getClientId(activity)).toString())).getBytes());
        }

    }

    @Override
    public final void onDeviceChanged() {
        this.loadUrl(false);
    }
}
