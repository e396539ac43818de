// Stand-in for the maker's digest helper. One class for org.base.core.util.Digests and
// org.common.sdk.utils.FileHasher.hash (callers point here). Returns raw digest bytes, null on failure.
package org.base.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.base.core.utils.StreamUtils;

public final class Digests {
    private Digests() {
    }

    public static byte[] digestFile(String algorithm, File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return digestStream(algorithm, in);
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /** Digest of the rest of the stream (not closed). */
    public static byte[] digestStream(String algorithm, InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
