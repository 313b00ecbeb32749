// Stand-in for the ExoPlayer fork's AudioAttributes and its Builder (`c.b`).
package com.google.android.exoplayer2.audio;

public final class c {
    /** Builder. */
    public static final class b {
        /** Usage. */
        public b b(int usage) {
            return this;
        }

        /** Content type. */
        public b a(int contentType) {
            return this;
        }

        public c a() {
            return new c();
        }
    }
}
