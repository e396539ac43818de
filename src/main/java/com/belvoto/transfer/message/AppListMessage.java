/*
 * Carries a list of installed apps (name, package name, version code) and an optional device
 * between peers, with app icons sent as a binary extra after the JSON body. fillJson and the
 * String constructor are the JSON pair; writeExtra and readExtra are the binary pair, and both
 * must walk apps in the same order because each icon is matched to its app only by position. On
 * receipt, readExtra stores each icon in the shared ImageCache disk cache under a package-name
 * key, the same key writeExtra looks up when an app has no Drawable.
 */
package com.belvoto.transfer.message;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.imageloader.core.DiskCache;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.transfer.utils.DrawableUtils;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.StreamReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListMessage extends Message2 {
    /**
     * Set only by the parsing constructor, and only when the body has a device object; while null,
     * fillJson writes no device key.
     */
    public Device device2;
    public ArrayList<AppInfo> apps;

    /**
     * Any entry missing name, packageName or versionCode throws JSONException; a body with no data
     * array leaves apps empty.
     */
    public AppListMessage(String msg) throws JSONException {
        super((byte) 0);
        apps = new ArrayList<>();
        JSONObject object = new JSONObject(msg);
        JSONArray dataArray = object.optJSONArray("data");
        if (dataArray != null) {
            int count = dataArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject appJson = dataArray.getJSONObject(i);
                AppInfo info = new AppInfo();
                info.name = appJson.getString("name");
                info.packageName = appJson.getString("packageName");
                info.versionCode = appJson.getInt("versionCode");
                apps.add(info);
            }

            // The device is read only inside the data branch, so a body without a data array gives
            // a null device2 even if it has a device key.
            JSONObject deviceJson = object.optJSONObject("device");
            if (deviceJson != null) {
                device2 = new Device(deviceJson);
            }
        }
    }

    /**
     * Copies the list's references into a new list; null gives an empty list, and device2 stays
     * null.
     */
    public AppListMessage(ArrayList<AppInfo> appInfos) {
        apps = new ArrayList<>();
        if (appInfos != null) {
            apps.addAll(appInfos);
        }
    }

    @Override
    public void fillJson(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        int count = apps.size();
        for (int i = 0; i < count; ++i) {
            AppInfo info = apps.get(i);
            JSONObject object = new JSONObject();
            object.put("name", info.name);
            object.put("packageName", info.packageName);
            object.put("versionCode", info.versionCode);
            array.put(object);
        }

        // An empty app list writes no data key, which the parsing constructor reads back as an
        // empty list.
        if (array.length() > 0) {
            json.put("data", array);
        }

        if (device2 != null) {
            JSONObject deviceJson = new JSONObject();
            device2.toJson(deviceJson);
            json.put("device", deviceJson);
        }
    }

    @Override
    protected void readExtra(StreamReader reader, long extraSize) throws IOException {
        // Zero extra bytes means no icon records follow, so nothing is read and imageKey stays
        // unset.
        if (extraSize == 0){
            return;
        }

        InputStream inputStream = reader.stream;

        // Event 27 is posted with the device and this message before any icon bytes are consumed.
        MessageBus.send(27, new MessageBus.MessageObj(null, device2, this));

        ImageCache imageCache = ImageCache.getInstance();
        System.currentTimeMillis();
        int count = apps.size();
        for (int i = 0; i < count; ++i) {
            AppInfo appInfo = apps.get(i);

            // Each icon record starts with an 8-byte length read through readLittleEndian; 0 means
            // that app has no icon, and one prefix must be read per app in list order.
            long size = reader.readLittleEndian(8);
            appInfo.imageKey = CacheKeys.buildPackageNameKey(appInfo.packageName);
            if (size > 0 && appInfo.imageKey != null) {
                if (size > 0 && inputStream != null) {
                    // The cache lock is held across lookup, edit and copy, so other code
                    // synchronizing on it never sees a half-written entry.
                    synchronized (imageCache.lock) {
                        if (imageCache.diskCache != null) {
                            String diskKey = ImageCache.toDiskKey(appInfo.imageKey);
                            DiskCache.DiskEditor editor = null;
                            OutputStream outputStream = null;
                            try {
                                DiskCache.DiskSnapshot snapshot = imageCache.diskCache.get(diskKey);
                                // Only a missing entry is written; if the key already exists, or
                                // no editor is given, the incoming bytes are read and dropped.
                                if (snapshot == null) {
                                    editor = imageCache.diskCache.edit(diskKey);
                                    if (editor != null) {
                                        outputStream = editor.newOutputStream();
                                    }
                                } else {
                                    // Releases the stream held by the snapshot, since the existing
                                    // entry is kept as it is.
                                    snapshot.streams[0].close();
                                }

                                // the icon bytes are always consumed, and only stored when an editor is open
                                byte[] buff = new byte[(int) Math.min(size, 4096L)];
                                int len = buff.length, writed = 0;
                                // The read length shrinks with the remaining size so the copy
                                // never reads past this icon: for 10000 bytes it reads 4096, 4096
                                // and 1808, then asks for 0 bytes, gets 0 and stops. A -1 at end
                                // of stream also ends the loop with size still positive.
                                while (((writed = inputStream.read(buff, 0, len)) > 0)) {
                                    size -= writed;
                                    if (outputStream != null) {
                                        outputStream.write(buff, 0, writed);
                                    }

                                    len = (int) ((size < 0) ? 0 : ((size > 4096L) ? 4096L : size));
                                }

                                // The entry is committed only after a full copy; a short copy
                                // is aborted so the key can be edited again, and an exception
                                // skips the commit.
                                if (editor != null) {
                                    if (size == 0) {
                                        editor.commit();
                                    } else {
                                        editor.abort();
                                    }
                                }
                            } catch (Exception e) {
                                // ignore the err, but consume the rest of this icon
                                try {
                                    // Drains what is left of this icon so the next app's length
                                    // prefix is read from the right place; size already excludes
                                    // bytes copied before the failure.
                                    byte[] skip = new byte[4096];
                                    int n;
                                    while (size > 0 && (n = inputStream.read(skip, 0, (int) Math.min(size, 4096L))) > 0) {
                                        size -= n;
                                    }
                                } catch (IOException ignored) {
                                    // ignore the err
                                }
                            } finally {
                                // Closes the editor's output stream whether the copy committed,
                                // aborted or threw.
                                try {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                } catch (IOException e) {
                                    // ignore the err
                                }
                            }
                        } else {
                            // Without a disk cache the icon is still read to its end and
                            // discarded, keeping the stream aligned for the next prefix.
                            try {
                                byte[] buff = new byte[(int) Math.min(size, 4096L)];
                                int len = buff.length, writed = 0;
                                while (((writed = inputStream.read(buff, 0, len)) > 0)) {
                                    size -= writed;
                                    len = (int) ((size < 0) ? 0 : ((size > 4096L) ? 4096L : size));
                                }
                            } catch (IOException e) {
                                // ignore the err
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the whole extra in memory because its total byte count is written ahead of it; each
     * app adds an 8-byte length and its image bytes, or just a length of 0 when no image is found.
     */
    @Override
    protected void writeExtra(OutputStream outputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = apps.size();
        for (int i = 0; i < count; ++i) {
            AppInfo info = apps.get(i);

            ByteArrayOutputStream jpgStream = null;

            Drawable drawable = info.icon;
            ImageCache imageCache = ImageCache.getInstance();
            // A Drawable on the entry is used before the cache; it is turned into a bitmap and
            // encoded as PNG at quality 100.
            if (drawable != null) {
                Bitmap bitmap = DrawableUtils.toBitmap(drawable);
                jpgStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, jpgStream);
            } else {
                // Otherwise the icon comes from the image cache under the same package-name key
                // readExtra stores under.
                String key = CacheKeys.buildPackageNameKey(info.packageName);
                InputStream is = imageCache.openStream(key);
                if (is != null) {
                    jpgStream = new ByteArrayOutputStream();
                    org.base.core.utils.StreamUtils.copy(is, jpgStream);
                    is.close();
                } else {
                    bos.write(StreamReader.longToBytes(0));
                }
            }

            if (jpgStream != null) {
                bos.write(StreamReader.longToBytes(jpgStream.size()));
                jpgStream.writeTo(bos);
                jpgStream.close();
            }
        }

        // The total length goes first, then the per-app records; an empty app list writes a total
        // of 0 and no records.
        outputStream.write(StreamReader.longToBytes(bos.size()));
        bos.writeTo(outputStream);
        bos.close();
    }

    @Override
    public int getType() {
        return 117;
    }

    @Override
    public String toString() {
        return "AppListMessage{" +
                "device=" + device2 +
                ", appInfos=" + apps +
                '}';
    }

    /**
     * Per-app record; icon is read only by writeExtra and imageKey is set only by readExtra.
     */
    public final static class AppInfo {
        public String name;
        public String packageName;
        public int versionCode;
        public Drawable icon;
        public String imageKey;

        /**
         * Entries are equal when their package names match, ignoring name, version and icon;
         * TextUtils.equals counts two null package names as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof AppInfo) {
                AppInfo another = (AppInfo) o;
                return TextUtils.equals(packageName, another.packageName);
            }

            return false;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "name='" + name + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", versionCode=" + versionCode +
                    '}';
        }
    }


}
