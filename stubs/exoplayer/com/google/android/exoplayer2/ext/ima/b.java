// Stand-in for the ExoPlayer fork's ImaAdsLoader and its Builder (`b.c`). It keeps the options it is
// given; it requests no ads itself: it hands its ad playback state to the ads media source when started
// and reports ad media errors to the source and to the app's AdEventListener.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jp.melrovio.streaksplayer.imaad.AdEventListener;

public final class b implements com.google.android.exoplayer2.source.ads.b {

    /** Builder. */
    public static final class c {
        private final Context context;
        private ImaSdkSettings imaSdkSettings;
        private AdEventListener adEventListener;
        private int vastLoadTimeoutMs = -1;
        private long adPreloadTimeoutMs = -1;
        private int mediaLoadTimeoutMs = -1;
        private boolean focusSkipButtonWhenAvailable = true;
        private boolean playAdBeforeStartPosition = true;
        private boolean needAdEventCallback;
        private List<CompanionAdSlot> companionAdSlots = new ArrayList<>();
        private int mediaBitrate = -1;
        private Set<UiElement> adUiElements;

        public c(Context context) {
            this.context = context;
        }

        public c a(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public c a(AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        /** VAST load timeout, ms. */
        public c c(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        /** Ad preload timeout, ms. */
        public c a(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        /** Media load timeout, ms. */
        public c b(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        /** Focus the skip button when available. */
        public c a(boolean focusSkipButtonWhenAvailable) {
            this.focusSkipButtonWhenAvailable = focusSkipButtonWhenAvailable;
            return this;
        }

        /** Play an ad placed before the start position. */
        public c c(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        /** Report ad events to the AdEventListener. */
        public c b(boolean needAdEventCallback) {
            this.needAdEventCallback = needAdEventCallback;
            return this;
        }

        public c a(Collection<CompanionAdSlot> companionAdSlots) {
            this.companionAdSlots = companionAdSlots == null ? new ArrayList<>() : new ArrayList<>(companionAdSlots);
            return this;
        }

        /** Max media bitrate, bps. */
        public c a(int mediaBitrate) {
            this.mediaBitrate = mediaBitrate;
            return this;
        }

        public c a(Set<UiElement> adUiElements) {
            this.adUiElements = adUiElements;
            return this;
        }

        /** Builds the loader for the ad tag. */
        public b a(Uri adTagUri) {
            return new b(adTagUri, adEventListener);
        }
    }

    private final Uri adTagUri;
    private final AdEventListener adEventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private t player;
    private int[] supportedContentTypes = new int[0];
    private com.google.android.exoplayer2.source.ads.b.b_2 eventListener;
    private com.google.android.exoplayer2.source.ads.a adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;

    b(Uri adTagUri, AdEventListener adEventListener) {
        this.adTagUri = adTagUri;
        this.adEventListener = adEventListener;
    }

    @Override
    public void a(t player) {
        this.player = player;
    }

    @Override
    public void a(int... contentTypes) {
        this.supportedContentTypes = contentTypes;
    }

    @Override
    public void a(com.google.android.exoplayer2.source.ads.b.b_2 eventListener,
            com.google.android.exoplayer2.source.ads.b.a adViewProvider) {
        if (player == null) {
            throw new IllegalStateException("Set player using adsLoader.setPlayer before preparing the player.");
        }
        this.eventListener = eventListener;
        final com.google.android.exoplayer2.source.ads.a state = adPlaybackState;
        mainHandler.post(() -> {
            if (this.eventListener == eventListener) {
                eventListener.a(state);
            }
        });
    }

    @Override
    public void b() {
        eventListener = null;
    }

    @Override
    public void release() {
        eventListener = null;
        player = null;
        adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void a(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        if (adGroupIndex < adPlaybackState.c) {
            adPlaybackState = adPlaybackState.c(adGroupIndex, adIndexInAdGroup);
        }
        StreaksAdsMediaSource.AdLoadException error = StreaksAdsMediaSource.AdLoadException.a(exception, adGroupIndex);
        if (eventListener != null) {
            eventListener.a(adPlaybackState);
            eventListener.a(error, new com.google.android.exoplayer2.upstream.h(adTagUri == null ? Uri.EMPTY : adTagUri));
        }
        if (adEventListener != null) {
            adEventListener.onAdError(error);
        }
    }

    @Override
    public void c() {
    }

    @Override
    public void a() {
    }
}
