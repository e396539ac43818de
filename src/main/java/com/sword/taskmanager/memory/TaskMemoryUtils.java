package com.sword.taskmanager.memory;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device memory in KB from /proc/meminfo.
 */
public final class TaskMemoryUtils {

    public static long getTotalMemory() {
        return read("MemTotal:");
    }

    public static long getAvailableMemory() {
        long available = read("MemAvailable:");
        return available > 0 ? available : read("MemFree:");
    }

    public static long getUsedMemory() {
        return getTotalMemory() - getAvailableMemory();
    }

    /** Used share, 0..1. */
    public static float getUsedRatio(long total, long available) {
        if (total <= 0) {
            return 0f;
        }
        return (total - available) / (float) total;
    }

    /** used / total, 0..1. */
    public static float getPercent(long used, long total) {
        if (total <= 0) {
            return 0f;
        }
        return used / (float) total;
    }

    private static long read(String field) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(field)) {
                    return Long.parseLong(line.substring(field.length()).replace("kB", "").trim());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return 0L;
    }
}
