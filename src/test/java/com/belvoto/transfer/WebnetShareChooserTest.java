package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.belvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * "Send the app to a friend": hotspot page, Bluetooth send of the own APK, and SMS with a link;
 * the local-share guide leads to the file picker.
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetShareChooserTest {

    private static void pause() {
        // the page takes one click per 500 ms (of the real clock)
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void eachWayEndsInItsIntent() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo bt = new ResolveInfo();
        bt.activityInfo = new ActivityInfo();
        bt.activityInfo.packageName = "com.android.bluetooth";
        bt.activityInfo.name = "com.android.bluetooth.opp.LauncherActivity";
        bt.activityInfo.applicationInfo = new ApplicationInfo();
        bt.activityInfo.applicationInfo.processName = "com.android.bluetooth";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), bt);

        WebShareTypeChooserActivity activity = Robolectric.buildActivity(WebShareTypeChooserActivity.class).setup().get();
        pause();
        activity.findViewById(R.id.vHotSpotType).performClick();
        assertEquals(WebShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pause();
        activity.findViewById(R.id.vBluetoothType).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRightTV).performClick();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.android.bluetooth", send.getComponent().getPackageName());
        assertEquals(app.getPackageCodePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        pause();
        activity.findViewById(R.id.tvMoreWaysSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vSmsType).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("id=com.belvoto") || body.contains("/t?t=gp"));
    }

    @Test
    public void localShareGuideStartsThePicker() {
        ShareLocalFilesGuideActivity guide = Robolectric.buildActivity(ShareLocalFilesGuideActivity.class).setup().get();
        pause();
        guide.findViewById(R.id.tvStart).performClick();
        Intent pick = shadowOf(guide).getNextStartedActivity();
        assertEquals(PickTransferFileActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("extra_shareLocal", false));
        assertTrue(guide.isFinishing());
    }
}
