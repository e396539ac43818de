// Stand-in for the maker's file helper org.common.lib.utils.FileOperations: recursive delete.
package org.common.lib.utils;

import java.io.File;
import java.io.IOException;

public final class FileOperations {
    private FileOperations() {
    }

    /** Deletes a file or a folder with its contents; throws when something stays. */
    public static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file);
        }
    }
}
