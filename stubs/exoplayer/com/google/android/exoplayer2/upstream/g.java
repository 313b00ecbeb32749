// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DataSourceInputStream (`upstream.g`): an
// InputStream over a data source that opens it once (`b()`, or lazily on the first read).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class g extends InputStream {

    private final f dataSource;
    private final h dataSpec;
    private final byte[] singleByte = new byte[1];
    private boolean opened;
    private boolean closed;

    public g(f dataSource, h dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    /** Opens the data source if it is not open yet. */
    public void b() throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
    }

    @Override
    public int read() throws IOException {
        int n = read(singleByte, 0, 1);
        return n == -1 ? -1 : (singleByte[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        b();
        if (length == 0) {
            return 0;
        }
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            if (opened) {
                dataSource.close();
            }
        }
    }
}
