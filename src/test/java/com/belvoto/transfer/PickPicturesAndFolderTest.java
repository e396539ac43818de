package com.belvoto.transfer;

import static com.belvoto.transfer.PickScreenTest.click;
import static com.belvoto.transfer.PickScreenTest.file;
import static com.belvoto.transfer.PickScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.belvoto.R;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.widget.EmptyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Pictures picked in a gallery folder and in the big-picture reader are sent back to the pick
 * screen; a received folder opened from the history lists its files and opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class PickPicturesAndFolderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Picture picture(String path) {
        Picture p = new Picture();
        p.path = path;
        return p;
    }

    @Test
    public void folderSelectAllAndReaderSendReturnPaths() throws Exception {
        ArrayList<Picture> pics = new ArrayList<>(Arrays.asList(picture("/p/1.jpg"), picture("/p/2.jpg")));
        Intent intent = new Intent(app, DirectoryPicturesActivity.class).putExtra("pics", pics);
        DirectoryPicturesActivity folder = Robolectric.buildActivity(DirectoryPicturesActivity.class, intent)
                .setup().get();
        click(folder.findViewById(R.id.cbSelectAll));
        click(folder.findViewById(R.id.btnSend));
        ShadowActivity shadow = shadowOf(folder);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new HashSet<>(Arrays.asList("/p/1.jpg", "/p/2.jpg")), shadow.getResultIntent().getSerializableExtra("data"));

        Intent read = new Intent(app, ImageReaderActivity.class).putExtra("path", "/p/3.jpg")
                .putExtra("support_send", true);
        ImageReaderActivity reader = Robolectric.buildActivity(ImageReaderActivity.class, read).setup().get();
        click(reader.findViewById(R.id.cb));
        click(reader.findViewById(R.id.btnSend));
        assertEquals(3, shadowOf(reader).getResultCode());
        assertEquals(Arrays.asList("/p/3.jpg"),
                shadowOf(reader).getResultIntent().getSerializableExtra("result_checked_paths"));
    }

    @Test
    public void receivedFolderListsFilesAndOpensOne() throws Exception {
        File dir = new File(app.getCacheDir(), "received");
        new File(dir, "sub").mkdirs();
        file(dir, "notes.txt");
        file(dir, ".hidden");
        Intent intent = new Intent(app, FileExplorerActivity.class).putExtra("extra_directory", dir.getPath());
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        ListView lv = ((EmptyListView) explorer.findViewById(R.id.lv)).getInternalListView();
        waitFor("files", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        // folders first, hidden files left out
        assertTrue(((com.belvoto.transfer.model.FileItem) lv.getAdapter().getItem(0)).directory);
        Thread.sleep(550);
        lv.performItemClick(null, 1, 1);
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("notes.txt"));
    }
}
