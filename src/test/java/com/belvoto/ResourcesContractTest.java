package com.belvoto;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.belvoto.transfer.utils.IntentHelper;

import java.text.MessageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the code relies on in res/values: views read their attributes by index, strings are
 * filled with the callers' arguments (String.format or MessageFormat), and the hotspot name made
 * from ssid_format must parse back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesContractTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void styleableIndexesHoldTheAttrsTheViewsRead() {
        // {styleable, index read in code, attr meant}
        int[][] reads = {
                {0, R.attr.title}, {9, R.attr.itemLayout}, {7, R.attr.rightActionType},
                {8, R.attr.leftImgType}, {1, R.attr.indicatorWidth}, {7, R.attr.noAutoScroll},
                {6, R.attr.curveColor}, {2, R.attr.showDivider}, {1, R.attr.listBottomPadding},
                {2, R.attr.levelIcon}, {1, R.attr.cornerRadius}, {1, R.attr.yRatio}};
        int[][] arrays = {
                R.styleable.TitleBar, R.styleable.PickResourceItemView, R.styleable.PickResourceItemView,
                R.styleable.PickResourceItemView, R.styleable.PagerHeader, R.styleable.PagerHeader,
                R.styleable.SwitchableView, R.styleable.ListLinearItemView, R.styleable.EmptyView,
                R.styleable.LevelOperationView, R.styleable.RadiusProgressBar, R.styleable.TextOverImageView};
        for (int i = 0; i < reads.length; i++) {
            assertEquals("read " + i, reads[i][1], arrays[i][reads[i][0]]);
        }
    }

    @Test
    public void formatStringsTakeTheCallersArguments() {
        // xx_total gets a String from one caller and an int from another.
        assertEquals("9999+ in total", context.getString(R.string.xx_total, "9999+"));
        assertEquals("12 in total", context.getString(R.string.xx_total, 12));
        assertEquals("http://127.0.0.1:1234", context.getString(R.string.web_share_url, "127.0.0.1", 1234));
        assertEquals("3 files", context.getString(R.string.x_files, 3L));
        assertEquals("1 file", MessageFormat.format(context.getString(R.string.file_count), 1L));
        assertEquals("2 folders", MessageFormat.format(context.getString(R.string.folder_count), 2L));
        assertEquals("Results for a.txt: 4", MessageFormat.format(
                context.getString(R.string.filemanager_search_result_title_x_items, "a.txt"), 4));
    }

    @Test
    public void hotspotNameParsesBack() {
        String ssid = context.getString(R.string.ssid_format, "My-Phone", 3);
        assertEquals("My-Phone", IntentHelper.parseTShareName(ssid).name);
    }
}
