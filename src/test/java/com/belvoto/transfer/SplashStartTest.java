package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.widget.TextProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @Test
    public void firstRunOpensHomeOnlyOnceTheBarIsFull() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        TextProgressButton button = (TextProgressButton) splash.findViewById(R.id.progressButton);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("the fill animation ends full", 100, button.getProgressInt());
        assertNull(shadowOf(splash).getNextStartedActivity());

        button.setProgress(40);
        StartTestSupport.allowNextClick();
        button.performClick();
        assertNull("a tap while the bar fills is ignored", shadowOf(splash).getNextStartedActivity());

        button.setProgress(100);
        StartTestSupport.allowNextClick();
        button.performClick();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningUserGoesStraightHome() {
        PreferenceHelper.putInt2(RuntimeEnvironment.getApplication(), PreferenceHelper.LAUNCH_COUNT, 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
