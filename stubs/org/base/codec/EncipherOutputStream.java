// Stand-in for the maker's protocol writer (org.base.codec.EncipherOutputStream). The one writer type of the
// report/update protocol; the wire format is defined here and read back by DecipherInputStream and by the
// replacement server (stubs/server). Big-endian numbers; a string or byte array is an int length (-1 for null)
// followed by its bytes (UTF-8 for strings). Writes straight through (no buffering): callers don't flush.
package org.base.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class EncipherOutputStream {

    /** Tags of a typed object list, as read by the update reply parser. */
    public static final int LIST = 8, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, STRING = 5, BYTES = 6, STRINGS = 7;

    private final DataOutputStream out;

    public EncipherOutputStream(OutputStream os) {
        out = new DataOutputStream(os);
    }

    public void write(byte v) throws IOException { out.writeByte(v); }

    public void write(short v) throws IOException { out.writeShort(v); }

    public void write(int v) throws IOException { out.writeInt(v); }

    public void write(long v) throws IOException { out.writeLong(v); }

    public void write(String s) throws IOException { writeString(s); }

    public void write(byte[] b) throws IOException { writeBytes(b); }

    public void writeInt(int v) throws IOException { out.writeInt(v); }

    public void writeString(String s) throws IOException {
        writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    public void writeStrings(String[] values) throws IOException {
        out.writeShort(values == null ? -1 : values.length);
        if (values != null) {
            for (String s : values) {
                writeString(s);
            }
        }
    }

    /** A typed list: tag 8, short count, then each element as a type tag and its value. */
    public void writeObjects(Object[] values) throws IOException {
        out.writeByte(LIST);
        out.writeShort(values.length);
        for (Object v : values) {
            if (v instanceof Byte) { out.writeByte(BYTE); out.writeByte((Byte) v); }
            else if (v instanceof Short) { out.writeByte(SHORT); out.writeShort((Short) v); }
            else if (v instanceof Integer) { out.writeByte(INT); out.writeInt((Integer) v); }
            else if (v instanceof Long) { out.writeByte(LONG); out.writeLong((Long) v); }
            else if (v instanceof String) { out.writeByte(STRING); writeString((String) v); }
            else if (v instanceof String[]) { out.writeByte(STRINGS); writeStrings((String[]) v); }
            else { out.writeByte(BYTES); writeBytes((byte[]) v); }
        }
    }

    public void flush() throws IOException { out.flush(); }
}
