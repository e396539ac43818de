package com.belvoto.imageloader.core;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A size-bounded disk cache holding one stream per key, kept by the served DiskLruCache.
 * Keys must be disk-safe ([a-z0-9_-]{1,64}); ImageCache.toDiskKey makes them.
 */
public final class DiskCache {

    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File directory, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, maxSize));
    }

    /**
     * Returns null when there is no readable entry for the key.
     */
    public DiskSnapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new DiskSnapshot(snapshot.getInputStream(0));
    }

    /**
     * Returns null when another edit of the key is in progress.
     */
    public DiskEditor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new DiskEditor(editor);
    }

    public boolean isClosed() {
        return cache.isClosed();
    }

    /**
     * Closes the cache and deletes all of its files.
     */
    public void delete() throws IOException {
        cache.delete();
    }

    public void flush() throws IOException {
        cache.flush();
    }

    public void close() throws IOException {
        cache.close();
    }

    public static final class DiskSnapshot {
        /**
         * The entry's value streams (one); each is a FileInputStream the caller closes.
         */
        public final InputStream[] streams;

        DiskSnapshot(InputStream stream) {
            this.streams = new InputStream[]{stream};
        }
    }

    public static final class DiskEditor {
        private final DiskLruCache.Editor editor;

        DiskEditor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream() throws IOException {
            return editor.newOutputStream(0);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }
}
