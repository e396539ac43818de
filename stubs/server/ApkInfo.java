// Part of the replacement for the maker's servers (stubs/server): reads package name, versionCode and
// versionName from an APK's binary AndroidManifest.xml, plus the file's size and MD5.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkInfo {
    private static final int ATTR_VERSION_CODE = 0x0101021b, ATTR_VERSION_NAME = 0x0101021c;

    public final File file;
    public String packageName;
    public int versionCode = -1;
    public String versionName;
    public byte[] md5;

    private ApkInfo(File file) {
        this.file = file;
    }

    /** Null when the file is no APK with a readable manifest. */
    public static ApkInfo read(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) {
                return null;
            }
            ApkInfo info = new ApkInfo(file);
            try (InputStream in = zip.getInputStream(e)) {
                info.parseManifest(readAll(in));
            }
            info.md5 = md5(file);
            return info.packageName == null ? null : info;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    /** Walks the chunks of the binary XML up to the first start tag (manifest) and reads its attributes. */
    private void parseManifest(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = new String[0];
        int[] resIds = new int[0];
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= data.length) {
            int type = b.getShort(pos) & 0xffff, headerSize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0001) {
                strings = readStringPool(b, pos, headerSize);
            } else if (type == 0x0180) {
                resIds = new int[(size - headerSize) / 4];
                for (int i = 0; i < resIds.length; i++) {
                    resIds[i] = b.getInt(pos + headerSize + i * 4);
                }
            } else if (type == 0x0102) {
                int ext = pos + 16, attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) {
                    int a = ext + attrStart + i * attrSize;
                    int nameIdx = b.getInt(a + 4), raw = b.getInt(a + 8), dataType = b.get(a + 15) & 0xff, value = b.getInt(a + 16);
                    String name = nameIdx >= 0 && nameIdx < strings.length ? strings[nameIdx] : "";
                    int resId = nameIdx >= 0 && nameIdx < resIds.length ? resIds[nameIdx] : 0;
                    String str = raw >= 0 && raw < strings.length ? strings[raw]
                            : (dataType == 3 && value >= 0 && value < strings.length ? strings[value] : null);
                    if ("package".equals(name)) {
                        packageName = str;
                    } else if ("versionCode".equals(name) || resId == ATTR_VERSION_CODE) {
                        versionCode = str != null ? Integer.parseInt(str) : value;
                    } else if ("versionName".equals(name) || resId == ATTR_VERSION_NAME) {
                        versionName = str;
                    }
                }
                return;
            }
            pos += size;
        }
    }

    private static String[] readStringPool(ByteBuffer b, int pos, int headerSize) {
        int count = b.getInt(pos + 8), flags = b.getInt(pos + 16), start = pos + b.getInt(pos + 20);
        boolean utf8 = (flags & 0x100) != 0;
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            int p = start + b.getInt(pos + headerSize + i * 4);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int len = b.get(p) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff);
                    p++;
                }
                p++;
                byte[] s = new byte[len];
                for (int j = 0; j < len; j++) {
                    s[j] = b.get(p + j);
                }
                out[i] = new String(s, StandardCharsets.UTF_8);
            } else {
                int len = b.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff);
                    p += 2;
                }
                p += 2;
                char[] s = new char[len];
                for (int j = 0; j < len; j++) {
                    s[j] = b.getChar(p + j * 2);
                }
                out[i] = new String(s);
            }
        }
        return out;
    }
}
