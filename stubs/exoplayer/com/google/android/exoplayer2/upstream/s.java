// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's StatsDataSource (`upstream.s`): passes
// every call to the wrapped source and counts the bytes read; `f()` resets the count.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public class s implements f {

    private final f upstream;
    private long bytesRead;

    public s(f upstream) {
        this.upstream = upstream;
    }

    /** Resets the number of bytes read. */
    public void f() {
        bytesRead = 0;
    }

    @Override
    public long open(h dataSpec) throws IOException {
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int n = upstream.read(buffer, offset, readLength);
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
