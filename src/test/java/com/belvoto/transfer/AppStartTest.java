package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.galvalor.sdk.batterylocker.core.LockerConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The application as the manifest starts it: UpdateService now and again 5 s later, and the
 * lock-screen setup in the main process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateStartsUpdateServiceTwiceAndSetsUpLocker() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        Intent first = shadowApp.getNextStartedService();
        assertNotNull(first);
        assertEquals(UpdateService.class.getName(), first.getComponent().getClassName());
        while (shadowApp.getNextStartedService() != null) {
            // drop any other start
        }

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent again = shadowApp.getNextStartedService();
        assertNotNull("started again after 5 s", again);
        assertEquals(UpdateService.class.getName(), again.getComponent().getClassName());

        // the process-name gate is open under Robolectric, so the locker config is built
        assertNotNull(LockerConfig.instance);
    }
}
