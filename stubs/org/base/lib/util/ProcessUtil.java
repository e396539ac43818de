// Stand-in for the maker's org.base.lib.util.ProcessUtil: name of the current process
// (Application.getProcessName(), API 28+; /proc/self/cmdline before).
package org.base.lib.util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;

import org.base.core.utils.StreamUtils;

public final class ProcessUtil {
    private ProcessUtil() {
    }

    public static String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[256];
            int n = in.read(buf);
            int len = 0;
            while (len < n && buf[len] != 0) {
                len++;
            }
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
