// Stand-in for the ExoPlayer fork's unobfuscated C (constants): only TIME_UNSET.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
