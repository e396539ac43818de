package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.belvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutAndWebViewTest {

    @Test
    public void aboutRowsOpenMailWebsiteAndDocuments() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ListView list = (ListView) about.findViewById(R.id.lv);

        Intent[] started = new Intent[5];
        for (int row : new int[]{0, 1, 3, 4}) {
            StartTestSupport.allowNextClick();
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            started[row] = shadowOf(about).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO, started[0].getAction());
        assertEquals(about.getString(R.string.ts_official_website), started[1].getDataString());
        assertEquals(WebViewActivity.class.getName(), started[3].getComponent().getClassName());
        assertEquals(about.getString(R.string.url_terms_service), started[3].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(about.getString(R.string.url_privacy_policy), started[4].getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webViewLoadsTheUrlAndBackWalksHistory() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_terms_service);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(Intent.EXTRA_TEXT, url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());

        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
