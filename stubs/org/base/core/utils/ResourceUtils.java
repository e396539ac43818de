// Stand-in for the maker's config-resource opener (org.base.core.utils.ResourceUtils): opens the newer of
// files/<name> and assets/<name>, compared by their .sig versions (org.base.core.util.FileVersions).
package org.base.core.utils;

import android.content.Context;

import org.base.core.util.FileVersions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static InputStream openInputStream(Context context, String name) throws IOException {
        File file = context.getFileStreamPath(name);
        if (FileVersions.getAssetVersion(context, name) > FileVersions.getFileVersion(file.getAbsolutePath(), false)) {
            return context.getAssets().open(name);
        }
        return new FileInputStream(file);
    }
}
