package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.belvoto.NewMainActivity;
import com.belvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Deep links (AppLinkActivity) and notification clicks (AppLinkResponse).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    private static Intent openLink(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        AppLinkActivity activity = Robolectric.buildActivity(AppLinkActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deepLinksRouteToHomeAndDocuments() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(NewMainActivity.class.getName(), openLink("tshare://transfer").getComponent().getClassName());
        Intent terms = openLink("tshare_url://terms_service");
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(app.getString(R.string.url_terms_service), terms.getStringExtra(Intent.EXTRA_TEXT));
        Intent privacy = openLink("tshare_url://privacy_policy");
        assertEquals(app.getString(R.string.url_privacy_policy), privacy.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent notificationClick(Uri data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent click = new Intent();
        if (data != null) {
            click.setData(data);
        }
        new AppLinkResponse().onReceive(app, click);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationClicksRouteByUri() {
        Intent web = notificationClick(Uri.parse("https://example.com/page"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());

        assertEquals(MainActivity.class.getName(),
                notificationClick(Uri.parse("tshare://1")).getComponent().getClassName());
        Intent shop = notificationClick(Uri.parse("tshare://3"));
        assertEquals(UserCenterActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBundleExtra("args").getBoolean("goShop"));

        assertEquals(NewMainActivity.class.getName(),
                notificationClick(Uri.parse("tshare://other")).getComponent().getClassName());
        // an action with no data URI falls through to the home screen
        assertEquals(NewMainActivity.class.getName(), notificationClick(null).getComponent().getClassName());
    }
}
