package com.belvoto.transfer.net;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.format.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

import com.belvoto.transfer.update.download.DownloadItem;
import com.belvoto.transfer.update.cache.CacheCleaner;

import org.base.codec.DecipherInputStream;
import org.base.codec.EncipherOutputStream;
import org.base.core.util.Digests;
import org.shared.core.util.PackageHelper;
import org.base.core.util.FileVersions;
import org.report.core.util.SettingsStore;

/**
 * Update check. Reports the app's own APK and each data file that has a .sig companion, with
 * version and MD5, then handles the per-file update messages in the reply.
 */
public class SignatureSyncRequest implements ClientRequest {
    private final static String TAG = SignatureSyncRequest.class.getSimpleName();

    private final Context context;
    private final boolean forceCheck;
    private final int mode;

    /**
     * Filled by collectPackageFiles during writeTo, and its name is used in readFrom, so writeTo
     * must run first on the same instance.
     */
    private final FileEntry apkEntry = new FileEntry();
    private final FilenameFilter sigFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".sig");
        }
    };
    private final LinkedList<DownloadItem> pendingRequests = new LinkedList<>();

    public SignatureSyncRequest(Context context, boolean forceCheck, int mode) {
        this.context = context;
        this.forceCheck = forceCheck;
        this.mode = mode;
    }

    @Override
    public final boolean shouldSend() {
        // 非强制模式下，距上次检查超过一小时才发送
        return !forceCheck && System.currentTimeMillis() - SettingsStore.getLong(context, "last_check_update", 0L) > DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public final int getType() {
        return 101;
    }

    /**
     * 请求的数据格式：
     * type + [filename + versionCode + md5(Optional)]
     * 第一个文件就是程序自身的安装包
     */
    @Override
    public final void writeTo(OutputStream os) throws IOException {
        final EncipherOutputStream eos = new EncipherOutputStream(os);
        eos.writeInt(getType());
        // One serialized FileEntry per element, with the APK entry first. If hashing the APK
        // throws, the list stays empty and zero entries are sent.
        final ArrayList<byte[]> ary = new ArrayList<byte[]>();

        // 收集失败时仍发送已收集到的数据
        try {
            // Only failures on the APK fields get this far; per-file failures are swallowed inside
            // collectPackageFiles.
            collectPackageFiles(ary);
        }catch(Exception e) {
        }

        eos.writeObjects(ary.toArray());
    }

    @Override
    public final void readFrom(DecipherInputStream eis) throws IOException {
        Object[] request = null;
        // The reply is one tagged list: tag 8, a short count, then for each element a one-byte
        // type tag followed by its value.
        final int type = eis.input.read();
        // read() returns -1 at end of stream, which also fails this check.
        if(type != 8) {
            throw new IOException(String.format(Locale.US, "Invalid type %d, expected %d", type, 8));
        }
        final short argc = eis.input.readShort();
        // A zero or negative count leaves request null, so the loop is skipped and nothing is
        // handled.
        if(argc > 0) {
            request = new Object[argc];
        }
        for(int i = 0; i < argc; i++) {
            final int argType = eis.input.read();
            switch (argType) {
                case 1: {
                    request[i] = (byte) eis.input.read();
                    break;
                }
                case 2: {
                    request[i] = eis.input.readShort();
                    break;
                }
                case 3: {
                    request[i] = eis.input.readInt();
                    break;
                }
                case 4: {
                    request[i] = eis.input.readLong();
                    break;
                }
                case 5: {
                    request[i] = eis.readRawString();
                    break;
                }
                case 6: {
                    request[i] = eis.readRawBytes();
                    break;
                }
                case 7: {
                    String[] ary = null;
                    // A zero or negative length stores null, not an empty array.
                    short len = eis.input.readShort();
                    if(len > 0) {
                        ary = new String[len];
                        for(int j = 0; j < len; j++) {
                            ary[j] = eis.readRawString();
                        }
                    }
                    request[i] = ary;
                    break;
                }
                default: {
                    throw new IOException("Unsupported object type " + argType);
                }
            }
        }

        if(request != null && request.length > 0) {
            try {
                final Object obj = request[0];
                // Later elements are cast to byte[] too. A ClassCastException on a mixed list is
                // swallowed, and downloads queued before it are kept.
                if(obj instanceof byte[]) {
                    // 第一项对应应用自身的安装包
                    UpdateMessages.handleUpdateMessage(context, (byte[])request[0], apkEntry.name, mode);
                    for (int i = 1; i < request.length; i++) {
                        UpdateMessages.queueDownload(context, (byte[]) request[i], pendingRequests);
                    }
                }
            }catch(Exception e) {
            }
        }

        // Queued downloads run on CacheCleaner's shared executor, so readFrom does not wait for
        // them.
        if(!pendingRequests.isEmpty()) {
            final CacheCleaner cc = new CacheCleaner(context, pendingRequests);
            CacheCleaner.executor.submit(cc);
        }
    }

    private void collectPackageFiles(ArrayList<byte[]> ary) throws Exception {
        // The installed APK is hashed so the entry identifies this exact build.
        apkEntry.name = context.getPackageCodePath();
        apkEntry.version = PackageHelper.getVersionCode(context);
        apkEntry.md5 = Digests.digestFile("MD5", new File(apkEntry.name));
        byte[] bin = null;
        try {
            bin = apkEntry.serialize();
        }catch(IOException e) {}
        // If the APK entry cannot be serialized, nothing is reported, not even the .sig files.
        if(bin != null) {
            ary.add(bin);
            final HashSet<String> set = new HashSet<String>();
            final AssetManager assets = context.getAssets();
            String[] names = null;
            try {
                names = assets.list("");
            }catch(IOException e) {}
            if(names != null) {
                for(String name : names) {
                    // 资源中以 .sig 结尾的文件
                    if(name.endsWith(".sig")) {
                        // Strips the 4-character ".sig" suffix, for example "rules.dat.sig"
                        // becomes "rules.dat".
                        name = name.substring(0, name.length() - 4);
                        // 资源中的版本比本地文件新时才上报
                        File file = context.getFileStreamPath(name);
                        final int assetVersion = FileVersions.getAssetVersion(context, name);
                        // Reported only when the bundled copy is newer than the local file. Such
                        // names go into set so the local scan below skips them, keeping one entry
                        // per name.
                        if(assetVersion > FileVersions.getFileVersion(file.getAbsolutePath(), false)) {
                            set.add(name);
                            InputStream in = null;
                            try {
                                final FileEntry entry = new FileEntry();
                                entry.name = name;
                                entry.version = assetVersion;
                                in = assets.open(entry.name);
                                entry.md5 = Digests.digestStream("MD5", in);
                                ary.add(entry.serialize());
                            }catch(Exception e) {
                            } finally {
                                if (in != null) try {
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }

            // 本地已有且尚未上报的 .sig 文件
            final File[] files = context.getFilesDir().listFiles(sigFilter);
            // listFiles returns null when the directory cannot be read; then no local entries are
            // added.
            if(files != null && files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    name = name.substring(0, name.length() - 4);
                    if(!set.contains(name)) {
                        // The entry describes the data file beside the .sig, not the .sig itself.
                        // If that file is missing, md5 stays null but the entry is still sent with
                        // its version.
                        file = new File(file.getParentFile(), name);
                        try {
                            final FileEntry entry = new FileEntry();
                            entry.name = name;
                            entry.version = FileVersions.getFileVersion(file.getAbsolutePath(), true);
                            if(file.isFile()) {
                                entry.md5 = Digests.digestFile("MD5", file);
                            }
                            ary.add(entry.serialize());
                        }catch(Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * Per-file record. The write order in serialize (name, version, md5) is its byte layout.
     */
    private final class FileEntry {
        public String name;
        public int version;
        public byte[] md5;

        final byte[] serialize() throws IOException {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final EncipherOutputStream eos = new EncipherOutputStream(baos);
            eos.writeString(name);
            eos.writeInt(version);
            eos.writeBytes(md5);
            // Pushes any bytes still buffered in the encoding stream into baos before they are
            // copied out.
            eos.flush();
            return baos.toByteArray();
        }
    }
}
