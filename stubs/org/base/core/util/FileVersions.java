// Stand-in for the maker's config-file version reader. One class for org.base.core.util.FileVersions,
// org.common.lib.utils.FileVersionUtils, org.common.config.util.RevisionUtils and
// org.common.sdk.utils.FileSignature (callers point here).
// A config file "<name>" carries its version in a sidecar "<name>.sig": the decimal int and a newline
// (written by update/cache/CacheMover).
package org.base.core.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileVersions {
    private FileVersions() {
    }

    /** Version in assets "<name>.sig"; 0 when the asset has none. */
    public static int getAssetVersion(Context context, String name) {
        try {
            return readInt(context.getAssets().open(name + ".sig"), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Version in "<path>.sig". With sigOnly false the data file itself must exist, else -1 (so a
     * bundled asset wins); a data file without .sig has version 0. With sigOnly true only the .sig is read.
     */
    public static int getFileVersion(String path, boolean sigOnly) {
        if (!sigOnly && !new File(path).isFile()) {
            return -1;
        }
        File sig = new File(path + ".sig");
        if (!sig.isFile()) {
            return sigOnly ? -1 : 0;
        }
        try {
            return readInt(new FileInputStream(sig), 0);
        } catch (Exception e) {
            return sigOnly ? -1 : 0;
        }
    }

    private static int readInt(InputStream in, int def) throws Exception {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            return line == null ? def : Integer.parseInt(line.trim());
        } finally {
            in.close();
        }
    }
}
