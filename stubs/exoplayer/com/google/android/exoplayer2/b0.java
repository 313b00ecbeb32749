// Stand-in for the ExoPlayer fork's Timeline, with Period (`b0.b`) and Window (`b0.c`).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ads.a;

public abstract class b0 {

    /** The empty timeline. */
    public static final b0 a_4 = new b0() {
        @Override
        public int b() {
            return 0;
        }

        @Override
        public int a() {
            return 0;
        }

        @Override
        public c a(int windowIndex, c window) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public b a(int periodIndex, b period) {
            throw new IndexOutOfBoundsException();
        }
    };

    /** Period count. */
    public abstract int a();

    /** Window count. */
    public abstract int b();

    /** Whether the timeline is empty. */
    public final boolean c() {
        return b() == 0;
    }

    /** Fills and returns the window. */
    public abstract c a(int windowIndex, c window);

    /** Fills and returns the period. */
    public abstract b a(int periodIndex, b period);

    /** Period. */
    public static final class b {
        /** Duration in microseconds, or TIME_UNSET. */
        public long d;
        long positionInWindowUs;
        a adPlaybackState = a.b;

        public b() {}

        public b set(long durationUs, long positionInWindowUs, a adPlaybackState) {
            this.d = durationUs;
            this.positionInWindowUs = positionInWindowUs;
            this.adPlaybackState = adPlaybackState == null ? a.b : adPlaybackState;
            return this;
        }

        /** Position in the window, ms. */
        public long e() {
            return e.b(positionInWindowUs);
        }

        /** Position in the window, us. */
        public long f() {
            return positionInWindowUs;
        }

        /** Ad group count. */
        public int a() {
            return adPlaybackState.c;
        }

        /** Ad group time, us (Long.MIN_VALUE for a post-roll). */
        public long b(int adGroupIndex) {
            return adPlaybackState.d[adGroupIndex];
        }

        /** Index of the ad group at or before the position that still has ads to play, or -1. */
        public int b(long positionUs) {
            return adPlaybackState.b(positionUs, d);
        }

        /** Whether the ad group has been played. */
        public boolean d(int adGroupIndex) {
            return !adPlaybackState.e[adGroupIndex].c();
        }
    }

    /** Window. */
    public static final class c {
        /** Manifest. */
        public Object d;
        /** Window start time, ms since the epoch, or TIME_UNSET. */
        public long f;
        public int j;
        public int k;
        /** Duration in microseconds, or TIME_UNSET. */
        public long m;
        /** Whether the window changes (live). */
        public boolean isDynamic;
        /** Default start position in the window, us. */
        public long defaultPositionUs;

        public c() {}

        public c set(Object manifest, long windowStartTimeMs, long durationUs, boolean isDynamic, long defaultPositionUs) {
            this.d = manifest;
            this.f = windowStartTimeMs;
            this.j = 0;
            this.k = 0;
            this.m = durationUs;
            this.isDynamic = isDynamic;
            this.defaultPositionUs = defaultPositionUs;
            return this;
        }

        /** Duration in ms, or TIME_UNSET. */
        public long c() {
            return e.b(m);
        }
    }
}
