package com.belvoto.transfer.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvoto.transfer.utils.RegPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Update check and registration through ReportTask against the replacement server on a free
 * loopback port (the app reports versionCode 145 from its manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetUpdateTest {
    private Context context;
    private File dir;
    private ReplacementServer replacement;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The support library keeps one LocalBroadcastManager for the process; the one of an
        // earlier test's application no longer delivers.
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        dir = Files.createTempDirectory("releases").toFile();
        replacement = new ReplacementServer(0, dir);
        replacement.start();
        // The request hashes the app's own APK; Robolectric has none at that path.
        File own = new File(context.getPackageCodePath());
        if (!own.isFile()) {
            own.getParentFile().mkdirs();
            Files.write(own.toPath(), new byte[] {1, 2, 3});
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.belvoto.intent.action_update_result"));
    }

    @After
    public void tearDown() {
        replacement.stop();
    }

    private void serve(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/webnet/" + name);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private int report(String path) {
        int result = (Integer) new ReportTask(context, "http://127.0.0.1:" + replacement.getPort() + path, false, true, 1).call();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private byte updateBits() {
        assertEquals(1, results.size());
        return results.get(0).getByteExtra("extra_update_type", (byte) -1);
    }

    @Test
    public void newerApkIsOfferedAndDownloadsIntact() throws Exception {
        serve("update-146.apk");
        assertEquals(1, report("/report"));
        // registration: the server assigned the client id
        assertNotNull(RegPrefs.getClientId(context));
        assertTrue((updateBits() & 0x01) != 0);
        Intent update = results.get(0);
        assertEquals("1.4.6", update.getStringExtra("extra_update_version"));
        assertFalse((updateBits() & 0x80) != 0);

        HttpURLConnection c = (HttpURLConnection) new URL(update.getStringExtra("extra_update_url")).openConnection();
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                got.write(buf, 0, n);
            }
        }
        byte[] served = Files.readAllBytes(new File(dir, "update-146.apk").toPath());
        assertArrayEquals(served, got.toByteArray());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(served),
                update.getByteArrayExtra("extra_update_download_md5"));
    }

    @Test
    public void sameVersionIsTheLatestAndOtherPackagesAreNotOffered() throws Exception {
        serve("update-145.apk");
        serve("other-146.apk");
        assertEquals(1, report("/report"));
        assertEquals(0, updateBits());
    }

    @Test
    public void framing() throws Exception {
        // a reply that does not start with 0x01 and an HTTP error
        assertEquals(-1, report("/credit/user/info"));
        assertEquals(-3, report("/nothing"));
        assertTrue(results.isEmpty());
    }
}
