package com.belvoto.transfer.utils.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvoto.transfer.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A file or folder of the file manager, known by its path. It travels in Bundles, so the context is
 * transient. Listing, renaming, deleting and pasting report through callbacks posted to the main
 * looper.
 */
public abstract class FileItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    public transient Context context;
    /**
     * Name to paste under; null means the item's own name.
     */
    public String pasteName;
    /**
     * Lets a paste replace an existing file of the same name.
     */
    public boolean overwrite;

    public interface ListCallback {
        void onListed(FileItem[] files);
    }

    public interface OperationCallback {
        void onSuccess();

        void onFailure();
    }

    public interface PasteCallback {
        /**
         * Once per pasted item, after all its content is copied, with the item created.
         */
        void onPasted(FileItem target);

        /**
         * Once per copied file, and per empty folder.
         */
        void onFinished(FileItem source);

        /**
         * Once, when the paste stops on an error.
         */
        void onError(Exception e);
    }

    protected FileItem(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return new File(path).getName();
    }

    public String getPasteName() {
        return pasteName != null ? pasteName : getName();
    }

    public File getFile() {
        return new File(path);
    }

    public boolean exists() {
        return getFile().exists();
    }

    public boolean isDirectory() {
        return getFile().isDirectory();
    }

    public boolean isFile() {
        return getFile().isFile();
    }

    public long getSize() {
        return getFile().length();
    }

    public long getLastModified() {
        return getFile().lastModified();
    }

    /**
     * @return the folder holding this item, or null for the root
     */
    public FileItem getParent() {
        String parent = getFile().getParent();
        return parent == null ? null : new FileTarget(context, parent);
    }

    /**
     * Lists the folder now; names starting with a dot are left out unless showHidden.
     */
    public List<FileItem> listFiles(boolean showHidden, FileFilter filter) {
        ArrayList<FileItem> result = new ArrayList<>();
        File[] children = getFile().listFiles();
        if (children == null) {
            return result;
        }
        for (File child : children) {
            if (!showHidden && child.getName().startsWith(".")) {
                continue;
            }
            FileItem item = new FileTarget(context, child);
            if (filter == null || filter.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public void listFilesAsync(final boolean showHidden, final ListCallback callback) {
        new Thread("FileItem-list") {
            @Override
            public void run() {
                List<FileItem> files = listFiles(showHidden, null);
                final FileItem[] array = files.toArray(new FileItem[files.size()]);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onListed(array);
                    }
                });
            }
        }.start();
    }

    /**
     * Counts below dir: the folders if countDirs, else the files; or, with sumSize, adds up the
     * files' sizes.
     */
    public long countContent(File dir, boolean countDirs, boolean sumSize) {
        long total = 0;
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (countDirs && !sumSize) {
                    total++;
                }
                total += countContent(child, countDirs, sumSize);
            } else if (sumSize) {
                total += child.length();
            } else if (!countDirs) {
                total++;
            }
        }
        return total;
    }

    public static String sizeToString(long bytes) {
        return CommonUtils.formatFileSize(bytes);
    }

    /**
     * On success this item takes the target's path.
     */
    public void renameTo(FileItem target, final OperationCallback callback) {
        final boolean ok = getFile().renameTo(target.getFile());
        if (ok) {
            path = target.path;
            pasteName = null;
        }
        report(callback, ok);
    }

    /**
     * Deletes the file, or the folder with everything in it, on a worker thread.
     */
    public void delete(final OperationCallback callback) {
        new Thread("FileItem-delete") {
            @Override
            public void run() {
                report(callback, deleteTree(getFile()));
            }
        }.start();
    }

    /** Hands the outcome to the callback (if any) on the main thread. */
    private static void report(final OperationCallback callback, final boolean ok) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    private static boolean deleteTree(File file) {
        // A link is removed itself; what it points to stays.
        File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Copies this file or folder to target on the calling thread. A folder is merged into an
     * existing folder; an existing file is replaced only when overwrite is set, else the paste
     * stops with an error.
     */
    public void pasteTo(final FileItem target, final PasteCallback callback) {
        try {
            File src = getFile();
            File dst = target.getFile();
            if (!src.exists()) {
                throw new IOException("No such file: " + path);
            }
            if (src.getCanonicalFile().equals(dst.getCanonicalFile())) {
                throw new IOException("Source and destination are the same: " + path);
            }
            // The source tree is read before anything is written, so a copy into its own
            // subfolder ends.
            ArrayList<File> entries = new ArrayList<>();
            collect(src, entries, new HashSet<String>());
            String srcRoot = src.getPath();
            for (File entry : entries) {
                File out = new File(dst.getPath() + entry.getPath().substring(srcRoot.length()));
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Cannot create folder " + out);
                    }
                    String[] content = entry.list();
                    if (content != null && content.length > 0) {
                        continue;
                    }
                } else {
                    if (out.exists() && (out.isDirectory() || !overwrite)) {
                        throw new IOException("File exists: " + out);
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create folder " + parent);
                    }
                    copyFile(entry, out);
                }
                final FileItem done = entry == src ? this : new FileTarget(context, entry);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(done);
                    }
                });
            }
            pasteName = null;
            overwrite = false;
            final FileItem created = new FileTarget(context, dst);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPasted(created);
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    private static void collect(File file, ArrayList<File> out, HashSet<String> seen) throws IOException {
        out.add(file);
        // Each real folder is entered once, so links back up the tree end.
        File[] children = file.isDirectory() && seen.add(file.getCanonicalPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                collect(child, out, seen);
            }
        }
    }

    private static boolean isLink(File file) {
        try {
            File parent = file.getParentFile();
            File inCanonicalParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        to.setLastModified(from.lastModified());
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileItem && path != null && path.equals(((FileItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
