// Stand-in for the ExoPlayer fork's AdsMediaSource: wraps the content source, runs the ads loader's
// lifecycle (supported types, start on prepare, stop on release) and puts the ad groups of the ad
// playback states it receives into the content timeline. Ads themselves are not played; ad load errors
// reach the player's analytics listeners as load errors carrying an AdLoadException.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.source.o;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.upstream.h;

import java.io.IOException;

public final class StreaksAdsMediaSource implements m {

    /** An ad load error. */
    public static class AdLoadException extends IOException {
        private AdLoadException(Exception cause) {
            super(cause);
        }

        private AdLoadException(String message, Exception cause) {
            super(message, cause);
        }

        /** An unexpected error. */
        public static AdLoadException a(Exception error) {
            return new AdLoadException(error);
        }

        /** An error of one ad group. */
        public static AdLoadException a(Exception error, int adGroupIndex) {
            return new AdLoadException("Failed to load ad group " + adGroupIndex, error);
        }

        /** An error of one ad group, with a description. */
        public static AdLoadException a(Exception error, String description, int adGroupIndex) {
            return new AdLoadException(description + " (ad group " + adGroupIndex + ")", error);
        }

        /** An error of one ad, with a description. */
        public static AdLoadException a(Exception error, String description) {
            return new AdLoadException(description, error);
        }

        /** An error of all ads. */
        public static AdLoadException b(Exception error) {
            return new AdLoadException(error);
        }
    }

    private final m contentMediaSource;
    private final b adsLoader;
    private final b.a adViewProvider;
    private Handler handler;
    private n listener;
    private b0 contentTimeline;
    private x contentTrackGroups;
    private a adPlaybackState;
    private boolean prepared;

    public StreaksAdsMediaSource(m contentMediaSource, o adMediaSourceFactory, b adsLoader, b.a adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        adsLoader.a(adMediaSourceFactory.getSupportedTypes());
    }

    @Override
    public void prepareSource(Handler handler, n listener) {
        this.handler = handler;
        this.listener = listener;
        this.prepared = true;
        contentTimeline = null;
        adPlaybackState = null;
        final n playerListener = listener;
        adsLoader.a(new b.b_2() {
            @Override
            public void a(a state) {
                handler.post(() -> {
                    if (prepared && StreaksAdsMediaSource.this.listener == playerListener) {
                        adPlaybackState = state;
                        maybePublish();
                    }
                });
            }

            @Override
            public void a(AdLoadException error, h dataSpec) {
                handler.post(() -> {
                    if (prepared && StreaksAdsMediaSource.this.listener == playerListener) {
                        Uri uri = dataSpec == null ? null : dataSpec.a_4;
                        playerListener.onLoadError(new n.b(uri), new n.c(), error, false);
                    }
                });
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        }, adViewProvider);
        contentMediaSource.prepareSource(handler, new n() {
            @Override
            public void onSourceInfoRefreshed(b0 timeline, x trackGroups) {
                contentTimeline = timeline;
                contentTrackGroups = trackGroups;
                maybePublish();
            }

            @Override
            public void onSourceError(IOException error) {
                playerListener.onSourceError(error);
            }

            @Override
            public void onLoadCompleted(n.b loadEventInfo, n.c mediaLoadData) {
                playerListener.onLoadCompleted(loadEventInfo, mediaLoadData);
            }

            @Override
            public void onLoadError(n.b loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCanceled) {
                playerListener.onLoadError(loadEventInfo, mediaLoadData, error, wasCanceled);
            }
        });
    }

    private void maybePublish() {
        if (contentTimeline == null || adPlaybackState == null || !prepared) {
            return;
        }
        b0 timeline = contentTimeline;
        if (adPlaybackState != null && timeline instanceof SinglePeriodTimeline) {
            timeline = ((SinglePeriodTimeline) timeline).withAdPlaybackState(adPlaybackState);
        }
        listener.onSourceInfoRefreshed(timeline, contentTrackGroups);
    }

    @Override
    public void releaseSource() {
        if (!prepared) {
            return;
        }
        prepared = false;
        contentMediaSource.releaseSource();
        adsLoader.b();
    }
}
