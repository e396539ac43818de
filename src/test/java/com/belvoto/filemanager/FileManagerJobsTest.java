package com.belvoto.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.filemanager.fragment.AppListFragment;
import com.belvoto.filemanager.fragment.AudioPickFragment;
import com.belvoto.filemanager.fragment.DocsFragment;
import com.belvoto.filemanager.fragment.HistoryFragment;
import com.belvoto.filemanager.fragment.PathFragment;
import com.belvoto.filemanager.fragment.SearchResultFragment;
import com.belvoto.filemanager.fragment.VideoFolderFragment;
import com.belvoto.filemanager.fragment.VideoPickFragment;
import com.belvoto.filemanager.timeline.adapter.TimelineAdapter;
import com.belvoto.filemanager.timeline.model.TimelineEntry;
import com.belvoto.filemanager.widget.DirectoryChooserDialog;
import com.belvoto.filemanager.widget.FileDetailsDialog;
import com.belvoto.filemanager.widget.RenameDialog;
import com.belvoto.filemanager.widget.RenameDialog2;
import com.belvoto.transfer.ImageReaderActivity;
import com.belvoto.transfer.MainActivity;
import com.belvoto.transfer.PickTestProvider;
import com.belvoto.transfer.StartTestSupport;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.PaddingCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The file manager's jobs through FileExplorerActivity as the app opens it, on files under the
 * storage EXTERNAL_STORAGE names (and Robolectric's Downloads folder).
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {

    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity fm;
    private File root;
    private File downloads;

    @Before
    public void setUp() {
        String storage = System.getenv("EXTERNAL_STORAGE");
        assertNotNull("EXTERNAL_STORAGE names the test storage", storage);
        root = new File(storage);
        clear(root);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        clear(downloads);
        PickTestProvider.install();
        ShadowStatFs.registerStats(root, 1000, 400, 400);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void homeShowsStorageAndCategoryCounts() throws Exception {
        media("images", write(new File(root, "DCIM/p1.jpg"), "1"), write(new File(root, "DCIM/p2.jpg"), "2"));
        media("video", write(new File(root, "Movies/m.mp4"), "3"));
        media("audio", write(new File(root, "Music/s.mp3"), "4"));
        write(new File(root, "Documents/report.pdf"), "5");
        write(new File(downloads, "d1.bin"), "6");
        write(new File(downloads, "d2.bin"), "7");
        start();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(tile(R.id.vPhotos)) && "1".equals(tile(R.id.vDocs))
                        && fm.phoneStorage != null;
            }
        });
        assertEquals("1", tile(R.id.vVideos));
        assertEquals("1", tile(R.id.vMusic));
        assertEquals("2", tile(R.id.vDownloads));
        long block = 4096;
        assertEquals(CommonUtils.formatFileSize(600 * block) + " / " + CommonUtils.formatFileSize(1000 * block),
                ((TextView) home(R.id.storage_size_used)).getText().toString());
    }

    @Test
    public void timelineOpensPicturesAndFolders() throws Exception {
        media("images", recent(write(new File(root, "DCIM/p1.jpg"), "1")));
        recent(write(new File(downloads, "paper.pdf"), "x"));
        start();
        final ListView timeline = findTimeline();
        final TimelineAdapter adapter = (TimelineAdapter) ((HeaderViewListAdapter) timeline.getAdapter()).getWrappedAdapter();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 2;
            }
        });
        int pictures = ((TimelineEntry) adapter.items.get(0)).count == 18 ? 1 : 0;

        View pictureRow = adapter.getView(pictures, null, timeline);
        GridView grid = find(pictureRow, GridView.class);
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.ivItemIcon1).performClick();
        Intent reader = shadowOf(fm).getNextStartedActivity();
        assertEquals(ImageReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(root, "DCIM/p1.jpg").getAbsolutePath(), reader.getStringExtra("path"));

        View downloadRow = adapter.getView(1 - pictures, null, timeline);
        downloadRow.findViewById(R.id.timeline_title_group).performClick();
        idle();
        assertEquals(downloads.getAbsolutePath(), ((PathFragment) fm.currentFragment).currentPath);
    }

    @Test
    public void browseOpenFileAndGoBack() throws Exception {
        File song = write(new File(root, "Music/song.txt"), "la");
        start();
        openStorageRoot();
        assertEquals(root.getPath(), pathText());

        clickRow(rowIndex("Music"));
        waitForRows(1);
        assertEquals(new File(root, "Music").getPath(), pathText());
        clickRow(0);
        Intent view = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(song), view.getData());

        fm.onBackPressed();
        idle();
        assertEquals(root.getPath(), pathText());
    }

    @Test
    public void copyThenCutAndPaste() throws Exception {
        File a = write(new File(root, "src/a.txt"), "a");
        new File(root, "dst").mkdirs();
        start();
        openStorageRoot();
        clickRow(rowIndex("src"));
        waitForRows(1);
        check(0);
        click(R.id.vOperationCopy);
        click(R.id.ivUp);
        waitForRows(2);
        clickRow(rowIndex("dst"));
        waitForRows(0);
        click(R.id.vStartPaste);
        final File copy = new File(root, "dst/a.txt");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return copy.exists() && rows() == 1;
            }
        });
        assertEquals(fm.getString(R.string.filemanager_paste_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());

        // Cut moves: the pasted copy goes back up to the storage root and leaves dst.
        check(0);
        click(R.id.vOperationCut);
        click(R.id.ivUp);
        waitForRows(2);
        click(R.id.vStartPaste);
        final File moved = new File(root, "a.txt");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return moved.exists() && !copy.exists();
            }
        });
        assertEquals("a", read(moved));
    }

    @Test
    public void cutIntoASiblingWhoseNameStartsWithTheSource() throws Exception {
        write(new File(root, "Band/song.txt"), "s");
        new File(root, "Band Extra").mkdirs();
        start();
        openStorageRoot();
        check(rowIndex("Band"));
        click(R.id.vOperationCut);
        clickRow(rowIndex("Band Extra"));
        waitForRows(0);
        click(R.id.vStartPaste);
        final File moved = new File(root, "Band Extra/Band/song.txt");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return moved.exists() && !new File(root, "Band").exists();
            }
        });
    }

    @Test
    public void pastingWhereTheNameExistsAsksFirst() throws Exception {
        write(new File(root, "a.txt"), "new");
        final File old = write(new File(root, "dst/a.txt"), "old");
        start();
        openStorageRoot();
        check(rowIndex("a.txt"));
        click(R.id.vOperationCopy);
        clickRow(rowIndex("dst"));
        waitForRows(1);
        click(R.id.vStartPaste);
        idle();

        RenameDialog dialog = (RenameDialog) ShadowDialog.getLatestDialog();
        assertEquals("old", read(old));
        dialog.findViewById(R.id.btnOverwrite).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return "new".equals(read(old));
            }
        });
    }

    @Test
    public void renameDeleteAndDetails() throws Exception {
        write(new File(root, "x.txt"), "x");
        final File y = write(new File(root, "y.txt"), "y");
        start();
        openStorageRoot();

        check(rowIndex("x.txt"));
        click(R.id.vOperationMore);
        click(R.id.vOperationRename);
        RenameDialog2 rename = (RenameDialog2) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(android.R.id.edit)).setText("z.txt");
        rename.findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(new File(root, "z.txt").exists());
        assertFalse(new File(root, "x.txt").exists());

        check(rowIndex("y.txt"));
        click(R.id.vOperationDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRightTV).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !y.exists() && rows() == 1;
            }
        });

        check(rowIndex("z.txt"));
        click(R.id.vOperationDetails);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileDetailsDialog);
    }

    @Test
    public void searchFindsByName() throws Exception {
        final File report = write(new File(root, "docs/Report 2024.txt"), "r");
        write(new File(root, "other.txt"), "o");
        start();
        waitForStorage();
        click(R.id.ivSearch);
        ((EditText) fm.findViewById(R.id.etSearch)).setText("report");
        click(R.id.ivCloseSearch);
        assertTrue(fm.currentFragment instanceof SearchResultFragment);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows() == 1;
            }
        });
        assertEquals(report.getAbsolutePath(), ((FileItem) listAdapter().getItem(0)).path);
    }

    @Test
    public void searchTitleShowsAQueryWithAnApostrophe() throws Exception {
        write(new File(root, "it's.txt"), "i");
        start();
        waitForStorage();
        click(R.id.ivSearch);
        ((EditText) fm.findViewById(R.id.etSearch)).setText("it's");
        click(R.id.ivCloseSearch);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows() == 1;
            }
        });
        assertEquals("Results for it's: 1", fm.getTitle().toString());
    }

    @Test
    public void categoryPagesAndCopyThroughTheFolderChooser() throws Exception {
        write(new File(root, "papers/a.pdf"), "pdf");
        new File(root, "dst").mkdirs();
        media("images", write(new File(root, "DCIM/p1.jpg"), "1"));
        start();
        waitForStorage();
        int[] extras = {4, 5, 6, 7, 13, 8};
        Class<?>[] pages = {VideoFolderFragment.class, AudioPickFragment.class, VideoPickFragment.class,
                DocsFragment.class, AppListFragment.class, HistoryFragment.class};
        for (int i = 0; i < extras.length; i++) {
            clickDrawerItem(extras[i]);
            assertEquals(pages[i], fm.currentFragment.getClass());
        }

        clickDrawerItem(6);
        final ExpandableListView pictures = find(fm.currentFragment.getView(), ExpandableListView.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return children(pictures) == 1;
            }
        });

        clickDrawerItem(7);
        final ExpandableListView docs = find(fm.currentFragment.getView(), ExpandableListView.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return children(docs) == 1;
            }
        });
        ExpandableListAdapter adapter = docs.getExpandableListAdapter();
        View child = adapter.getChildView(0, 0, true, null, docs);
        StartTestSupport.allowNextClick();
        find(child, PaddingCheckBox.class).performClick();
        click(R.id.vOperationCopy);
        DirectoryChooserDialog chooser = (DirectoryChooserDialog) ShadowDialog.getLatestDialog();
        final ListView dirs = ((EmptyListView) chooser.findViewById(R.id.filelist)).getInternalListView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dirs.getAdapter().getCount() == 3;
            }
        });
        for (int i = 0; i < 3; i++) {
            if ("dst".equals(((FileItem) dirs.getAdapter().getItem(i)).getName())) {
                dirs.performItemClick(null, i, i);
            }
        }
        idle();
        chooser.findViewById(R.id.btnOK).performClick();
        final File copy = new File(root, "dst/a.pdf");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return copy.exists();
            }
        });
        assertEquals("pdf", read(copy));
    }

    @Test
    public void sendSelectionDrawerExtrasAndExit() throws Exception {
        File a = write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        new File(root, "dst").mkdirs();
        start();
        openStorageRoot();
        // A file copied and pasted before stays on the clipboard; Send hands on the selection alone.
        check(rowIndex("b.txt"));
        click(R.id.vOperationCopy);
        clickRow(rowIndex("dst"));
        waitForRows(0);
        click(R.id.vStartPaste);
        waitForRows(1);
        click(R.id.ivUp);
        waitForRows(3);
        check(rowIndex("a.txt"));
        click(R.id.vOperationTShare);
        assertEquals(MainActivity.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
        final ArrayList<BaseItem> peers = DeviceRoomManager.getInstance().peers;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return peers.size() == 1;
            }
        });
        assertEquals(a.getAbsolutePath(), peers.get(0).path);

        clickDrawerItem(10);
        Intent nearby = shadowOf(fm).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), nearby.getComponent().getClassName());
        assertTrue(nearby.getBooleanExtra("internal", false));

        LocalBroadcastManager.getInstance(fm).sendBroadcast(new Intent("com.belvoto.intent.action.exit"));
        idle();
        assertTrue(fm.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------

    private void start() {
        Intent intent = new Intent().putExtra("internal", true).putExtra("from", 2);
        controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        fm = controller.get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    private void waitForStorage() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fm.phoneStorage != null;
            }
        });
    }

    /** The home page's "all files" tile; with one storage it lists the storage root. */
    private void openStorageRoot() throws Exception {
        waitForStorage();
        click(R.id.vFiles);
        assertTrue(fm.currentFragment instanceof PathFragment);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return listAdapter() != null && rows() == root.list().length;
            }
        });
    }

    private void clickDrawerItem(int extra) {
        ListView list = (ListView) fm.findViewById(R.id.navigation_drawer).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.belvoto.transfer.adapter.DrawerMenuAdapter.MenuItem
                    && ((com.belvoto.transfer.adapter.DrawerMenuAdapter.MenuItem) item).extra == extra
                    && ((com.belvoto.transfer.adapter.DrawerMenuAdapter.MenuItem) item).type == 0) {
                StartTestSupport.allowNextClick();
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no drawer item " + extra);
    }

    private String tile(int id) {
        View tile = home(id);
        return tile == null ? null : ((TextView) tile.findViewById(R.id.tvItemContent)).getText().toString();
    }

    private View home(int id) {
        View view = fm.currentFragment.getView();
        return view == null ? null : view.findViewById(id);
    }

    private ListView findTimeline() {
        ListView list = find(fm.currentFragment.getView(), ListView.class);
        assertNotNull(list);
        return list;
    }

    /** The list of the folder page, or of the search result page. */
    private ListView folderList() {
        Fragment page = fm.currentFragment;
        if (page instanceof PathFragment) {
            page = page.getChildFragmentManager().findFragmentById(R.id.file_list_content);
        }
        if (page == null || page.getView() == null) {
            return null;
        }
        EmptyListView list = (EmptyListView) page.getView().findViewById(R.id.filelist);
        return list.getInternalListView();
    }

    private ListAdapter listAdapter() {
        ListView list = folderList();
        return list == null ? null : list.getAdapter();
    }

    /** Rows of the folder list, without its footer. */
    private int rows() {
        ListAdapter adapter = listAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
        }
        return adapter == null ? -1 : adapter.getCount();
    }

    private void waitForRows(final int count) throws Exception {
        idle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows() == count;
            }
        });
    }

    private int rowIndex(String name) {
        Adapter adapter = listAdapter();
        for (int i = 0; i < rows(); i++) {
            if (name.equals(((FileItem) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void clickRow(int position) {
        StartTestSupport.allowNextClick();
        folderList().performItemClick(null, position, position);
        idle();
    }

    private void check(int position) {
        ListView list = folderList();
        View row = list.getAdapter().getView(position, null, list);
        find(row, PaddingCheckBox.class).performClick();
        idle();
    }

    private String pathText() {
        return ((TextView) fm.currentFragment.getView().findViewById(R.id.tvPath)).getText().toString();
    }

    private void click(int id) {
        StartTestSupport.allowNextClick();
        fm.findViewById(id).performClick();
        idle();
    }

    private static int children(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int count = 0;
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            count += adapter.getChildrenCount(g);
        }
        return count;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File recent(File file) {
        file.setLastModified(System.currentTimeMillis() - 120000);
        return file;
    }

    /** The MediaStore table of one kind ("images", "video", "audio") with a row per file. */
    private static void media(String kind, File... files) {
        Object[][] rows = new Object[files.length][];
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            long seconds = f.lastModified() / 1000;
            rows[i] = new Object[]{i + 1, f.getAbsolutePath(), f.getName(), f.getName(),
                    f.getParentFile().getName(), seconds, seconds, seconds, f.length(), 1000};
        }
        PickTestProvider.table("media/external/" + kind + "/media", new String[]{"_id", "_data", "_display_name",
                "title", "bucket_display_name", "date_added", "date_modified", "datetaken", "_size", "duration"}, rows);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
        dir.mkdirs();
    }
}
