// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DataSpec (`upstream.h`): where and how a
// data source reads. The field `a_4` (the URI) keeps the fork's name.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class h {

    /** The URI of the data. */
    public final Uri a_4;
    /** 1 GET, 2 POST, 3 HEAD. */
    final int httpMethod;
    @Nullable
    final byte[] httpBody;
    final long position;
    /** -1 when unbounded. */
    final long length;
    /** Bit 1: a compressed (gzip) response is allowed. */
    final int flags;

    public h(Uri uri) {
        this(uri, null, 1, null, 0L, 0L, -1L, null, 0);
    }

    /**
     * The second parameter is an addition of the fork that every caller passes as null; what it
     * carries is not known, so it is ignored.
     */
    public h(Uri uri, @Nullable Object unknown, int httpMethod, @Nullable byte[] httpBody,
             long absoluteStreamPosition, long position, long length, @Nullable String key, int flags) {
        this.a_4 = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.position = position;
        this.length = length;
        this.flags = flags;
    }
}
