// Stand-in for the maker's stream helpers. One class for org.base.core.utils.StreamUtils,
// org.common.core.util.IoUtils.closeQuietly and the obfuscated org.a.a.e.e.a(InputStream,OutputStream)
// copy (callers point here).
package org.base.core.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Copies everything from in to out; returns the byte count. Neither stream is closed. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
