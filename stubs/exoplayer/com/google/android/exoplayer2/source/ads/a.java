// Stand-in for the ExoPlayer fork's AdPlaybackState (immutable), with AdGroup (`a.a_2`). Ad states:
// 0 unavailable, 1 available, 2 skipped, 3 played, 4 error. Group times are in us; Long.MIN_VALUE
// is a post-roll.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import java.util.Arrays;

public final class a {

    /** AdGroup. */
    public static final class a_2 {
        /** Ad count, or -1 when unknown. */
        public final int a_4;
        /** Ad URIs. */
        public final Uri[] b;
        /** Ad states. */
        public final int[] c;
        /** Ad durations, us (TIME_UNSET when unknown); the ads media source sets them from the ad media. */
        public final long[] d;

        a_2() {
            this(-1, new Uri[0], new int[0], new long[0]);
        }

        a_2(int count, Uri[] uris, int[] states, long[] durationsUs) {
            this.a_4 = count;
            this.b = uris;
            this.c = states;
            this.d = durationsUs;
        }

        /** Index of the first ad to play (unavailable or available), or the count. */
        public int a() {
            for (int i = 0; i < c.length; i++) {
                if (c[i] == 0 || c[i] == 1) {
                    return i;
                }
            }
            return c.length;
        }

        /** Whether ads remain to be played. */
        public boolean c() {
            return a_4 == -1 || a() < a_4;
        }

        a_2 withCount(int count) {
            Uri[] uris = Arrays.copyOf(b, count);
            int[] states = Arrays.copyOf(c, count);
            long[] durations = Arrays.copyOf(d, count);
            for (int i = d.length; i < count; i++) {
                durations[i] = com.google.android.exoplayer2.C.TIME_UNSET;
            }
            return new a_2(count, uris, states, durations);
        }

        a_2 withState(int state, int index) {
            int count = a_4 == -1 ? Math.max(index + 1, c.length) : a_4;
            a_2 group = count > c.length ? withCount(count) : this;
            int[] states = Arrays.copyOf(group.c, group.c.length);
            states[index] = state;
            return new a_2(a_4 == -1 ? -1 : group.a_4, group.b, states, group.d);
        }

        a_2 withUri(Uri uri, int index) {
            int count = a_4 == -1 ? Math.max(index + 1, c.length) : a_4;
            a_2 group = count > c.length ? withCount(count) : this;
            Uri[] uris = Arrays.copyOf(group.b, group.b.length);
            int[] states = Arrays.copyOf(group.c, group.c.length);
            uris[index] = uri;
            states[index] = 1;
            return new a_2(a_4 == -1 ? -1 : group.a_4, uris, states, group.d);
        }

        /** Every ad not yet played or failed becomes the given state; an unknown count becomes 0. */
        a_2 withAllAds(int state) {
            if (a_4 == -1) {
                return new a_2(0, new Uri[0], new int[0], new long[0]);
            }
            int[] states = Arrays.copyOf(c, c.length);
            for (int i = 0; i < states.length; i++) {
                if (states[i] == 0 || states[i] == 1) {
                    states[i] = state;
                }
            }
            return new a_2(a_4, b, states, d);
        }

        a_2 withDuration(long durationUs, int index) {
            long[] durations = Arrays.copyOf(d, d.length);
            durations[index] = durationUs;
            return new a_2(a_4, b, c, durations);
        }

        /** Skipped and played ads become playable again. */
        a_2 rearmed() {
            int[] states = Arrays.copyOf(c, c.length);
            for (int i = 0; i < states.length; i++) {
                if (states[i] == 2 || states[i] == 3) {
                    states[i] = b[i] != null ? 1 : 0;
                }
            }
            return new a_2(a_4, b, states, d);
        }
    }

    /** No ads. */
    public static final a b = new a(new long[0]);

    /** Ad group count. */
    public final int c;
    /** Ad group times, us. */
    public final long[] d;
    /** Ad groups. */
    public final a_2[] e;
    /** Resume position in the ad, us. */
    public final long adResumePositionUs;
    /** Content duration, us, or TIME_UNSET. */
    public final long contentDurationUs;

    public a(long... adGroupTimesUs) {
        this(adGroupTimesUs, emptyGroups(adGroupTimesUs.length), 0, com.google.android.exoplayer2.C.TIME_UNSET);
    }

    private a(long[] times, a_2[] groups, long adResumePositionUs, long contentDurationUs) {
        this.c = times.length;
        this.d = times;
        this.e = groups;
        this.adResumePositionUs = adResumePositionUs;
        this.contentDurationUs = contentDurationUs;
    }

    private static a_2[] emptyGroups(int count) {
        a_2[] groups = new a_2[count];
        for (int i = 0; i < count; i++) {
            groups[i] = new a_2();
        }
        return groups;
    }

    private a withGroup(int index, a_2 group) {
        a_2[] groups = Arrays.copyOf(e, e.length);
        groups[index] = group;
        return new a(d, groups, adResumePositionUs, contentDurationUs);
    }

    /** Skips the whole group. */
    public a a(int adGroupIndex) {
        return withGroup(adGroupIndex, e[adGroupIndex].withAllAds(2));
    }

    /** Makes the group playable again. */
    public a b(int adGroupIndex) {
        return withGroup(adGroupIndex, e[adGroupIndex].rearmed());
    }

    /** Marks the whole group played. */
    public a c(int adGroupIndex) {
        return withGroup(adGroupIndex, e[adGroupIndex].withAllAds(3));
    }

    public a a(long adResumePositionUs) {
        return new a(d, e, adResumePositionUs, contentDurationUs);
    }

    public a b(long contentDurationUs) {
        return new a(d, e, adResumePositionUs, contentDurationUs);
    }

    /** Whether the ad failed. */
    public boolean a(int adGroupIndex, int adIndexInAdGroup) {
        a_2 group = e[adGroupIndex];
        return adIndexInAdGroup < group.c.length && group.c[adIndexInAdGroup] == 4;
    }

    /** Sets the ad count of the group. */
    public a b(int adGroupIndex, int adCount) {
        return withGroup(adGroupIndex, e[adGroupIndex].withCount(adCount));
    }

    /** Marks the ad failed. */
    public a c(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex, e[adGroupIndex].withState(4, adIndexInAdGroup));
    }

    /** Marks the ad played. */
    public a d(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex, e[adGroupIndex].withState(3, adIndexInAdGroup));
    }

    /** Marks the ad played. */
    public a e(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex, e[adGroupIndex].withState(3, adIndexInAdGroup));
    }

    /** Marks the ad skipped. */
    public a f(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex, e[adGroupIndex].withState(2, adIndexInAdGroup));
    }

    /**
     * For the ads media source: the ad with the duration of its prepared media, or (not prepared yet)
     * kept unavailable, so the player waits for it.
     */
    a withAdMedia(int adGroupIndex, int adIndexInAdGroup, boolean prepared, long durationUs) {
        a_2 group = e[adGroupIndex];
        return withGroup(adGroupIndex, prepared ? group.withDuration(durationUs, adIndexInAdGroup)
                : group.withState(0, adIndexInAdGroup));
    }

    /** Sets the ad's URI (it becomes available). */
    public a a(int adGroupIndex, int adIndexInAdGroup, Uri uri) {
        return withGroup(adGroupIndex, e[adGroupIndex].withUri(uri, adIndexInAdGroup));
    }

    /** The group at or before the position that still has ads to play, or -1. */
    public int b(long positionUs, long periodDurationUs) {
        int index = -1;
        for (int i = 0; i < c; i++) {
            long time = d[i];
            boolean reached = time == Long.MIN_VALUE
                    ? periodDurationUs != com.google.android.exoplayer2.C.TIME_UNSET && positionUs >= periodDurationUs
                    : time <= positionUs;
            if (reached) {
                index = i;
            }
        }
        return index != -1 && e[index].c() ? index : -1;
    }

    /** The first group after the position that still has ads to play, or -1. */
    public int a(long positionUs, long periodDurationUs) {
        if (positionUs == Long.MIN_VALUE
                || (periodDurationUs != com.google.android.exoplayer2.C.TIME_UNSET && positionUs >= periodDurationUs)) {
            return -1;
        }
        for (int i = 0; i < c; i++) {
            long time = d[i];
            if ((time == Long.MIN_VALUE || time > positionUs) && e[i].c()) {
                return i;
            }
        }
        return -1;
    }
}
