// Stand-in for the maker's reply decoding (org.report.io.DecodingInputStream): XORs each byte with the key.
package org.report.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends FilterInputStream {
    private final byte key;

    public DecodingInputStream(InputStream in, byte key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        final int c = in.read();
        return c < 0 ? c : (c ^ key) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            b[off + i] ^= key;
        }
        return n;
    }
}
