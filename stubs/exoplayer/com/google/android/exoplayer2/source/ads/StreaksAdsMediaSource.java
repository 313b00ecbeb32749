// Stand-in for the ExoPlayer fork's AdsMediaSource: wraps the content source, runs the ads loader's
// lifecycle (supported types, start on prepare, stop on release) and puts the ad playback states it
// receives into the content timeline, where the player plays them. Each available ad's media is
// prepared through the ad media source factory for its duration; until then the ad stays unavailable
// to the player, and a media that fails goes to the ads loader. Ad load errors reach the player's
// analytics listeners as load errors carrying an AdLoadException.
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
import java.util.HashMap;
import java.util.Map;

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

    /** An ad's media, prepared for its duration. */
    private static final class AdMedia {
        final Uri uri;
        final m source;
        boolean prepared;
        long durationUs = com.google.android.exoplayer2.C.TIME_UNSET;

        AdMedia(Uri uri, m source) {
            this.uri = uri;
            this.source = source;
        }
    }

    private final m contentMediaSource;
    private final o adMediaSourceFactory;
    /** By "group:index". */
    private final Map<String, AdMedia> adMedia = new HashMap<>();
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
        this.adMediaSourceFactory = adMediaSourceFactory;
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
                        // Ad load errors reach the player's listener with wasCanceled false in
                        // this stub, while ExoPlayer's AdsMediaSource reports them as canceled
                        // loads (wasCanceled true) of data type AD.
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
            public void onDrmError(Exception error) {
                playerListener.onDrmError(error);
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
        // A content timeline of any class other than SinglePeriodTimeline goes out without the ad
        // playback state in this stub. ExoPlayer's AdsMediaSource instead requires a single-period
        // content timeline and wraps it together with the ad state.
        if (adPlaybackState != null && timeline instanceof SinglePeriodTimeline) {
            timeline = ((SinglePeriodTimeline) timeline).withAdPlaybackState(withAdMedia(adPlaybackState));
        }
        listener.onSourceInfoRefreshed(timeline, contentTrackGroups);
    }

    /** The state with the durations of the prepared ad media; ads whose media still prepares stay unavailable. */
    private a withAdMedia(a state) {
        a result = state;
        for (int g = 0; g < state.c; g++) {
            a.a_2 group = state.e[g];
            for (int i = 0; i < group.c.length; i++) {
                if (group.c[i] != 1 || group.b[i] == null) {
                    continue;
                }
                // Every available ad with a URI gets its media prepared here as soon as the state
                // is published. ExoPlayer's AdsMediaSource creates an ad's media source only when
                // the player creates a period for that ad.
                AdMedia media = prepareAdMedia(g, i, group.b[i]);
                // This stub marks an ad whose media is still preparing as unavailable (state 0).
                // ExoPlayer's AdsMediaSource leaves the ad's state alone and only keeps its
                // duration unset until the ad's timeline arrives.
                result = result.withAdMedia(g, i, media.prepared, media.durationUs);
            }
        }
        return result;
    }

    private AdMedia prepareAdMedia(final int adGroupIndex, final int adIndexInAdGroup, Uri uri) {
        final String key = adGroupIndex + ":" + adIndexInAdGroup;
        AdMedia media = adMedia.get(key);
        if (media != null && media.uri.equals(uri)) {
            return media;
        }
        if (media != null) {
            media.source.releaseSource();
        }
        final AdMedia newMedia = new AdMedia(uri, adMediaSourceFactory.createMediaSource(uri));
        adMedia.put(key, newMedia);
        newMedia.source.prepareSource(handler, new n() {
            @Override
            public void onSourceInfoRefreshed(b0 timeline, x trackGroups) {
                if (!prepared || adMedia.get(key) != newMedia || newMedia.prepared) {
                    return;
                }
                newMedia.prepared = true;
                newMedia.durationUs = timeline.c() ? com.google.android.exoplayer2.C.TIME_UNSET
                        : timeline.a(0, new b0.b()).d;
                maybePublish();
            }

            @Override
            public void onSourceError(IOException error) {
                if (prepared && adMedia.get(key) == newMedia) {
                    adsLoader.a(adGroupIndex, adIndexInAdGroup, error);
                }
            }

            @Override
            public void onLoadCompleted(n.b loadEventInfo, n.c mediaLoadData) {
            }

            @Override
            public void onLoadError(n.b loadEventInfo, n.c mediaLoadData, IOException error, boolean wasCanceled) {
            }
        });
        return newMedia;
    }

    @Override
    public void releaseSource() {
        if (!prepared) {
            return;
        }
        prepared = false;
        for (AdMedia media : adMedia.values()) {
            media.source.releaseSource();
        }
        adMedia.clear();
        contentMediaSource.releaseSource();
        adsLoader.b();
    }
}
