// Stand-in helper for the ExoPlayer fork's timelines: one window holding one period, built by the
// stand-in's media sources from their manifests.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.ads.a;

/**
 * One window holding one period, with any ad playback state passed in (none when null); unlike
 * ExoPlayer's SinglePeriodTimeline, whose period never carries ad groups, this stub's period
 * carries them.
 */
public class SinglePeriodTimeline extends b0 {
    protected final Object manifest;
    protected final long windowStartTimeMs;
    protected final long durationUs;
    protected final boolean isDynamic;
    protected final long defaultPositionUs;
    protected final a adPlaybackState;

    public SinglePeriodTimeline(Object manifest, long windowStartTimeMs, long durationUs, boolean isDynamic,
            long defaultPositionUs, a adPlaybackState) {
        this.manifest = manifest;
        this.windowStartTimeMs = windowStartTimeMs;
        this.durationUs = durationUs;
        this.isDynamic = isDynamic;
        this.defaultPositionUs = defaultPositionUs;
        this.adPlaybackState = adPlaybackState == null ? a.b : adPlaybackState;
    }

    /** The same timeline with the ad groups of the ad playback state. */
    public SinglePeriodTimeline withAdPlaybackState(a state) {
        return new SinglePeriodTimeline(manifest, windowStartTimeMs, durationUs, isDynamic, defaultPositionUs, state);
    }

    @Override
    public int a() {
        return 1;
    }

    @Override
    public int b() {
        return 1;
    }

    @Override
    public b0.c a(int windowIndex, b0.c window) {
        if (windowIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return window.set(manifest, windowStartTimeMs, durationUs, isDynamic, defaultPositionUs);
    }

    @Override
    public b0.b a(int periodIndex, b0.b period) {
        if (periodIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        return period.set(durationUs, 0, adPlaybackState);
    }
}
