package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.transfer.utils.AvatarHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * User center and profile editing, reached from the home screen's drawer header.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private ActivityController<NewMainActivity> homeController;

    @After
    public void tearDown() {
        if (homeController != null) {
            homeController.pause().stop().destroy();
        }
    }

    private static void click(View view) {
        StartTestSupport.allowNextClick();
        view.performClick();
    }

    @Test
    public void userCenterShowsThreeTabsAndOpensProfile() {
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ViewPager pager = (ViewPager) center.findViewById(R.id.vp);
        assertEquals(3, pager.getAdapter().getCount());
        click(center.findViewById(R.id.vAvatarNameLayout));
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newNameAndAvatarReachTheDrawerHeader() {
        Context context = RuntimeEnvironment.getApplication();
        homeController = Robolectric.buildActivity(NewMainActivity.class).setup();
        PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();

        click(profile.findViewById(R.id.vNameTV));
        ((EditText) profile.findViewById(R.id.etName)).setText("Alice");
        click(profile.findViewById(R.id.ivTick));
        GridView grid = (GridView) profile.findViewById(R.id.gv);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        click(profile.findViewById(R.id.tvDone));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Alice", AvatarHelper.getUserName(context));
        assertEquals(2, AvatarHelper.getAvatarIndex(context));
        TextView drawerName = (TextView) homeController.get().findViewById(R.id.tvMenuName);
        assertEquals("Alice", drawerName.getText().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        String before = AvatarHelper.getUserName(context);
        PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();

        click(profile.findViewById(R.id.vNameTV));
        ((EditText) profile.findViewById(R.id.etName)).setText("");
        click(profile.findViewById(R.id.ivTick));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.vEditName).getVisibility());
        click(profile.findViewById(R.id.tvDone));

        assertEquals(before, AvatarHelper.getUserName(context));
        assertNotEquals("", AvatarHelper.getUserName(context));
    }
}
