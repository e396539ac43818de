/*
 * Resolves a cache entry's path string to a File and records whether it lies in the app's private
 * files directory. Absolute paths are used as given; a path starting with a recognised {$...}
 * prefix is resolved against the matching Android directory; anything else goes under getFilesDir
 * and is marked internal. size, signature and the hash arrays are left for callers to set and are
 * read by CacheCleaner and CacheMover.
 */
package com.belvoto.transfer.update.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class CachePath {
    public final byte type;
    public final String path;
    public final String name;
    public final File file;
    public final boolean internal;
    public int size;
    public int signature;
    public byte[] expectedHash;
    public byte[] expectedMd5;

    public CachePath(Context context, String data, byte type, String name) {
        this.path = data;
        this.type = type;
        this.name = name;
        if (data.startsWith("/")) {
            this.file = new File(data);
            this.internal = false;
        } else {
            String va = data;
            File dir = null;
            // Relative paths may start with "{$external}", "{$cache}", "{$obb}",
            // "{$externalFiles(type)}" or "{$internalFiles(name)}".
            if (va.startsWith("{$")) {
                // Example: for {$cache}img/a.png, di is 7, text is cache, and the file becomes
                // img/a.png under the cache directory.
                int di = va.indexOf("}", 2);
                if (di > 0) {
                    String text = va.substring(2, di);
                    int i = text.indexOf('(');
                    // i > 0 requires a name before the parenthesis; an unknown tag or a missing
                    // closing parenthesis leaves dir null, so the whole string falls back to an
                    // internal path.
                    if (i > 0) {
                        if (text.endsWith(")")) {
                            String arg = text.substring(i + 1, text.length() - 1);
                            String tag = text.substring(0, i);
                            if ("externalFiles".equals(tag)) {
                                dir = new File(context.getExternalFilesDir(arg), va.substring(++di));
                            } else if ("internalFiles".equals(tag)) {
                                dir = new File(context.getDir(arg, Context.MODE_PRIVATE), va.substring(++di));
                            }
                        }
                    } else if ("external".equals(text)) {
                        dir = new File(Environment.getExternalStorageDirectory(), va.substring(++di));
                    } else if ("cache".equals(text)) {
                        dir = new File(context.getCacheDir(), va.substring(++di));
                    } else if ("obb".equals(text)) {
                        dir = new File(context.getObbDir(), va.substring(++di));
                    }
                }
            }
            if (dir != null) {
                this.file = dir;
                this.internal = false;
            } else {
                this.file = new File(context.getFilesDir(), data);
                this.internal = true;
            }
        }
    }

    @Override
    public final String toString() {
        return null;
    }
}
