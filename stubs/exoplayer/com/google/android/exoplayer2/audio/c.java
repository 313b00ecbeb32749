// Stand-in for the ExoPlayer fork's AudioAttributes and its Builder (`c.b`).
package com.google.android.exoplayer2.audio;

public final class c {
    public final int usage;
    public final int contentType;

    c(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    /** Builder. */
    public static final class b {
        private int usage = 1;
        private int contentType = 0;

        /** Usage. */
        public b b(int usage) {
            this.usage = usage;
            return this;
        }

        /** Content type. */
        public b a(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public c a() {
            return new c(usage, contentType);
        }
    }
}
