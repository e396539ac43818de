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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvoto.R;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.EmptyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Pictures picked in a gallery folder and in the big-picture reader are sent back to the pick
 * screen; a received folder opened from the history lists its files and opens one; a camera
 * photo decodes into the pictures grid.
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

    @Test
    public void picturesTabGroupsPhotosByDateAndOpensGalleryFolder() throws Exception {
        File dcim = cameraFolder();
        String p1 = file(dcim, "p1.jpg").getPath();
        String p2 = file(dcim, "p2.jpg").getPath();
        String d1 = file(new File(app.getCacheDir(), "Download"), "d1.jpg").getPath();
        long day = 24 * 3600;
        PickTestProvider.table("media/external/images",
                new String[]{"_id", "_display_name", "_data", "bucket_display_name", "date_added", "_size"},
                new Object[]{1, "p1", p1, "Camera", 1_500_000_000L, 2048},
                new Object[]{2, "p2", p2, "Camera", 1_500_000_000L + 3 * day, 2048},
                new Object[]{3, "d1", d1, "Download", 1_500_000_000L, 2048});

        PickTransferFileActivity activity = openPicturesTab();
        ViewGroup pages = (ViewGroup) activity.findViewById(R.id.innerVP);
        ExpandableListView photos = null;
        ListView gallery = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page instanceof EmptyExpandableListView) {
                photos = ((EmptyExpandableListView) page).getListView();
            } else if (page instanceof EmptyListView) {
                gallery = ((EmptyListView) page).getInternalListView();
            }
        }
        final ExpandableListView photoList = photos;
        final ListView galleryList = gallery;
        // camera photos in date groups, newest first; pictures of other folders only in the gallery
        waitFor("photos", () -> photoList.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter groups = photoList.getExpandableListAdapter();
        assertTrue(((ItemGroup) groups.getGroup(0)).name.compareTo(((ItemGroup) groups.getGroup(1)).name) > 0);

        View row = groups.getChildView(0, 0, true, null, photoList);
        click(row.findViewById(R.id.cbItem1));
        assertEquals(1, activity.getSelectedCount());

        // Camera folder is listed first; tapping it opens the folder screen with its pictures
        click(activity.findViewById(R.id.vGallery));
        waitFor("gallery", () -> galleryList.getAdapter().getCount() - galleryList.getFooterViewsCount() == 2);
        Thread.sleep(550);
        galleryList.performItemClick(null, 0, 0);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryPicturesActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) folder.getSerializableExtra("pics")).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoDecodesIntoTheGrid() throws Exception {
        File dcim = cameraFolder();
        dcim.mkdirs();
        File png = new File(dcim, "red.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PickTestProvider.table("media/external/images",
                new String[]{"_id", "_display_name", "_data", "bucket_display_name", "date_added", "_size"},
                new Object[]{1, "red", png.getPath(), "Camera", 1_500_000_000L, png.length()});

        ViewGroup pages = (ViewGroup) openPicturesTab().findViewById(R.id.innerVP);
        ExpandableListView photos = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i) instanceof EmptyExpandableListView) {
                photos = ((EmptyExpandableListView) pages.getChildAt(i)).getListView();
            }
        }
        final ExpandableListView photoList = photos;
        waitFor("photos", () -> photoList.getExpandableListAdapter().getGroupCount() == 1);
        ImageView thumb = (ImageView) photoList.getExpandableListAdapter()
                .getChildView(0, 0, true, null, photoList).findViewById(R.id.ivItemIcon1);
        // the placeholder colour first, then the decoded picture at its own size
        waitFor("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(20, 15));
    }

    /** Media provider and storage as the pick screen reads them; returns the camera folder. */
    private static File cameraFolder() {
        PickTestProvider.install();
        com.belvoto.transfer.utils.AppCache.clearAll();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    private PickTransferFileActivity openPicturesTab() {
        Intent intent = new Intent(app, PickTransferFileActivity.class).putExtra("from", 2)
                .putExtra("extra_selectedPage", 1);
        return Robolectric.buildActivity(PickTransferFileActivity.class, intent).setup().get();
    }
}
