// Stand-in for the maker's org.report.io.ByteCountingInputStream: counts the bytes read through it.
package org.report.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteCountingInputStream extends FilterInputStream {
    public long bytesRead;

    public ByteCountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        final int c = in.read();
        if (c >= 0) {
            bytesRead++;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int n = in.read(b, off, len);
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }
}
