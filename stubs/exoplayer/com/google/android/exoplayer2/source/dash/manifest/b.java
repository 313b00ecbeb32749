// Stand-in for the ExoPlayer fork's DashManifest: what the stand-in's DASH source reads from the MPD
// (type, times, durations, the first period's adaptation sets as track groups, protection).
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.source.x;

public final class b {
    /** type="dynamic". */
    public final boolean dynamic;
    /** availabilityStartTime, ms since the epoch, or TIME_UNSET. */
    public final long availabilityStartTimeMs;
    /** mediaPresentationDuration (or the first period's duration), ms, or TIME_UNSET. */
    public final long durationMs;
    /** timeShiftBufferDepth, ms, or TIME_UNSET. */
    public final long timeShiftBufferDepthMs;
    /** suggestedPresentationDelay, ms, or TIME_UNSET. */
    public final long suggestedPresentationDelayMs;
    /** Start of the first period, ms. */
    public final long periodStartMs;
    /** The first period's adaptation sets, one group each. */
    public final x trackGroups;
    /** Whether an adaptation set declares content protection. */
    public final boolean isProtected;

    public b(boolean dynamic, long availabilityStartTimeMs, long durationMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long periodStartMs, x trackGroups,
            boolean isProtected) {
        this.dynamic = dynamic;
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationMs = durationMs;
        this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
        this.suggestedPresentationDelayMs = suggestedPresentationDelayMs;
        this.periodStartMs = periodStartMs;
        this.trackGroups = trackGroups;
        this.isProtected = isProtected;
    }
}
