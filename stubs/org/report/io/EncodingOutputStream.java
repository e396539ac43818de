// Stand-in for the maker's body encoding (org.report.io.EncodingOutputStream): XORs each byte with the
// one-byte key that the request sends in clear. DecodingInputStream undoes it.
package org.report.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncodingOutputStream extends FilterOutputStream {
    private final byte key;

    public EncodingOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        out.write((b ^ key) & 0xff);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        final byte[] x = new byte[len];
        for (int i = 0; i < len; i++) {
            x[i] = (byte) (b[off + i] ^ key);
        }
        out.write(x, 0, len);
    }
}
