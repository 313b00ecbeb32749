// Stand-in for the ExoPlayer fork's unobfuscated AnalyticsListener and its EventTime; every callback has
// an empty default. The obfuscated `b.a` extends EventTime, so the player passes one object to both.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public interface AnalyticsListener {

    class EventTime {
        /** SystemClock.elapsedRealtime() at the event. */
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onTimelineChanged(EventTime eventTime, int reason) {}

    default void onPositionDiscontinuity(EventTime eventTime, int reason) {}

    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {}

    default void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {}

    default void onSeekStarted(EventTime eventTime) {}

    default void onSeekProcessed(EventTime eventTime) {}

    default void onPlayerError(EventTime eventTime, StreaksExoPlaybackException error) {}

    default void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
            MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {}

    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, StreaksFormat format) {}
}
