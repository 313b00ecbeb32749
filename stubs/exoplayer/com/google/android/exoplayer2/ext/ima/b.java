// Stand-in for the ExoPlayer fork's ImaAdsLoader and its Builder (`b.c`). When the ads media source starts
// it, it requests the ad tag from IMA and hands the source an ad playback state with the manager's cue
// points; it is IMA's VideoAdPlayer over the player (the ad's URI into the state, play, pause, progress,
// the end of the ad), and passes IMA's ad events and errors on to the app's AdEventListener.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.util.STRAdUtil;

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
            return new b(this, adTagUri);
        }
    }

    private final c options;
    private final Uri adTagUri;
    private final AdEventListener adEventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();
    private final ImaListener imaListener = new ImaListener();
    private t player;
    private int[] supportedContentTypes = new int[0];
    private com.google.android.exoplayer2.source.ads.b.b_2 eventListener;
    /** Null until the ads manager is loaded or the request failed. */
    private com.google.android.exoplayer2.source.ads.a adPlaybackState;
    private AdsLoader imaAdsLoader;
    private AdsManager adsManager;
    private AdMediaInfo adMediaInfo;
    private int adGroupIndex = -1;
    /** 0 none, 1 playing, 2 paused. */
    private int adState;

    b(c options, Uri adTagUri) {
        this.options = options;
        this.adTagUri = adTagUri;
        this.adEventListener = options.adEventListener;
    }

    @Override
    public void a(t player) {
        if (this.player != null) {
            this.player.b(imaListener);
        }
        this.player = player;
        if (player != null) {
            player.a(imaListener);
        }
    }

    @Override
    public void a(int... contentTypes) {
        // Only stored here; ExoPlayer's ImaAdsLoader turns these content types into the list of
        // MIME types that IMA may choose ad media from.
        this.supportedContentTypes = contentTypes;
    }

    @Override
    public void a(com.google.android.exoplayer2.source.ads.b.b_2 eventListener,
            com.google.android.exoplayer2.source.ads.b.a adViewProvider) {
        if (player == null) {
            throw new IllegalStateException("Set player using adsLoader.setPlayer before preparing the player.");
        }
        this.eventListener = eventListener;
        if (adPlaybackState != null) {
            publish();
        } else if (imaAdsLoader == null) {
            AdDisplayContainer container = ImaSdkFactory.getInstance().createAdDisplayContainer();
            container.setPlayer(imaListener);
            container.setAdContainer(adViewProvider.getAdViewGroup());
            container.setCompanionSlots(options.companionAdSlots);
            // The builder's settings go in as given, null when never set, whereas ExoPlayer's
            // ImaAdsLoader creates settings when none are set and stamps its own player type and
            // version on them.
            imaAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(options.context,
                    options.imaSdkSettings, container);
            imaAdsLoader.addAdsLoadedListener(imaListener);
            imaAdsLoader.addAdErrorListener(imaListener);
            AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
            request.setAdTagUrl(adTagUri.toString());
            if (options.vastLoadTimeoutMs > 0) {
                request.setVastLoadTimeout(options.vastLoadTimeoutMs);
            }
            imaAdsLoader.requestAds(request);
        }
    }

    /** Hands the ad playback state to the ads media source, on the main looper. */
    private void publish() {
        final com.google.android.exoplayer2.source.ads.b.b_2 listener = eventListener;
        final com.google.android.exoplayer2.source.ads.a state = adPlaybackState;
        mainHandler.post(() -> {
            if (listener != null && this.eventListener == listener) {
                listener.a(state);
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
        a((t) null);
        adPlaybackState = null;
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (imaAdsLoader != null) {
            imaAdsLoader.removeAdsLoadedListener(imaListener);
            imaAdsLoader.removeAdErrorListener(imaListener);
            imaAdsLoader = null;
        }
        adState = 0;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void a(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        if (adPlaybackState == null) {
            return;
        }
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

    /** Skips the current ad. */
    @Override
    public void c() {
        if (adsManager != null) {
            adsManager.skip();
        }
    }

    /** Finishes the current ad: the player goes back to the content where it stopped. */
    @Override
    public void a() {
        if (adsManager != null && player != null && adsManager.getCurrentAd() != null && adState != 0) {
            player.seekTo(player.getContentPosition());
        }
    }

    /** The roll of the ad group the IMA ad goes to. */
    private STRAd.STRAdRoll roll() {
        if (adGroupIndex < 0 || adPlaybackState == null || adGroupIndex >= adPlaybackState.c) {
            return null;
        }
        long time = adPlaybackState.d[adGroupIndex];
        return time == 0 ? STRAd.STRAdRoll.PRE_ROLL : time == Long.MIN_VALUE ? STRAd.STRAdRoll.POST_ROLL
                : STRAd.STRAdRoll.MID_ROLL;
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (adState == 0 || adMediaInfo == null) {
                return;
            }
            VideoProgressUpdate progress = imaListener.getAdProgress();
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onAdProgress(adMediaInfo, progress);
            }
            mainHandler.postDelayed(this, 100);
        }
    };

    /** IMA's listeners and VideoAdPlayer, and the player's events. */
    private final class ImaListener implements VideoAdPlayer, AdsLoader.AdsLoadedListener,
            AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, t.b {

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
            adsManager = event.getAdsManager();
            adsManager.addAdEventListener(this);
            adsManager.addAdErrorListener(this);
            adPlaybackState = com.google.android.exoplayer2.ext.ima.a.a(false, options.playAdBeforeStartPosition,
                    adsManager.getAdCuePoints());
            adGroupIndex = adPlaybackState.c > 0 ? 0 : -1;
            publish();
            // The rendering settings are left at IMA's defaults, so the builder's media load
            // timeout, bitrate and skip-button focus have no effect here; ExoPlayer's ImaAdsLoader
            // copies those options, with the supported MIME types, onto them.
            adsManager.init(ImaSdkFactory.getInstance().createAdsRenderingSettings());
            adsManager.start();
        }

        @Override
        public void onAdError(AdErrorEvent event) {
            if (adPlaybackState == null) {
                // The request failed: the content plays without ads.
                adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;
                publish();
            }
            if (adEventListener != null) {
                adEventListener.onAdError(StreaksAdsMediaSource.AdLoadException.b(event.getError()));
            }
        }

        @Override
        public void onAdEvent(AdEvent event) {
            // Events are only forwarded here, whereas ExoPlayer's ImaAdsLoader also acts on them:
            // content pause and resume requests move playback into and out of ad groups.
            if (options.needAdEventCallback && adEventListener != null) {
                adEventListener.onAdEvent(STRAdUtil.convertImaAd(event, roll()));
            }
        }

        @Override
        public void loadAd(AdMediaInfo info, AdPodInfo podInfo) {
            if (adGroupIndex < 0) {
                return;
            }
            adMediaInfo = info;
            // The group always gets one ad at index 0, whatever podInfo holds, whereas ExoPlayer's
            // ImaAdsLoader sizes the group from the pod's total ad count and puts each ad at its
            // own position.
            adPlaybackState = adPlaybackState.b(adGroupIndex, 1).a(adGroupIndex, 0, Uri.parse(info.getUrl()));
            publish();
        }

        @Override
        public void playAd(AdMediaInfo info) {
            int previous = adState;
            adState = 1;
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                if (previous == 0) {
                    callback.onPlay(info);
                } else {
                    callback.onResume(info);
                }
            }
            mainHandler.removeCallbacks(progressTask);
            mainHandler.post(progressTask);
            if (player != null && !player.getPlayWhenReady()) {
                adsManager.pause();
            }
        }

        @Override
        public void pauseAd(AdMediaInfo info) {
            if (adState == 0) {
                return;
            }
            adState = 2;
            for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onPause(info);
            }
        }

        @Override
        public void stopAd(AdMediaInfo info) {
            adState = 0;
            mainHandler.removeCallbacks(progressTask);
            if (adGroupIndex >= 0 && adGroupIndex < adPlaybackState.c) {
                adPlaybackState = adPlaybackState.d(adGroupIndex, 0);
                publish();
            }
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            if (player == null || !player.isPlayingAd() || player.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        }

        @Override
        public int getVolume() {
            // Always reports full volume, whereas ExoPlayer's ImaAdsLoader reports the player's
            // audio volume as a percentage.
            return 100;
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void release() {
        }

        /** Pausing or resuming the player pauses or resumes the ad. */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (adsManager != null && adState == 1 && !playWhenReady) {
                adsManager.pause();
            } else if (adsManager != null && adState == 2 && playWhenReady) {
                adsManager.resume();
            }
        }

        /** The player left the ad: it ended. */
        @Override
        public void onPositionDiscontinuity(int reason) {
            if (adState != 0 && player != null && !player.isPlayingAd() && adMediaInfo != null) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                    callback.onEnded(adMediaInfo);
                }
            }
        }
    }
}
