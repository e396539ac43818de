package com.belvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvoto.transfer.AboutUsActivity;
import com.belvoto.transfer.HistoryActivity;
import com.belvoto.transfer.MainActivity;
import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.SettingActivity;
import com.belvoto.transfer.StartTestSupport;
import com.belvoto.transfer.UserCenterActivity;
import com.belvoto.transfer.WebShareTypeChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The home screen as the splash opens it: its cells and icons, the hot-share tab, the drawer rows
 * and back handling.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private ActivityController<NewMainActivity> controller;
    private NewMainActivity home;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(NewMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        home = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Intent click(int id) {
        StartTestSupport.allowNextClick();
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Runs frames so the drawer's slide finishes (the drawer moves while the window draws). */
    private void settleDrawer() {
        View decor = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void resourceCellsOpenThePickerOnTheirPage() {
        int[] cells = {R.id.vResourceMusic, R.id.vResourcePic, R.id.vResourceFile,
                R.id.vResourceVideo, R.id.vResourceApp, R.id.vResourceContact};
        for (int page = 0; page < cells.length; page++) {
            TextView name = (TextView) home.findViewById(cells[page]).findViewById(R.id.tvItemName);
            assertFalse(name.getText().toString().isEmpty());
            Intent intent = click(cells[page]);
            assertEquals(PickTransferFileActivity.class.getName(), target(intent));
            assertEquals(page, intent.getIntExtra("extra_selectedPage", -1));
        }
        TextView fileCount = (TextView) home.findViewById(R.id.vResourceFile).findViewById(R.id.tvNum);
        assertEquals("9999+", fileCount.getText().toString());
    }

    @Test
    public void entriesOpenTheirScreens() {
        assertEquals(PickTransferFileActivity.class.getName(), target(click(R.id.tvSendSmall)));
        Intent receive = click(R.id.tvReceiveSmall);
        assertEquals(MainActivity.class.getName(), target(receive));
        assertEquals("receive", receive.getStringExtra("action"));
        assertEquals(WebShareTypeChooserActivity.class.getName(), target(click(R.id.vSelfShare)));
        assertEquals(com.belvoto.filemanager.FileExplorerActivity.class.getName(), target(click(R.id.ivFM)));
        Intent local = click(R.id.ivLocalShare);
        assertTrue(local.getBooleanExtra("extra_shareLocal", false));
    }

    @Test
    public void hotShareTabShowsItsEmptyView() {
        click(R.id.vTabHotShare);
        ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, home.findViewById(R.id.vEmpty).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ivFM).getVisibility());
        click(R.id.tvTabTransfer);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void backClosesTheDrawerThenNeedsTwoPresses() {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        click(R.id.ivMenuIndicator);
        settleDrawer();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        home.onBackPressed();
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());

        home.onBackPressed();
        assertFalse("first press only warns", home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        ListView menu = (ListView) home.findViewById(R.id.left_drawer).findViewById(R.id.lv);
        String[] screens = {com.belvoto.filemanager.FileExplorerActivity.class.getName(),
                HistoryActivity.class.getName(), null, null, null,
                SettingActivity.class.getName(), AboutUsActivity.class.getName()};
        for (int row = 0; row < screens.length; row++) {
            menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
            Intent intent = shadowOf(home).getNextStartedActivity();
            if (screens[row] != null) {
                assertEquals(screens[row], target(intent));
            } else if (row == 4) {
                assertEquals(Intent.ACTION_SENDTO, intent.getAction());
                assertEquals("mailto", intent.getData().getScheme());
            } else if (row == 2) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
            }
        }

        // Rate us opens the rate dialog; its OK button goes to the store page
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        StartTestSupport.allowNextClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        StartTestSupport.allowNextClick();
        home.findViewById(R.id.vMenuPersonalInfo).performClick();
        assertEquals(UserCenterActivity.class.getName(), target(shadowOf(home).getNextStartedActivity()));
    }
}
