package org.galvalor.sdk.device;

import android.os.Environment;
import android.os.StatFs;

import java.io.RandomAccessFile;

/**
 * Storage and CPU readings of the device (also named org.galvalor.sdk.storage.MemoryUtils;
 * callers point here).
 */
public final class MemoryUtils {
    private static long lastTotal;
    private static long lastIdle;

    /** Used share of the data partition, 0..100. */
    public static float getStoragePercent() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long total = stat.getTotalBytes();
            if (total <= 0) {
                return 0f;
            }
            return (total - stat.getAvailableBytes()) * 100f / total;
        } catch (Exception e) {
            return 0f;
        }
    }

    /** CPU busy share, 0..100, since the previous reading (or over 100 ms); 0 where /proc/stat is closed. */
    public static synchronized float getCpuUsage() {
        long[] first = readCpu();
        if (first == null) {
            return 0f;
        }
        if (lastTotal == 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            lastTotal = first[0];
            lastIdle = first[1];
            first = readCpu();
            if (first == null) {
                return 0f;
            }
        }
        long total = first[0] - lastTotal;
        long idle = first[1] - lastIdle;
        lastTotal = first[0];
        lastIdle = first[1];
        if (total <= 0) {
            return 0f;
        }
        return (total - idle) * 100f / total;
    }

    /** {total jiffies, idle jiffies} from the first line of /proc/stat. */
    private static long[] readCpu() {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile("/proc/stat", "r");
            String[] parts = file.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[]{total, idle};
        } catch (Exception e) {
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
