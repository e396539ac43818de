package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvoto.R;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.utils.ApkInstallTask;
import com.belvoto.transfer.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The update dialog downloads the offered APK; the installer takes only this app's newer package. */
@RunWith(RobolectricTestRunner.class)
public class WebnetUpdateDialogTest {

    @Test
    public void updateButtonDownloadsTheOfferedApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The support library keeps one LocalBroadcastManager for the process; the one of an
        // earlier test's application no longer delivers.
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.belvoto.intent.action.update_cancel"));
        UpdateInfo info = new UpdateInfo();
        info.url = "http://127.0.0.1/download/update-146.apk";
        info.desc = "Faster transfers";
        UpdateDialogActivity activity = Robolectric.buildActivity(UpdateDialogActivity.class,
                new Intent(app, UpdateDialogActivity.class).putExtra("info", info)).setup().get();

        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRightTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = PreferenceHelper.getLong2(app, PreferenceHelper.DEVICE_ID, -1L);
        assertEquals(info.url, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertEquals(1, broadcasts.size());
        assertTrue(activity.isFinishing());
    }

    /** The APK at path as the package manager reads it (Robolectric collects no signatures itself). */
    private static String fixture(String name, String signature) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), name);
        try (InputStream in = WebnetUpdateDialogTest.class.getResourceAsStream("/webnet/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(f.getPath(), archive);
        return f.getAbsolutePath();
    }

    @Test
    public void installerChecksPackageVersionAndSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.belvoto").signatures =
                new Signature[] {new Signature("0a0b")};
        new ApkInstallTask(fixture("other-146.apk", "0a0b"), app).run();
        assertNull(shadowOf(app).getNextStartedActivity());
        new ApkInstallTask(fixture("update-146.apk", "0c0d"), app).run();
        assertNull(shadowOf(app).getNextStartedActivity());

        String apk = fixture("update-146.apk", "0a0b");
        new ApkInstallTask(apk, app).run();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData().getPath());
    }
}
