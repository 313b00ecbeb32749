// Stand-in for the ExoPlayer fork's IMA helper that builds an AdPlaybackState from cue points.
package com.google.android.exoplayer2.ext.ima;

import java.util.Arrays;
import java.util.List;

public final class a {
    private a() {}

    /**
     * An ad playback state with one group per cue point (seconds; 0 a pre-roll, -1 a post-roll, which
     * becomes Long.MIN_VALUE and sorts last). The two flags are options of the fork that do not change
     * the group times; the callers skip or re-arm groups themselves. Without cue points (a single VAST
     * ad) the state holds one pre-roll group.
     */
    public static com.google.android.exoplayer2.source.ads.a a(boolean flag1, boolean flag2, List<Float> cuePoints) {
        if (cuePoints == null || cuePoints.isEmpty()) {
            return new com.google.android.exoplayer2.source.ads.a(0L);
        }
        long[] times = new long[cuePoints.size()];
        int count = 0;
        boolean postRoll = false;
        for (Float cuePoint : cuePoints) {
            if (cuePoint == null) {
                continue;
            }
            if (cuePoint == -1f) {
                postRoll = true;
            } else {
                times[count++] = Math.round(1000000.0 * cuePoint);
            }
        }
        long[] sorted = Arrays.copyOf(times, count);
        Arrays.sort(sorted);
        if (postRoll) {
            sorted = Arrays.copyOf(sorted, count + 1);
            sorted[count] = Long.MIN_VALUE;
        }
        return new com.google.android.exoplayer2.source.ads.a(sorted);
    }
}
