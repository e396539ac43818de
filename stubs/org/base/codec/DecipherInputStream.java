// Stand-in for the maker's protocol reader (org.base.codec.DecipherInputStream): the one reader type of the
// report/update protocol, reading what EncipherOutputStream writes. Reads without buffering ahead, so
// several readers can take turns on one stream.
package org.base.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DecipherInputStream {

    /** The raw numbers of the stream (read, readShort, readInt, readLong). */
    public final DataInputStream input;

    public DecipherInputStream(InputStream in) {
        input = new DataInputStream(in);
    }

    public byte readByte() throws IOException { return input.readByte(); }

    public int readInt() throws IOException { return input.readInt(); }

    public byte[] readBytes() throws IOException {
        final int len = input.readInt();
        if (len < 0) {
            return null;
        }
        final byte[] b = new byte[len];
        input.readFully(b);
        return b;
    }

    public String readString() throws IOException {
        final byte[] b = readBytes();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public byte[] readRawBytes() throws IOException { return readBytes(); }

    public String readRawString() throws IOException { return readString(); }

    public void close() throws IOException { input.close(); }
}
