// Stand-in for the ExoPlayer fork's HlsMediaPlaylist and its Segment (`e.a`), whose field `n` holds the
// fork's EXT-X-DATERANGE data for the segment.
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.DateRangeParams;

public final class e {

    /** Segment. */
    public static final class a {
        /** Duration, us. */
        public final long durationUs;
        /** Start time relative to the playlist start, us. */
        public final long g;
        /** The EXT-X-DATERANGE tag that precedes the segment, or null. */
        public final DateRangeParams n;

        public a(long durationUs, long relativeStartTimeUs, DateRangeParams dateRange) {
            this.durationUs = durationUs;
            this.g = relativeStartTimeUs;
            this.n = dateRange;
        }
    }

    /** Start time, us (epoch time when the playlist has a program date time). */
    public final long f;
    /** Discontinuity sequence. */
    public final int h;
    /** Media sequence. */
    public final long i;
    /** Whether the playlist has an end tag. */
    public final boolean l;
    /** Whether the playlist has a program date time. */
    public final boolean m;
    /** Segments. */
    public final List<a> o;
    /** Target duration, us. */
    public final long targetDurationUs;
    /** Duration, us. */
    public final long durationUs;
    /** The playlist's lines, for the tag searchers. */
    public final List<String> lines;

    public e(long startTimeUs, int discontinuitySequence, long mediaSequence, boolean hasEndTag,
            boolean hasProgramDateTime, List<a> segments, long targetDurationUs, List<String> lines) {
        this.f = startTimeUs;
        this.h = discontinuitySequence;
        this.i = mediaSequence;
        this.l = hasEndTag;
        this.m = hasProgramDateTime;
        this.o = Collections.unmodifiableList(segments);
        this.targetDurationUs = targetDurationUs;
        this.lines = Collections.unmodifiableList(lines);
        if (segments.isEmpty()) {
            durationUs = 0;
        } else {
            a last = segments.get(segments.size() - 1);
            durationUs = last.g + last.durationUs;
        }
    }

    /** End time, us. */
    public long b() {
        return f + durationUs;
    }

    /** A copy with another start time and discontinuity sequence. */
    public e a(long startTimeUs, int discontinuitySequence) {
        return new e(startTimeUs, discontinuitySequence, i, l, m, o, targetDurationUs, lines);
    }
}
