// Stand-in for the ExoPlayer fork's FrameworkMediaCrypto: a type argument only.
package com.google.android.exoplayer2.drm;

public final class g {
    private g() {}
}
