package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The recommend tab's ad place gets no ad from the ad stand-in and shows its empty state. */
@RunWith(RobolectricTestRunner.class)
public class WebnetAdPlacesTest {

    @Test
    public void recommendTabShowsItsEmptyState() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);

        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // open the last tab, the recommend page
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.vp);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        View page = activity.recommendTab.getView();
        assertNotNull(page);
        assertEquals(0, ((ListView) page.findViewById(R.id.adLV)).getAdapter().getCount());
        ViewGroup empty = (ViewGroup) page.findViewById(R.id.vEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // "no content" instead of the loading spinner
        ViewGroup states = (ViewGroup) empty.getChildAt(0);
        assertEquals(View.GONE, states.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, states.getChildAt(1).getVisibility());
    }
}
