package app.util;

import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File and digest helpers of the bundled crash handler (app.crash).
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** Lower-case hex of the bytes; null for null. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** MD5 over the bytes of all signing certificates, in order. */
    public static byte[] digestSignatures(Signature[] signatures) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (Signature signature : signatures) {
            md.update(signature.toByteArray());
        }
        return md.digest();
    }

    /** MD5 hex of a file's content. */
    public static String digestFile(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    /** Copies src to dest, creating dest's folder. */
    public static void copyFile(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Drains a finished command's output and error streams and waits for it to end. */
    public static void saveProcessOutput(Process process) throws Exception {
        process.getOutputStream().close();
        drain(process.getInputStream());
        drain(process.getErrorStream());
        process.waitFor();
    }

    private static void drain(InputStream in) throws IOException {
        try {
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
                // discarded: the command writes its own output file
            }
        } finally {
            in.close();
        }
    }
}
