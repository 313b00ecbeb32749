// Stand-in for the ExoPlayer fork's DrmSessionManager.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import com.google.android.exoplayer2.source.n;

public interface d<T> {

    /** A manager for unprotected content only. */
    static <T> d<T> a() {
        return new d<T>() {};
    }

    /**
     * A source whose manifest declares protection asks for the keys of its content; a failed key
     * request goes to the source's listener on the handler.
     */
    default void acquire(String contentUrl, Handler handler, n listener) {}
}
