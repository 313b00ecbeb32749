// Stand-in for the ExoPlayer fork's AnalyticsListener (obfuscated), with EventTime (`b.a`); every
// callback has an empty default.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.n;

import java.io.IOException;

public interface b {

    /** EventTime. */
    class a extends AnalyticsListener.EventTime {
        /**
         * Takes and keeps only realtimeMs in this stub, unlike ExoPlayer's EventTime, which also
         * holds the timeline, window index, media period id and playback positions.
         */
        public a(long realtimeMs) {
            super(realtimeMs);
        }
    }

    default void onDecoderInputFormatChanged(a eventTime, int trackType, StreaksFormat format) {}

    default void onLoadCompleted(a eventTime, n.b loadEventInfo, n.c mediaLoadData) {}

    default void onLoadError(a eventTime, n.b loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCanceled) {}

    default void onPlayerError(a eventTime, StreaksExoPlaybackException error) {}

    default void onPlayerStateChanged(a eventTime, boolean playWhenReady, int playbackState) {}

    default void onPositionDiscontinuity(a eventTime, int reason) {}

    default void onPlaybackParametersChanged(a eventTime, s playbackParameters) {}

    default void onVolumeChanged(a eventTime, float volume) {}

    default void onSeekStarted(a eventTime) {}

    default void onSeekProcessed(a eventTime) {}

    default void onTimelineChanged(a eventTime, int reason) {}
}
