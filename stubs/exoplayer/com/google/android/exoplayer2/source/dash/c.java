// Stand-in for the ExoPlayer fork's DashMediaSource, with its timeline (`c.b`, field `d`) and Factory
// (`c.d`). It loads the MPD through the factory's data source and reports one window: static or
// dynamic (live), its duration and start time, and the first period's adaptation sets as track groups.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.ManifestMediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.ads.a;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.upstream.f;

public final class c extends ManifestMediaSource {

    /** DashTimeline. */
    public static final class b extends SinglePeriodTimeline {
        /** Start time from the manifest, or TIME_UNSET (negative) when unknown. */
        public final long d;

        public b(Object manifest, long windowStartTimeMs, long durationUs, boolean isDynamic, long defaultPositionUs,
                a adPlaybackState, long startTime) {
            super(manifest, windowStartTimeMs, durationUs, isDynamic, defaultPositionUs, adPlaybackState);
            this.d = startTime;
        }

        @Override
        public SinglePeriodTimeline withAdPlaybackState(a state) {
            return new com.google.android.exoplayer2.source.dash.c.b(manifest, windowStartTimeMs, durationUs, isDynamic,
                    defaultPositionUs, state, d);
        }
    }

    /** Factory. */
    public static final class d {
        private final DashChunkSource.Factory chunkSourceFactory;
        private final f.a manifestDataSourceFactory;
        private boolean replaceUrlIfLoadFailed;
        private boolean forceLoadSegment;
        private com.google.android.exoplayer2.drm.d<?> drmSessionManager = com.google.android.exoplayer2.drm.d.a();

        public d(DashChunkSource.Factory chunkSourceFactory, f.a manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public d(f.a dataSourceFactory) {
            this(null, dataSourceFactory);
        }

        /** Replace the URL if a load failed. */
        public d a(boolean replaceUrlIfLoadFailed) {
            this.replaceUrlIfLoadFailed = replaceUrlIfLoadFailed;
            return this;
        }

        /** Force loading segments (video frame sync). */
        public d b(boolean forceLoadSegment) {
            this.forceLoadSegment = forceLoadSegment;
            return this;
        }

        public d setDrmSessionManager(com.google.android.exoplayer2.drm.d<?> drmSessionManager) {
            this.drmSessionManager = drmSessionManager != null ? drmSessionManager
                    : com.google.android.exoplayer2.drm.d.a();
            return this;
        }

        public m createMediaSource(Uri uri) {
            return new c(uri, manifestDataSourceFactory, drmSessionManager, chunkSourceFactory);
        }
    }

    /** Live delay used when the MPD suggests none, ms. */
    private static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30000;

    private final DashChunkSource.Factory chunkSourceFactory;

    c(Uri uri, f.a dataSourceFactory, com.google.android.exoplayer2.drm.d<?> drmSessionManager,
            DashChunkSource.Factory chunkSourceFactory) {
        super(uri, dataSourceFactory, drmSessionManager);
        this.chunkSourceFactory = chunkSourceFactory;
    }

    @Override
    protected void startLoading() {
        load(uri, new DashManifestParser(), this::onManifest);
    }

    private void onManifest(com.google.android.exoplayer2.source.dash.manifest.b manifest) {
        long windowStartTimeMs;
        long durationMs;
        long defaultPositionMs = 0;
        if (manifest.dynamic) {
            // The live edge here comes straight from the device clock. ExoPlayer's DashMediaSource
            // first syncs with the server's time through the manifest's UTCTiming element when the
            // manifest has one.
            long liveEdgeMs = manifest.availabilityStartTimeMs == C.TIME_UNSET ? C.TIME_UNSET
                    : System.currentTimeMillis() - manifest.availabilityStartTimeMs - manifest.periodStartMs;
            if (liveEdgeMs == C.TIME_UNSET) {
                durationMs = manifest.timeShiftBufferDepthMs;
            } else if (manifest.timeShiftBufferDepthMs == C.TIME_UNSET) {
                durationMs = Math.max(0, liveEdgeMs);
            } else {
                durationMs = Math.max(0, Math.min(manifest.timeShiftBufferDepthMs, liveEdgeMs));
            }
            windowStartTimeMs = liveEdgeMs == C.TIME_UNSET || durationMs == C.TIME_UNSET ? C.TIME_UNSET
                    : manifest.availabilityStartTimeMs + manifest.periodStartMs + liveEdgeMs - durationMs;
            if (durationMs != C.TIME_UNSET) {
                long delayMs = manifest.suggestedPresentationDelayMs != C.TIME_UNSET
                        ? manifest.suggestedPresentationDelayMs : DEFAULT_LIVE_PRESENTATION_DELAY_MS;
                defaultPositionMs = Math.max(0, durationMs - delayMs);
            }
        } else {
            durationMs = manifest.durationMs == C.TIME_UNSET ? C.TIME_UNSET
                    : manifest.durationMs - manifest.periodStartMs;
            windowStartTimeMs = manifest.availabilityStartTimeMs == C.TIME_UNSET ? C.TIME_UNSET
                    : manifest.availabilityStartTimeMs + manifest.periodStartMs;
        }
        long durationUs = com.google.android.exoplayer2.e.a(durationMs);
        publish(new b(manifest, windowStartTimeMs, durationUs, manifest.dynamic, defaultPositionMs * 1000, null,
                C.TIME_UNSET), manifest.trackGroups, manifest.isProtected);
    }
}
