package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.fragment.StorageTab;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.NamedCount;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.PickResourceItemView;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The "choose files to send" screen as NewMainActivity opens it: tabs load their items, taps select,
 * Send hands the selection to the transfer room.
 */
@RunWith(RobolectricTestRunner.class)
public class PickScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PickTestProvider.install();
        AppCache.clearAll();
        SelectionState.selectedPosition = -1;
    }

    @After
    public void stopRoom() throws Exception {
        // Send starts the transfer room's dispatcher thread.
        DeviceRoomManager.getInstance().shutdown();
        // A tab load still running (AsyncTask's serial executor) ends here, not in the next test,
        // where its result would select this test's items again.
        FutureTask<Void> drained = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** Views throttle clicks to one per 500 ms (common.util.Throttle). */
    static void click(View view) throws Exception {
        Thread.sleep(550);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        return f;
    }

    private PickTransferFileActivity open(int page) {
        Intent intent = new Intent(app, PickTransferFileActivity.class)
                .putExtra("from", 2).putExtra("extra_selectedPage", page);
        return Robolectric.buildActivity(PickTransferFileActivity.class, intent).setup().get();
    }

    private static ExpandableListView list(PickTransferFileActivity activity, int id) {
        return ((EmptyExpandableListView) activity.findViewById(id)).getListView();
    }

    private static void tapChild(ExpandableListView lv, int group, int child) {
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        lv.performItemClick(null, flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicGroupedByFolderAndSendOpensTransferRoom() throws Exception {
        File base = new File(app.getCacheDir(), "songs");
        String zed = file(new File(base, "Zed"), "b.mp3").getPath();
        String a1 = file(new File(base, "Alpha"), "a.mp3").getPath();
        String a2 = file(new File(base, "Alpha"), "c.mp3").getPath();
        PickTestProvider.table("media/external/audio",
                new String[]{"_id", "title", "_data", "_size", "album_key", "date_added", "artist", "duration"},
                new Object[]{1, "b", zed, 2048, "k1", 1, "Ann", 61000},
                new Object[]{2, "a", a1, 2048, "k2", 1, "Bo", 1000},
                new Object[]{3, "c", a2, 2048, "k2", 1, "Bo", 1000});

        PickTransferFileActivity activity = open(0);
        ExpandableListView lv = list(activity, R.id.lvAudio);
        waitFor("songs", () -> lv.getExpandableListAdapter() != null
                && lv.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // groups sorted by folder name, songs kept in query order
        assertEquals("Alpha", ((ItemGroup) adapter.getGroup(0)).name);
        assertEquals("Zed", ((ItemGroup) adapter.getGroup(1)).name);
        assertEquals(a1, ((Song) adapter.getChild(0, 0)).path);
        View sendBar = activity.findViewById(R.id.vSendButtonLayout);
        assertEquals("nothing picked keeps Send hidden", View.GONE, sendBar.getVisibility());

        tapChild(lv, 1, 0);
        assertEquals(1, activity.getSelectedCount());
        assertEquals(View.VISIBLE, sendBar.getVisibility());

        click(activity.findViewById(R.id.btnSend));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("from", -1));
        assertEquals(zed, ((Song) DeviceRoomManager.getInstance().peers.get(0)).path);
    }

    @Test
    public void disconnectBroadcastShowsDialog() {
        PickTransferFileActivity activity = open(0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("ACTION_DISCONNECT").putExtra("extra_name", "Bob"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appsTabListsUserAppsOnly() throws Exception {
        install("org.example.notes", "Notes", 0);
        install("org.example.system", "Sys", ApplicationInfo.FLAG_SYSTEM);

        PickTransferFileActivity activity = open(4);
        ExpandableListView lv = list(activity, R.id.exp);
        waitFor("apps", () -> lv.getExpandableListAdapter() != null
                && lv.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        int notes = -1;
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            String name = ((ApkFile) adapter.getChild(0, i)).name;
            assertFalse("system apps are left out", name.equals("Sys"));
            if (name.equals("Notes")) {
                notes = i;
            }
        }
        assertTrue(notes >= 0);
        tapChild(lv, 0, notes);
        assertEquals(1, activity.getSelectedCount());
    }

    private void install(String pkg, String label, int flags) throws Exception {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.sourceDir = file(new File(app.getCacheDir(), "apks"), pkg + ".apk").getPath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Test
    public void filesTabGroupsDocumentsByExtension() throws Exception {
        String storage = System.getenv("EXTERNAL_STORAGE");
        Assume.assumeTrue("EXTERNAL_STORAGE names the storage root", storage != null);
        File docs = new File(storage, "PickDocs");
        file(docs, "b.txt");
        file(docs, "a.pdf");
        file(docs, "c.pdf");

        PickTransferFileActivity activity = open(2);
        waitFor("categories", () -> activity.findViewById(R.id.vCategoryDocuments) != null);
        click(activity.findViewById(R.id.vCategoryDocuments));
        ExpandableListView lv = list(activity, R.id.lvAudio);
        waitFor("documents", () -> lv.getExpandableListAdapter() != null
                && lv.getExpandableListAdapter().getGroupCount() >= 2);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // groups ordered by the suffix list: .txt before .pdf
        assertEquals(".txt", ((ItemGroup) adapter.getGroup(0)).name);
        assertEquals(".pdf", ((ItemGroup) adapter.getGroup(1)).name);
        int mine = -1;
        for (int c = 0; c < adapter.getChildrenCount(1); c++) {
            if (((FileItem) adapter.getChild(1, c)).path.equals(new File(docs, "a.pdf").getPath())) {
                mine = c;
            }
        }
        assertTrue(mine >= 0);
        tapChild(lv, 1, mine);
        FileItem picked = (FileItem) adapter.getChild(1, mine);
        assertTrue(picked.checked);
        assertEquals(18, picked.getType());
        assertEquals(1, activity.getSelectedCount());

        // back closes the document list, not the screen
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storedSizeTabShowsSizesAndStaysBehindTheCreditGate() throws Exception {
        // Opening the pick screen from a category needs the credit features (AppConstants.isTrialActive,
        // off unless the pref support_credit is set); the gate stays in force here.
        app.getSharedPreferences("TShare", 0).edit().putLong("video_total_size", 512L * 1024 * 1024).commit();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StorageTab()).commitNow();
        View video = host.findViewById(R.id.vVideo);
        assertEquals("512MB", ((TextView) video.findViewById(R.id.tvNum)).getText().toString());
        assertFalse(video.hasOnClickListeners());
    }

    @Test
    public void videosTabSwitchesFolderFromPopup() throws Exception {
        File base = new File(app.getCacheDir(), "videos");
        String cam = file(new File(base, "Camera"), "v1.mp4").getPath();
        String mov = file(new File(base, "Movies"), "v2.mp4").getPath();
        PickTestProvider.table("media/external/video",
                new String[]{"title", "_data", "_size", "bucket_display_name", "date_added", "duration", "_id"},
                new Object[]{"v1", cam, 2048, "Camera", 20, 1000, 1},
                new Object[]{"v2", mov, 2048, "Movies", 10, 1000, 2});

        PickTransferFileActivity activity = open(3);
        TextView bucket = (TextView) activity.findViewById(R.id.tvCurrBucket);
        waitFor("videos", () -> bucket.getText().length() > 0);
        click(activity.findViewById(R.id.rlCurrentBucket));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView buckets = (ListView) popup.getContentView();
        int movies = -1;
        for (int i = 0; i < buckets.getAdapter().getCount(); i++) {
            if (((NamedCount) buckets.getAdapter().getItem(i)).name.equals("Movies")) {
                movies = i;
            }
        }
        assertTrue(movies >= 0);
        buckets.performItemClick(null, movies, movies);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView lv = (ExpandableListView) activity.findViewById(R.id.lv);
        assertEquals(mov, ((Video) lv.getExpandableListAdapter().getChild(0, 0)).path);
        tapChild(lv, 0, 0);
        assertEquals(1, activity.getSelectedCount());
    }

    /** The storage root EXTERNAL_STORAGE names (surefire: target/storage). */
    private static File storage() {
        String storage = System.getenv("EXTERNAL_STORAGE");
        Assume.assumeTrue("EXTERNAL_STORAGE names the storage root", storage != null);
        File root = new File(storage);
        root.mkdirs();
        return root;
    }

    /** Opens the Files tab and one of its categories. */
    private static PickTransferFileActivity openCategory(PickTransferFileActivity activity, int id) throws Exception {
        waitFor("categories", () -> activity.findViewById(id) != null);
        click(activity.findViewById(id));
        return activity;
    }

    /** The list of the category shown in the Files tab. */
    private static ListView fileList(PickTransferFileActivity activity) {
        return ((EmptyListView) activity.findViewById(R.id.vContent).findViewById(R.id.lv)).getInternalListView();
    }

    private static int row(ListView lv, String path) {
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem && ((FileItem) item).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void filesTabDownloadListsAndSelectsFiles() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File got = file(downloads, "got.pdf");
        file(downloads, ".hidden");

        PickTransferFileActivity activity = openCategory(open(2), R.id.vCategoryDownload);
        TextView count = ((PickResourceItemView) activity.findViewById(R.id.vCategoryDownload)).getContentTV();
        waitFor("download count", () -> count.getText().toString().equals(app.getString(R.string.xx_total, "1")));
        ListView lv = fileList(activity);
        waitFor("downloads", () -> row(lv, got.getPath()) >= 0);
        lv.performItemClick(null, row(lv, got.getPath()), 0);
        assertEquals(1, activity.getSelectedCount());
    }

    @Test
    public void filesTabAllFilesBrowsesFoldersThroughShell() throws Exception {
        File root = storage();
        File folder = new File(root, "PickAll");
        File sub = file(new File(folder, "sub dir"), "x.bin").getParentFile();
        File text = file(folder, "y.txt");

        PickTransferFileActivity activity = open(2);
        View allFiles = activity.findViewById(R.id.vCategoryFiles);
        // the category opens once the storage volume has been measured
        waitFor("storage root", () -> {
            allFiles.performClick();
            return activity.findViewById(R.id.vContent).findViewById(R.id.lv) != null
                    && row(fileList(activity), folder.getPath()) >= 0;
        });
        ListView lv = fileList(activity);
        lv.performItemClick(null, row(lv, folder.getPath()), 0);
        waitFor("folder", () -> row(lv, text.getPath()) >= 0);
        // folders first, then files; a name with a space survives the ls line
        assertEquals(0, row(lv, sub.getPath()));
        assertTrue(((FileItem) lv.getAdapter().getItem(0)).directory);
        lv.performItemClick(null, row(lv, text.getPath()), 0);
        assertEquals(1, activity.getSelectedCount());

        // back goes up to the storage root, not out of the screen
        activity.onBackPressed();
        waitFor("root again", () -> row(lv, folder.getPath()) >= 0);
        assertFalse(activity.isFinishing());
    }

    private void history(String title, File data, long date) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("data", data.getPath());
        v.put("date", date);
        v.put("type", 16);
        v.put("send", 0);
        v.put("size", data.length());
        v.put("other_name", "Bob");
        v.put("msg_type", 0);
        app.getContentResolver().insert(TransferHistoryContentProvider.CONTENT_URI, v);
    }

    @Test
    public void filesTabHistoryGroupedByDayNewestFirst() throws Exception {
        File dir = new File(app.getCacheDir(), "received");
        Calendar day = Calendar.getInstance();
        day.set(2026, 2, 9, 9, 0);
        history("early", file(dir, "early.txt"), day.getTimeInMillis());
        history("gone", new File(dir, "missing.txt"), day.getTimeInMillis());
        day.set(2026, 2, 9, 18, 0);
        history("late", file(dir, "late.txt"), day.getTimeInMillis());
        day.set(2026, 2, 10, 10, 0);
        history("next", file(dir, "next.txt"), day.getTimeInMillis());

        PickTransferFileActivity activity = openCategory(open(2), R.id.vCategoryHistory);
        ExpandableListView lv = ((EmptyExpandableListView) activity.findViewById(R.id.vContent)
                .findViewById(R.id.lv)).getListView();
        waitFor("history", () -> lv.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // day names are unpadded ("2026-3-10"): newest day first all the same
        assertEquals("next", ((TransferHistory) adapter.getChild(0, 0)).title);
        // within a day newest first; a record whose file is gone is left out
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("late", ((TransferHistory) adapter.getChild(1, 0)).title);
        assertEquals("early", ((TransferHistory) adapter.getChild(1, 1)).title);
        tapChild(lv, 1, 1);
        assertEquals(1, activity.getSelectedCount());
    }

    @Test
    public void filesTabPackagesListsArchives() throws Exception {
        File zips = new File(storage(), "PickZips");
        File zip = file(zips, "a.zip");
        file(zips, "b.rar");
        file(zips, "c.txt");

        PickTransferFileActivity activity = openCategory(open(2), R.id.vCategoryPackages);
        ExpandableListView lv = list(activity, R.id.lvAudio);
        waitFor("archives", () -> lv.getExpandableListAdapter() != null
                && lv.getExpandableListAdapter().getGroupCount() >= 2);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        ArrayList<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            names.add(((ItemGroup) adapter.getGroup(g)).name);
        }
        assertTrue(names.toString(), names.contains(".zip") && names.contains(".rar") && !names.contains(".txt"));
        int g = names.indexOf(".zip");
        int mine = -1;
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            if (((FileItem) adapter.getChild(g, c)).path.equals(zip.getPath())) {
                mine = c;
            }
        }
        tapChild(lv, g, mine);
        assertEquals(1, activity.getSelectedCount());
    }

    /** The APK fixtures (built with aapt): com.belvoto 145 and 146, com.example.other 146. */
    private static File apk(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (InputStream in = PickScreenTest.class.getResourceAsStream("/webnet/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    @Test
    public void appsTabListsApkFilesOnStorage() throws Exception {
        File apks = new File(storage(), "PickApks");
        File other = apk(apks, "other-146.apk");

        PickTransferFileActivity activity = open(4);
        ExpandableListView lv = list(activity, R.id.exp);
        waitFor("apk files", () -> lv.getExpandableListAdapter() != null
                && lv.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        assertTrue(((ItemGroup) adapter.getGroup(1)).name.startsWith(app.getString(R.string.pick_app_category_not_installed)));
        int mine = -1;
        for (int c = 0; c < adapter.getChildrenCount(1); c++) {
            if (((ApkFile) adapter.getChild(1, c)).path.equals(other.getPath())) {
                mine = c;
            }
        }
        View row = adapter.getChildView(1, mine, false, null, lv);
        assertEquals(app.getString(R.string.apk_flag_new),
                ((TextView) row.findViewById(R.id.tvApkFlag)).getText().toString());
        tapChild(lv, 1, mine);
        assertEquals(1, activity.getSelectedCount());
    }

    @Test
    public void apkFlagComparesArchiveWithInstalledVersion() throws Exception {
        File apks = new File(storage(), "PickFlags");
        String v145 = apk(apks, "update-145.apk").getPath();
        String v146 = apk(apks, "update-146.apk").getPath();
        String other = apk(apks, "other-146.apk").getPath();
        // installed: com.belvoto 145 (the manifest's versionCode)
        assertEquals(ApkFile.ApkFlag.CURRENT, flag(v145));
        assertEquals(ApkFile.ApkFlag.UPDATE, flag(v146));
        assertEquals(ApkFile.ApkFlag.NEW, flag(other));
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.other";
        pi.versionCode = 147;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        assertEquals(ApkFile.ApkFlag.OLD, flag(other));
    }

    private ApkFile.ApkFlag flag(String path) {
        for (ApkFile apk : IntentHelper.queryInstalledApks(app.getPackageManager())) {
            if (apk.path.equals(path)) {
                return apk.flag;
            }
        }
        fail("no entry for " + path);
        return null;
    }
}
