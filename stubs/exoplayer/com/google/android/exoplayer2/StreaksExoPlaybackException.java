// Stand-in for the ExoPlayer fork's ExoPlaybackException: field `a` is the type (0 source, 1 renderer, ...).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class StreaksExoPlaybackException extends Exception {
    /** Type: 0 source, 1 renderer, 4 out of memory, 5 DRM, 6 license. */
    public final int a;

    private StreaksExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.a = type;
    }

    /** A source error; getCause() is the IOException. */
    public static StreaksExoPlaybackException createForSource(IOException cause) {
        return new StreaksExoPlaybackException(0, cause);
    }

    /** A DRM error; getCause() is the failure. */
    public static StreaksExoPlaybackException createForDrm(Exception cause) {
        return new StreaksExoPlaybackException(5, cause);
    }
}
