/*
 * Runs once per finished download: checks the optional MD5, swaps the file into place and, on
 * success, writes the signature beside it and broadcasts the cache path under ex_fn. A mismatching
 * MD5 deletes the download and ends without a broadcast.
 */
package com.belvoto.transfer.update.cache;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.base.core.util.Digests;

/**
 * Moves a downloaded file to its target path and writes its signature file.
 */
public class CacheMover implements Runnable {
    private static final String tag = CacheMover.class.getSimpleName();
    private final Context context;
    private final String localPath;
    private final CachePath cachePath;

    public CacheMover(Context context, String localPath, CachePath cachePath) {
        this.context = context;
        this.localPath = localPath;
        this.cachePath = cachePath;
    }

    @Override
    public void run() {
        boolean broadcast = true;

        // Without an expected MD5 the download is accepted without a digest check.
        if (cachePath.expectedMd5 != null) {
            final File tempFile = new File(localPath);
            final byte bys[] = Digests.digestFile("MD5", tempFile);

            if (!Arrays.equals(cachePath.expectedMd5, bys)) {
                tempFile.delete();
                return;
            }
        }

        final String filePath = cachePath.file.getAbsolutePath();
        // An existing file is first renamed to a .tmp backup so it can be restored if moving the
        // download fails; the backup is deleted only after the new file is in place.
        if (cachePath.file.exists()) {
            final File bakFile = new File(filePath + ".tmp");

            // broadcast doubles as the success flag: if the old file cannot be renamed, both files
            // stay as they were and nothing is sent.
            broadcast = cachePath.file.renameTo(bakFile);
            if (broadcast) {
                final File tempFile = new File(localPath);
                broadcast = tempFile.renameTo(cachePath.file);
                if (broadcast) {
                    bakFile.delete();
                    writeSignature(filePath, cachePath.signature);
                } else {
                    bakFile.renameTo(cachePath.file);
                }
            }
        } else {
            final File tempFile = new File(localPath);
            broadcast = tempFile.renameTo(cachePath.file);
            if (broadcast) {
                writeSignature(filePath, cachePath.signature);
            }
        }

        if (broadcast) {
            String fileName = cachePath.path;
            Intent intent = new Intent("com.apus.launcher.action.FUD");
            intent.putExtra("ex_fn", fileName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Writes the signature as decimal text and a newline to the path plus .sig; write errors are
     * ignored.
     */
    private static void writeSignature(String path, int s) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path + ".sig");
            fos.write((s + "\n").getBytes());
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
        }
    }
}
