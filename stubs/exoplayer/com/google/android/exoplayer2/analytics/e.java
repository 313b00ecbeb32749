// Stand-in for the ExoPlayer fork's PlaybackStats, as returned by `f.getPlaybackStats()`: the total
// play time.
package com.google.android.exoplayer2.analytics;

public final class e {
    private final long totalPlayTimeMs;

    e(long totalPlayTimeMs) {
        this.totalPlayTimeMs = totalPlayTimeMs;
    }

    /** Total time spent playing, ms. */
    public long a() {
        return totalPlayTimeMs;
    }
}
