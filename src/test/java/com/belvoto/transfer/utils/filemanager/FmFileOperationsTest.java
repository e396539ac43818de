package com.belvoto.transfer.utils.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvoto.transfer.utils.DiskScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The file operations the file manager rests on: the `ls -l` reader, pasting (conflicts, folders,
 * the count it reports), deleting folder trees.
 */
@RunWith(RobolectricTestRunner.class)
public class FmFileOperationsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lsLinesFromToolboxToyboxAndGnuBecomeEntries() {
        List<String> lines = Arrays.asList(
                "total 24",
                "drwxrwx--x root     sdcard_rw          2014-01-01 00:00 Alarms",
                "-rw-rw---- root     sdcard_rw     1234 2014-02-03 04:05 a b.txt",
                "lrwxrwxrwx root     root               2014-01-01 00:00 sdcard -> /storage/emulated/legacy",
                "drwxrwx--x 2 root sdcard_rw 4096 2016-01-01 00:00 DCIM",
                "-rw-r--r-- 1 u0_a1 u0_a1 77 2016-05-06 07:08 notes.txt",
                "-rw-r--r-- 1 user group 5 Dec 16  2025 old file.txt",
                "ls: ./x: Permission denied",
                "");
        List<ShellFileEntry> files = FileListParser.parse(null, "/sdcard", lines).files;

        HashMap<String, ShellFileEntry> byName = new HashMap<>();
        for (ShellFileEntry entry : files) {
            byName.put(entry.getName(), entry);
        }
        assertEquals(6, files.size());
        assertTrue(byName.get("Alarms").isDirectory());
        assertEquals("/sdcard/Alarms", byName.get("Alarms").path);
        assertEquals(1234, byName.get("a b.txt").getSize());
        assertEquals('l', byName.get("sdcard").type);
        assertTrue(byName.get("DCIM").isDirectory());
        assertEquals(77, byName.get("notes.txt").getSize());
        Calendar mtime = Calendar.getInstance();
        mtime.setTimeInMillis(byName.get("notes.txt").getLastModified());
        assertEquals(2016, mtime.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, mtime.get(Calendar.MONTH));
        assertEquals(8, mtime.get(Calendar.MINUTE));
        mtime.setTimeInMillis(byName.get("old file.txt").getLastModified());
        assertEquals(2025, mtime.get(Calendar.YEAR));
        assertEquals(16, mtime.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void pasteOntoAnExistingFileNeedsOverwrite() throws IOException {
        File src = write(new File(tmp.newFolder("from"), "a.txt"), "new");
        File dstDir = tmp.newFolder("to");
        File existing = write(new File(dstDir, "a.txt"), "old");
        FileItem item = new FileTarget(null, src);
        FileItem target = new FileTarget(null, new FileTarget(null, dstDir), item.getPasteName());

        Recorder refused = paste(item, target);
        assertNotNull(refused.error);
        assertEquals("old", read(existing));

        item.overwrite = true;
        Recorder replaced = paste(item, target);
        assertNull(replaced.error);
        assertEquals("new", read(existing));
        assertEquals(Arrays.asList(existing.getPath()), replaced.pasted);
        assertFalse(item.overwrite);

        // A file pasted onto itself is refused, and stays as it was.
        item.overwrite = true;
        assertNotNull(paste(item, new FileTarget(null, src)).error);
        assertEquals("new", read(src));
    }

    @Test
    public void folderPasteMergesAndReportsEachFile() throws IOException {
        File src = tmp.newFolder("album");
        write(new File(src, "x.txt"), "x");
        new File(src, "empty").mkdir();
        write(new File(src, "deep/y.txt"), "y");
        File dst = new File(tmp.newFolder("backup"), "album");
        write(new File(dst, "z.txt"), "z");
        FileItem item = new FileTarget(null, src);
        ArrayList<FileItem> clipboard = new ArrayList<>();
        clipboard.add(item);

        Recorder r = paste(item, new FileTarget(null, dst));

        assertNull(r.error);
        assertEquals(new DiskScanner().getFilesCountInDirs(clipboard), r.finished.size());
        assertEquals("x", read(new File(dst, "x.txt")));
        assertEquals("y", read(new File(dst, "deep/y.txt")));
        assertTrue(new File(dst, "empty").isDirectory());
        assertEquals("z", read(new File(dst, "z.txt")));
        assertEquals(Arrays.asList(dst.getPath()), r.pasted);

        // Into its own subfolder: the copy takes what was there before and ends.
        assertNull(paste(item, new FileTarget(null, new File(src, "deep/album"))).error);
        assertEquals("y", read(new File(src, "deep/album/deep/y.txt")));
        assertFalse(new File(src, "deep/album/deep/album").exists());
    }

    @Test
    public void deleteRemovesTheTreeButNotWhatALinkPointsTo() throws Exception {
        File outside = write(new File(tmp.newFolder("outside"), "keep.txt"), "k");
        File dir = tmp.newFolder("trash");
        write(new File(dir, "a/b/c.txt"), "c");
        Files.createSymbolicLink(new File(dir, "link").toPath(), outside.getParentFile().toPath());
        final boolean[] result = new boolean[2];

        new FileTarget(null, dir).delete(new FileItem.OperationCallback() {
            @Override
            public void onSuccess() {
                result[0] = result[1] = true;
            }

            @Override
            public void onFailure() {
                result[0] = true;
            }
        });
        for (int i = 0; i < 500 && !result[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(result[1]);
        assertFalse(dir.exists());
        assertEquals("k", read(outside));
    }

    private static Recorder paste(FileItem item, FileItem target) {
        Recorder recorder = new Recorder();
        item.pasteTo(target, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    static final class Recorder implements FileItem.PasteCallback {
        final ArrayList<String> pasted = new ArrayList<>();
        final ArrayList<String> finished = new ArrayList<>();
        Exception error;

        @Override
        public void onPasted(FileItem target) {
            pasted.add(target.path);
        }

        @Override
        public void onFinished(FileItem source) {
            finished.add(source.path);
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
