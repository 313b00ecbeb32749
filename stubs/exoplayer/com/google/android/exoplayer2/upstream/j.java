// Stand-in for the obfuscated ExoPlayer 2.11.5 fork's DefaultBandwidthMeter (`upstream.j`) and
// its Builder (`j.b`): it measures nothing and only holds the initial bitrate estimate
// (1 000 000 bit/s unless the builder was given another).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import androidx.annotation.Nullable;

public class j {

    final long bitrateEstimate;

    private j(long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
    }

    /** Stands for DefaultBandwidthMeter.Builder. */
    public static final class b {
        private long initialBitrateEstimate = 1_000_000L;

        public b(@Nullable Context context) {
        }

        /** Sets the initial bitrate estimate (bit/s). */
        public b a(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public j a() {
            return new j(initialBitrateEstimate);
        }
    }
}
