// Stand-in for the ExoPlayer fork's DrmSessionManager.
package com.google.android.exoplayer2.drm;

public interface d<T> {

    /** A manager for unprotected content only. */
    static <T> d<T> a() {
        return new d<T>() {};
    }

    /** A source whose manifest declares protection asks for the keys of its content. */
    default void acquire(String contentUrl) {}
}
