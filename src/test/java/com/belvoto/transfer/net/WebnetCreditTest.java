package com.belvoto.transfer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.PreferenceHelper;

import common.util.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

/**
 * The credit features stay off (support_credit unset); behind the gate, the invite-code call
 * reaches the replacement server, which answers from the client id the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetCreditTest {
    private ReplacementServer replacement;

    @After
    public void tearDown() {
        if (replacement != null) {
            replacement.stop();
        }
    }

    @Test
    public void creditStaysOffAndInviteCodeComesFromTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AppConstants.isTrialActive);

        replacement = new ReplacementServer(0, new File(context.getCacheDir(), "releases"));
        replacement.start();
        GlobalConfig.Urls.creditHost1 = GlobalConfig.Urls.creditHost2 = "http://127.0.0.1:" + replacement.getPort();
        GlobalConfig.Urls.inviteCodeUrl = "/credit/invite/code";
        context.getSharedPreferences("reg", Context.MODE_PRIVATE).edit().putString("client_id", "c0ffee0123456789").commit();

        final String[] code = new String[1];
        ApiClient.getInstance().fetchInviteCode(context, new ApiClient.ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                code[0] = result;
            }

            @Override
            public void onFailure() {
                code[0] = "failed";
            }
        });
        for (int i = 0; i < 100 && code[0] == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
        }
        // the server's code for this client id: the first six hex digits of its MD5, upper case
        String expected = "E76682";
        assertEquals(expected, code[0]);
        assertEquals(expected, PreferenceHelper.getString2(context, "my_invite_code"));
    }
}
