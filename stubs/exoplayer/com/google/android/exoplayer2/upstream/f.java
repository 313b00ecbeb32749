// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DataSource (`upstream.f`) and its nested
// DataSource.Factory (`f.a`). The project only uses the types; open/read/getUri/close is the
// contract the stand-in's own loadable and data sources share.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public interface f {

    /** Opens the source for the spec; returns the bytes that can be read, or -1 if unknown. */
    long open(h dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The URI actually opened (after redirects), or null when not open. */
    @Nullable
    Uri getUri();

    void close() throws IOException;

    /** Stands for DataSource.Factory. */
    interface a {
        f a();
    }
}
