package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartReceiversTest {

    @Test
    public void referrerIsStoredOnceAndRegistersTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedService() != null) {
            // drop the application's own starts
        }

        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=news&utm_campaign=spring");
        new ReferrerReceiver().onReceive(app, install);

        SharedPreferences reg = app.getSharedPreferences("reg", Context.MODE_PRIVATE);
        assertEquals("utm_source=news&utm_campaign=spring", reg.getString("referrer", null));
        assertEquals("news", reg.getString("pid", null));
        assertEquals("spring", reg.getString("campaign", null));
        Intent service = shadowApp.getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.belvoto.intent.action.REGISTER_CHANNEL", service.getAction());

        new ReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=other"));
        assertEquals("utm_source=news&utm_campaign=spring", reg.getString("referrer", null));
        assertNull("a later referrer changes nothing", shadowApp.getNextStartedService());
    }
}
