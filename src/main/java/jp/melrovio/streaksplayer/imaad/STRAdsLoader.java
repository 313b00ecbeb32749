/*
 * Connects the IMA SDK to the player's ad-insertion callbacks. A VMAP fetched from the ad tag URI
 * through VmapLoader and VmapDispatcher supplies the cue times for adPlaybackState, and each time
 * the dispatcher's progress tracker fires an ad break, advanceAdBreak requests that break's tags
 * one by one through an IMA AdsLoader. The inner VideoAdPlayerAdapter receives IMA's load, play,
 * pause, stop, error and event calls and turns them into adPlaybackState updates, which
 * notifyAdsPlaybackState pushes to the attached adsCallback; the player listener methods report
 * playback, buffering and ends back to IMA's callbacks. All of this shares the mutable fields
 * below, a(t) must store the player before the attach method a(eventListener, adViewProvider)
 * runs, and release tears down the manager, display container and tracker. Errors collect in
 * pendingLoadException and leave through notifyAdError.
 */
package jp.melrovio.streaksplayer.imaad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.l;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.util.c0;
import com.google.android.exoplayer2.util.k;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.model.vast.Ad;
import jp.melrovio.streaksplayer.vast.model.vmap.AdBreak;
import jp.melrovio.streaksplayer.vast.model.vmap.VMAP;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.monitor.AdEventMonitor;
import jp.melrovio.streaksplayer.player.AdParams;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRPredicate;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * Final and built only through Builder, since the constructor is private; the Builder always
 * passes a null ads response, so instances load ads from the tag URI.
 */
@Deprecated
public final class STRAdsLoader implements t.b, com.google.android.exoplayer2.source.ads.b {

    private static final String TAG = "STRImaAdsLoader";

    static {
        l.a("goog.exo.ima");
    }

    /**
     * Every IMA object the loader needs comes from this factory: the constructor calls
     * createImaSdkSettings when no settings were supplied, requestAds calls
     * createAdDisplayContainer, createAdsLoader and createAdsRequest on first use, and
     * createRenderingSettings calls createAdsRenderingSettings. Builder has no setter for it, so
     * the default implementation below is the one used.
     */
    public interface AdsObjectFactory {
        ImaSdkSettings createImaSdkSettings();

        AdsRenderingSettings createAdsRenderingSettings();

        AdDisplayContainer createAdDisplayContainer();

        AdsRequest createAdsRequest();

        AdsLoader createAdsLoader(Context context, ImaSdkSettings imaSdkSettings,
                                  AdDisplayContainer adDisplayContainer);
    }

    /**
     * Keeps no state of its own; each method asks the ImaSdkFactory instance for a new object, so
     * repeated calls give separate settings, containers, requests and loaders.
     */
    private static final class DefaultAdsObjectFactory implements AdsObjectFactory {
        @Override
        public ImaSdkSettings createImaSdkSettings() {
            return ImaSdkFactory.getInstance().createImaSdkSettings();
        }

        @Override
        public AdsRenderingSettings createAdsRenderingSettings() {
            return ImaSdkFactory.getInstance().createAdsRenderingSettings();
        }

        @Override
        public AdDisplayContainer createAdDisplayContainer() {
            return ImaSdkFactory.getInstance().createAdDisplayContainer();
        }

        @Override
        public AdsRequest createAdsRequest() {
            return ImaSdkFactory.getInstance().createAdsRequest();
        }

        @Override
        public AdsLoader createAdsLoader(
                Context context, ImaSdkSettings imaSdkSettings, AdDisplayContainer adDisplayContainer) {
            return ImaSdkFactory.getInstance()
                    .createAdsLoader(context, imaSdkSettings, adDisplayContainer);
        }
    }

    /**
     * A single instance, adPlayer, fills several roles: video player of the AdDisplayContainer,
     * error and loaded listener of the AdsLoader, error and event listener of each AdsManager, and
     * the argument handed to vmapDispatcher.startLoading. It plays no media itself: loadAd writes
     * the ad URI into adPlaybackState, and playback progress travels back to IMA through the
     * callbacks held in adPlayerCallbacks. It reads and writes the outer loader's fields directly.
     */
    private final class VideoAdPlayerAdapter implements VideoAdPlayer, ContentProgressProvider,
            AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
            if (!c0.a(userRequestContext, adsManagerLoadedEvent.getUserRequestContext())) {
                // Ignore events for old requests.
                adsManager.destroy();
                return;
            }

            // Before the request state is cleared, the AdBreak matching currentAdBreakOffset and
            // adBreakIndex is looked up in the VMAP, so the monitor's break and error reports name
            // the break whose tag just loaded.
            updateCurrentAdBreak();

            userRequestContext = null;
            // Read before releaseAdsManager, which nulls the field. An existing manager means an
            // earlier tag or break ran, so the new one is initialised with the cached rendering
            // settings and started at once; the very first manager instead waits for
            // onTimelineChanged, which starts it once through adsManagerStarted.
            boolean wasAlreadyStarted = STRAdsLoader.this.adsManager != null;
            releaseAdsManager();
            STRAdsLoader.this.adsManager = adsManager;
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
            // The optional IMA listener from the constructor receives the same events as the
            // adapter; releaseAdsManager removes it again before destroying the manager.
            if (STRAdsLoader.this.adEventListener != null) {
                adsManager.addAdEventListener(STRAdsLoader.this.adEventListener);
            }

            if (wasAlreadyStarted) {
                adsManager.init(getAdsRenderingSettings());
                adsManager.start();
                return;
            }

            // For the first manager, marking adsLoaded lets a later attach deliver the current
            // state instead of loading again; with no player attached nothing is marked or
            // published here.
            if (player != null) {
                try {
                    adsLoaded = true;
                    notifyAdsPlaybackState();
                } catch (RuntimeException e) {
                    handleInternalError("onAdsManagerLoaded", e);
                }
            }
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            AdError error = adErrorEvent.getError();
            if (adsManager == null) {
                userRequestContext = null;
                adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;
                adsLoaded = true;
                notifyAdsPlaybackState();
            } else if (isLinearAssetMismatch(error)) {
                try {
                    handleAdGroupLoadError(error, null);
                } catch (RuntimeException e) {
                    handleInternalError("onAdError", e);
                }
            } else if (isEmptyVastResponse(error)) {
                String message = "VASTが空で取得できない。 adGroupIndex:" + getAdGroupIndexForPosition();
                handleAdGroupLoadError(error, "VASTが空で取得できませんでした。");
            } else if (isVastLoadTimeout(error)) {
                String message = "VAST取得にタイムアウトした。 adGroupIndex:" + getAdGroupIndexForPosition();
                handleAdGroupLoadError(error, "VAST取得にタイムアウトしました。");
            } else {
                String message = "onAdError " + error.getErrorCode();
            }
            // handleAdGroupLoadError already fills pendingLoadException with a group-indexed
            // exception when it was empty, so this generic one is created only when nothing is
            // pending yet.
            if (pendingLoadException == null) {
                pendingLoadException = StreaksAdsMediaSource.AdLoadException.b(error);
            }
            // notifyAdError clears the pending exception only when adsCallback is attached;
            // otherwise it stays pending until the attach method calls notifyAdError again.
            notifyAdError();
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
            adEvent.getType();
            // Events arriving with no manager, such as after release, are dropped before any state
            // changes.
            if (adsManager == null) {
                return;
            }
            try {
                // handleAdEvent runs first, so the listener below sees state already updated; for
                // COMPLETED the next tag of the break has already been requested.
                handleAdEvent(adEvent);
            } catch (RuntimeException e) {
                handleInternalError("onAdEvent", e);
            }

            // The roll comes from the time of the group at the playhead, not from the VMAP break:
            // a time of 0 gives PRE_ROLL, any negative time POST_ROLL, and any positive time such
            // as 30000000 MID_ROLL; with no group found the roll is null.
            if (reportAdEvents && adsListener != null) {
                STRAd.STRAdRoll roll;
                int adGroupIndex = getAdGroupIndexForPosition();
                if (adGroupIndex == -1) {
                    roll = null;
                } else {
                    long time = adPlaybackState.d[adGroupIndex];
                    if (time == 0) {
                        roll = STRAd.STRAdRoll.PRE_ROLL;
                    } else if (time < 0) {
                        roll = STRAd.STRAdRoll.POST_ROLL;
                    } else {
                        roll = STRAd.STRAdRoll.MID_ROLL;
                    }
                }
                adsListener.onAdEvent(STRAdUtil.convertImaAd(adEvent, roll));
            }
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            if (adsManager == null) {
                return;
            }
            // IMA pairs each playAd with a stopAd; a second playAd while adPlayState is still 1 is
            // not rejected: after the k.d call it is handled as a resume below.
            if (adPlayState == 1) {
                k.d(TAG, "Unexpected playAd without stopAd");
            }

            try {
                // Both playing (1) and paused (2) count as a resume: the play state returns to 1
                // and callbacks get onResume, with none of the start bookkeeping a new ad gets.
                if (adPlayState != 0) {
                    // Resuming an ad that is already playing or paused.
                    adPlayState = 1;
                    com.google.android.exoplayer2.util.a.b(adMediaInfo.equals(currentAdMediaInfo));

                    for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                        adPlayerCallbacks.get(i).onResume(adMediaInfo);
                    }
                } else {
                    // A new ad clears the estimated start so getContentVideoProgressUpdate stops
                    // extrapolating, and takes its position from the entry loadAd stored in
                    // adPositions for this media info.
                    adStartElapsedMs = C.TIME_UNSET;
                    adStartPosition = C.TIME_UNSET;
                    adPlayState = 1;
                    currentAdMediaInfo = adMediaInfo;
                    currentAdPosition = com.google.android.exoplayer2.util.a.a(adPositions.get(adMediaInfo));
                    for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                        adPlayerCallbacks.get(i).onPlay(adMediaInfo);
                    }
                    // A prepare error that handleAdPrepareError parked for this very position
                    // before IMA played the ad is delivered now, right after onPlay, so the
                    // callbacks see the ad start and then fail; the parked position is cleared so
                    // it fires once.
                    if (pendingErrorPosition != null && pendingErrorPosition.equals(currentAdPosition)) {
                        pendingErrorPosition = null;
                        for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                            adPlayerCallbacks.get(i).onError(adMediaInfo);
                        }
                    }
                    // Starts the 100 ms progress loop; handleAdStopped, ad buffering and release
                    // cancel it.
                    postProgressUpdate();
                }
                // When the player is not set to play, IMA's manager is paused too so both agree;
                // onPlayerStateChanged resumes the manager once adPlayState is 2 and playWhenReady
                // is true.
                if (!com.google.android.exoplayer2.util.a.a(player).getPlayWhenReady()) {
                    com.google.android.exoplayer2.util.a.a(adsManager).pause();
                }
            } catch (RuntimeException e) {
                handleInternalError("playAd", e);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            if (adsManager == null) {
                return;
            }
            // With adPlayState 0 the ad was loaded but IMA never played it; its slot from
            // adPositions goes through adPlaybackState.f and the result is published, while media
            // info not found in adPositions is ignored.
            if (adPlayState == 0) {
                AdPosition adPos = adPositions.get(adMediaInfo);
                if (adPos != null) {
                    adPlaybackState = adPlaybackState.f(adPos.adGroupIndex, adPos.adIndexInGroup);
                    notifyAdsPlaybackState();
                }
                return;
            }

            try {
                com.google.android.exoplayer2.util.a.a(player);
                // handleAdStopped resets adPlayState to 0 and records the stopped slot in
                // adPlaybackState in the way adMode selects.
                handleAdStopped();
            } catch (RuntimeException e) {
                handleInternalError("stopAd", e);
            }
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            if (adsManager == null) {
                return;
            }
            if (adPlayState == 0) {
                // Ignore pauses when no ad is playing.
                return;
            }
            try {
                com.google.android.exoplayer2.util.a.b(adMediaInfo.equals(currentAdMediaInfo));
                // State 2 is what lets onPlayerStateChanged resume the manager when playWhenReady
                // becomes true, and makes playAd treat the next call as a resume.
                adPlayState = 2;
                for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                    adPlayerCallbacks.get(i).onPause(adMediaInfo);
                }
            } catch (RuntimeException e) {
                handleInternalError("pauseAd", e);
            }
        }

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            try {
                if (adsManager == null) {
                    return;
                }
                // Each ad is placed at slot 0 of pendingAdGroupIndex, the group the tracker fired.
                // For example, with group 2 pending and ad URL u, the ad maps to AdPosition(2, 0),
                // the group is sized to 1 and slot (2, 0) gets Uri.parse(u); every ad loaded for
                // the same group maps to that one slot.
                int adGroupIndex = pendingAdGroupIndex;
                final AdPosition adPosition = new AdPosition(adGroupIndex, 0);
                // The mapping is stored before the check below, so playAd and stopAd can still
                // find the position even when that check ends the call.
                adPositions.put(adMediaInfo, adPosition);
                if (adPlaybackState.a(adGroupIndex, 0)) {
                    return;
                }
                com.google.android.exoplayer2.source.ads.a.a_2 adGroup = adPlaybackState.e[adPosition.adGroupIndex];
                if (pendingAdTags != null) {
                    pendingAdTags.size();
                }
                // The group size is set to 1 before the URI is written, then the new state is
                // published to adsCallback; a runtime exception from any of these calls goes to
                // handleInternalError.
                adPlaybackState = adPlaybackState.b(adPosition.adGroupIndex, 1);
                String message = "loadAd adGroup:" + adPlaybackState.e[adPosition.adGroupIndex];
                Uri uri = Uri.parse(adMediaInfo.getUrl());
                adPlaybackState = adPlaybackState.a(adPosition.adGroupIndex, adPosition.adIndexInGroup, uri);
                notifyAdsPlaybackState();
            } catch (RuntimeException e) {
                handleInternalError("loadAd", e);
            }
        }

        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            adPlayerCallbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            adPlayerCallbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            throw new IllegalStateException("Unexpected call to getAdProgress when using preloading");
        }

        @Override
        public VideoProgressUpdate getContentProgress() {
            VideoProgressUpdate update = getContentVideoProgressUpdate();
            if (preloadStartElapsed != C.TIME_UNSET &&
                    (SystemClock.elapsedRealtime() - preloadStartElapsed) >= adPreloadTimeout) {
                preloadStartElapsed = C.TIME_UNSET;
                handleAdGroupLoadError(new IOException("Ad preloading timed out"), "ロード完了を待機しましたがタイムアウトしました。");
                notifyAdError();
            }
            return update;
        }

        @Override
        public int getVolume() {
            return STRAdsLoader.this.getVolumePercent();
        }

        @Override
        public void release() {
            // Do nothing.
        }
    }

    /** Builder for creating {@link STRAdsLoader}. */
    public static final class Builder {

        private final Context context;
        private ImaSdkSettings sdkSettings;
        private long preloadAheadMs;
        private int bitrateBps;
        private AdsObjectFactory sdkFactory;
        private PlaybackConfig playbackConfig;
        private boolean focusSkipButton;
        private int loadVideoTimeout;
        private boolean strictStartTime;
        private int preRollLoadTimeout;
        private int midRollLoadTimeout;
        private int postRollLoadTimeout;
        private boolean releaseAdsLoaderAfterPostRoll;
        private int adMode = AdParams.REUSE_NEVER;
        private boolean skipPreRoll;
        private Set<UiElement> uiElements;
        private AdEventListener adsListener;
        private Collection<CompanionAdSlot> companionSlots;
        private AdEvent.AdEventListener adEventListener;
        private STRPredicate<Ad> adFilter;
        private AdEventMonitor adMonitor;
        private boolean reportAdEvents;
        private long adPreloadTimeout;

        /**
         * Defaults are 10000 for preloadAheadMs, 4000 for adPreloadTimeout and -1 for the three
         * VAST timeouts, loadVideoTimeout and bitrate; requestAds and createRenderingSettings skip
         * any -1 value. Fields with no setter, such as sdkFactory, playbackConfig, uiElements,
         * adEventListener and adFilter, keep these defaults or null.
         */
        public Builder(Context context) {
            this.context = com.google.android.exoplayer2.util.a.a(context);
            preloadAheadMs = 10000L;
            midRollLoadTimeout = -1;
            loadVideoTimeout = -1;
            bitrateBps = -1;
            focusSkipButton = true;
            strictStartTime = true;
            sdkFactory = new DefaultAdsObjectFactory();
            playbackConfig = new PlaybackConfig();
            preRollLoadTimeout = -1;
            postRollLoadTimeout = -1;
            adPreloadTimeout = 4000L;
        }

        /**
         * Given in bits per second and required to be positive; createRenderingSettings divides by
         * 1000 for IMA's kbps setting, so 1500000 becomes 1500 and anything under 1000 becomes 0.
         */
        public Builder setBitrate(int bitrateBps) {
            com.google.android.exoplayer2.util.a.a(bitrateBps > 0);
            this.bitrateBps = bitrateBps;
            return this;
        }

        /**
         * Accepts C.TIME_UNSET or a positive value; onPlayerStateChanged compares the milliseconds
         * left until the playhead's group against it to decide when to arm the preload watchdog.
         */
        public Builder setPreloadAheadMs(long preloadAheadMs) {
            com.google.android.exoplayer2.util.a.a(preloadAheadMs == C.TIME_UNSET || preloadAheadMs > 0);
            this.preloadAheadMs = preloadAheadMs;
            return this;
        }

        /**
         * The constructor sets the player type and version on whichever settings object it ends up
         * using, so a supplied object is changed in place.
         */
        public Builder setSdkSettings(ImaSdkSettings sdkSettings) {
            this.sdkSettings = com.google.android.exoplayer2.util.a.a(sdkSettings);
            return this;
        }

        /**
         * Copied into a new list, so later changes to the caller's collection do not reach the
         * display container that requestAds builds.
         */
        public Builder setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
            this.companionSlots = new ArrayList<>(companionSlots);
            return this;
        }

        public Builder setAdsListener(AdEventListener listener) {
            this.adsListener = listener;
            return this;
        }

        public Builder setAdMonitor(AdEventMonitor adMonitor) {
            this.adMonitor = adMonitor;
            return this;
        }

        public Builder setFocusSkipButton(boolean focusSkipButton) {
            this.focusSkipButton = focusSkipButton;
            return this;
        }

        /**
         * The ads response argument is null, so the tag URI is the only ad source; loadAds calls
         * toString on it.
         */
        public STRAdsLoader build(Uri tagAdsUri) {
            return new STRAdsLoader(
                    context, tagAdsUri, sdkSettings,
                    null,
                    preloadAheadMs, midRollLoadTimeout, loadVideoTimeout, preRollLoadTimeout,
                    postRollLoadTimeout, adPreloadTimeout, bitrateBps, focusSkipButton, strictStartTime,
                    adMode, skipPreRoll, releaseAdsLoaderAfterPostRoll, uiElements, companionSlots,
                    adEventListener, sdkFactory, playbackConfig, adsListener, adFilter, adMonitor, reportAdEvents);
        }

        public Builder setReportAdEvents(boolean reportAdEvents) {
            this.reportAdEvents = reportAdEvents;
            return this;
        }

        /**
         * Must be positive; only then is it passed to AdsRenderingSettings.setLoadVideoTimeout
         * when the rendering settings are built.
         */
        public Builder setLoadVideoTimeout(int loadVideoTimeout) {
            com.google.android.exoplayer2.util.a.a(loadVideoTimeout > 0);
            this.loadVideoTimeout = loadVideoTimeout;
            return this;
        }

        /**
         * The current value acts as a floor: anything lower is ignored and the builder returned
         * unchanged. The floor starts at 4000 and rises with each accepted value, so after setting
         * 6000 a later 5000 is ignored. The accepted value limits how long getContentProgress
         * waits for a preload and is also handed to the tracker's setContentPosition.
         */
        public Builder setAdPreloadTimeout(long adPreloadTimeout) {
            if (adPreloadTimeout < this.adPreloadTimeout) {
                String text = "先読み秒数は" + this.adPreloadTimeout + "が最低値です。";
                return this;
            }
            this.adPreloadTimeout = adPreloadTimeout;
            return this;
        }

        public Builder setStrictStartTime(boolean strictStartTime) {
            this.strictStartTime = strictStartTime;
            return this;
        }

        /**
         * Applied by requestAds only to breaks with offset -1.
         */
        public Builder setPostRollLoadTimeout(int postRollLoadTimeout) {
            com.google.android.exoplayer2.util.a.a(postRollLoadTimeout > 0);
            this.postRollLoadTimeout = postRollLoadTimeout;
            return this;
        }

        /**
         * Applied by requestAds only to breaks with offset 0.
         */
        public Builder setPreRollLoadTimeout(int preRollLoadTimeout) {
            com.google.android.exoplayer2.util.a.a(preRollLoadTimeout > 0);
            this.preRollLoadTimeout = preRollLoadTimeout;
            return this;
        }

        /**
         * Takes effect only when a break with offset -1 ends, through releaseAdsLoader.
         */
        public Builder setReleaseAdsLoaderAfterPostRoll(boolean releaseAdsLoaderAfterPostRoll) {
            this.releaseAdsLoaderAfterPostRoll = releaseAdsLoaderAfterPostRoll;
            return this;
        }

        /**
         * Passed negated to buildAdPlaybackState, passed to the tracker's playback options, and
         * used by createRenderingSettings to decide how a group at time 0 is recorded.
         */
        public Builder setSkipPreRoll(boolean skipPreRoll) {
            this.skipPreRoll = skipPreRoll;
            return this;
        }

        /**
         * Not validated; the code compares it with AdParams.REUSE_NEVER and
         * AdParams.REUSE_EVERY_TIME to choose how played groups and stopped ads are recorded and
         * whether rendering settings can come back as null.
         */
        public Builder setAdMode(int adMode) {
            this.adMode = adMode;
            return this;
        }

        /**
         * Applied by requestAds to breaks whose offset is neither 0 nor -1.
         */
        public Builder setMidRollLoadTimeout(int midRollLoadTimeout) {
            com.google.android.exoplayer2.util.a.a(midRollLoadTimeout > 0);
            this.midRollLoadTimeout = midRollLoadTimeout;
            return this;
        }
    }

    private final int preRollLoadTimeout;
    private final int midRollLoadTimeout;
    private final int postRollLoadTimeout;
    /**
     * Compared with each loaded AdsManager's request context to drop stale responses; loadAds will
     * not start while it is non-null, and release and an accepted load clear it.
     */
    private Object userRequestContext;
    private final int loadVideoTimeout;
    private final PlaybackConfig playbackConfig;
    private final Context context;
    private final Uri adTagUri;
    private final String adsResponse;
    private final long preloadAheadMs;
    private final long adPreloadTimeout;
    private final boolean focusSkipButton;
    private final boolean strictStartTime;
    private final boolean skipPreRoll;
    private final boolean releaseAdsLoaderAfterPostRoll;
    private final int adMode;
    private final int bitrateBps;
    private final AdsObjectFactory sdkFactory;
    private final Set<UiElement> uiElements;
    private final AdEvent.AdEventListener adEventListener;
    /**
     * Callbacks IMA registers through addCallback; every progress, play, pause, buffering, end and
     * error report loops over them in order.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adPlayerCallbacks;
    private final ImaSdkSettings sdkSettings;
    private final VmapDispatcher vmapDispatcher;
    /**
     * Filled by loadAd and read by playAd and stopAd to turn IMA's media info into a group and
     * slot.
     */
    private final Map<AdMediaInfo, AdPosition> adPositions;
    private final VideoAdPlayerAdapter adPlayer;
    /**
     * Taken from vmapDispatcher; it fires the ad-break listener set in loadAds, is started once in
     * onTimelineChanged, and is released and nulled when VMAP loading fails.
     */
    private ContentProgressTracker adBreakScheduler;
    private final VmapLoader vmapLoader;
    /**
     * A single instance reused by every timeline lookup in this class.
     */
    private final b0.b timelinePeriod;
    private final boolean reportAdEvents;
    /**
     * Kept as one object so removeCallbacks can find the pending post and only one progress loop
     * runs.
     */
    private final Runnable progressUpdateRunnable;
    private t player;
    private Collection<CompanionAdSlot> companionSlots;
    private com.google.android.exoplayer2.source.ads.b.a adViewProvider;
    private VideoProgressUpdate cachedAdProgress;
    private VideoProgressUpdate cachedContentProgress;
    /**
     * Together with adStartElapsedMs, estimates content progress during an ad: the estimate is
     * adStartPosition plus the time elapsed since adStartElapsedMs.
     */
    private long adStartPosition;
    /**
     * While set, getContentVideoProgressUpdate reports this fixed position; pendingContentReset
     * marks that it has been reported and should be cleared at the next CONTENT_PAUSE_REQUESTED.
     */
    private long resumeContentPosition;
    private boolean pendingContentReset;
    private long lastContentPosition;
    private long adStartElapsedMs;
    /**
     * Elapsed-realtime mark of the preload watchdog; C.TIME_UNSET when not armed.
     */
    private long preloadStartElapsed;
    private AdMediaInfo currentAdMediaInfo;
    private AdPosition currentAdPosition;
    private AdPosition pendingErrorPosition;
    private List<String> mimeTypes;
    private STRAd currentAd;
    private long contentDurationMs;
    private int lastVolume;
    private b0 timeline;
    private boolean playerSet;
    private t pendingPlayer;
    private boolean preloadStarted;
    /**
     * Offset of the break being requested, -2 when none is in progress; requestAds picks the
     * pre-roll timeout for 0, the post-roll timeout for -1 and the mid-roll timeout otherwise.
     */
    private float currentAdBreakOffset = -2f;
    /**
     * With adBreakIndex and pendingAdTags, describes the fired break: its group, the index of the
     * tag being requested, and the list of tags; -1 and null mean no break.
     */
    private int pendingAdGroupIndex = -1;
    private int adBreakIndex = -1;
    private List<String> pendingAdTags;
    private final Handler handler;
    private AdDisplayContainer adDisplayContainer;
    private AdsLoader adsLoader;
    private AdsRequest adsRequest;
    private AdsManager adsManager;
    private boolean adsManagerStarted;
    private STRPredicate<Ad> adFilter;
    private boolean contentPauseRequested;
    private boolean contentComplete;
    private boolean adsLoaded;
    private StreaksAdsMediaSource.AdLoadException pendingLoadException;
    private com.google.android.exoplayer2.source.ads.b.b_2 adsCallback;
    /**
     * Every change reassigns the field from the returned value, and changes reach adsCallback only
     * through notifyAdsPlaybackState.
     */
    private com.google.android.exoplayer2.source.ads.a adPlaybackState;
    private boolean playingAd;
    // 0: no ad, 1: playing, 2: paused.
    private int adPlayState;
    /**
     * With currentAdGroupIndex, holds the player's ad slot as seen by the last updateAdState, -1
     * outside ads.
     */
    private int currentAdIndexInGroup;
    private int currentAdGroupIndex = -1;
    /**
     * Set on the first READY state; updateAdState issues ad-change and start-time updates only
     * after it.
     */
    private boolean playerReady;
    private boolean buffering;

    private boolean ignoreNextUpdate = false;

    /**
     * Both set by createRenderingSettings and -1 when unset; adStartTimeSeconds is used once by
     * skipPlayedAdGroups and then reset to -1.
     */
    private double adStartTimeSeconds = -1;
    private double playAdsAfterTime = -1;
    private VMAP vmap;
    private AdBreak currentAdBreak;
    private final AdEventMonitor adMonitor;
    private AdsRenderingSettings adsRenderingSettings;
    /**
     * Last triple sent to adsListener, used to suppress repeats.
     */
    private AdEventListener.AdChange lastAdChange;
    private final AdEventListener adsListener;

    private STRAdsLoader(Context context, Uri adTagUri, ImaSdkSettings imaSdkSettings,
                         String adsResponse, long preloadAheadMs, int midRollLoadTimeout, int loadVideoTimeout,
                         int preRollLoadTimeout, int postRollLoadTimeout, long adPreloadTimeout, int bitrateBps,
                         boolean focusSkipButton, boolean strictStartTime, int adMode, boolean skipPreRoll,
                         boolean releaseAdsLoaderAfterPostRoll, Set<UiElement> uiElements,
                         Collection<CompanionAdSlot> companionSlots, AdEvent.AdEventListener adEventListener,
                         AdsObjectFactory sdkFactory, PlaybackConfig playbackConfig,
                         AdEventListener adsListener, STRPredicate<Ad> adFilter, AdEventMonitor adMonitor,
                         boolean reportAdEvents) {
        com.google.android.exoplayer2.util.a.a(adTagUri != null || adsResponse != null);
        this.adTagUri = adTagUri;
        this.adsResponse = adsResponse;
        this.preloadAheadMs = preloadAheadMs;
        this.midRollLoadTimeout = midRollLoadTimeout;
        this.loadVideoTimeout = loadVideoTimeout;
        this.preRollLoadTimeout = preRollLoadTimeout;
        this.postRollLoadTimeout = postRollLoadTimeout;
        this.adPreloadTimeout = adPreloadTimeout;
        this.bitrateBps = bitrateBps;
        this.focusSkipButton = focusSkipButton;
        this.strictStartTime = strictStartTime;
        this.adMode = adMode;
        this.skipPreRoll = skipPreRoll;
        this.releaseAdsLoaderAfterPostRoll = releaseAdsLoaderAfterPostRoll;
        this.uiElements = uiElements;
        this.companionSlots = companionSlots;
        this.adEventListener = adEventListener;
        this.sdkFactory = sdkFactory;
        this.adsListener = adsListener;
        this.adFilter = adFilter;
        this.context = context;
        this.adMonitor = adMonitor;
        this.reportAdEvents = reportAdEvents;
        // A supplied settings object is used as is; otherwise the factory creates one.
        if (imaSdkSettings == null) {
            this.sdkSettings = sdkFactory.createImaSdkSettings();
        } else {
            this.sdkSettings = imaSdkSettings;
        }
        this.sdkSettings.setPlayerType("google/exo.ext.ima");
        this.sdkSettings.setPlayerVersion("2.11.5");
        this.playbackConfig = playbackConfig;
        this.timelinePeriod = new b0.b();
        this.handler = c0.a(getMainThreadLooper(), null);
        this.adPlayer = new VideoAdPlayerAdapter();
        this.adPlayerCallbacks = new ArrayList<>(1);
        this.vmapDispatcher = new VmapDispatcher();
        this.vmapDispatcher.addListener(new VmapDispatcher.AdResultListener() {
            @Override
            public void onFailure(AdLoadError error) {
                // Applies to every group the same per-slot update handleAdGroupLoadError applies
                // to one group, then publishes the state and reports the load error.
                for (int i = 0; i < adPlaybackState.c; ++i) {
                    com.google.android.exoplayer2.source.ads.a.a_2 adGroup = adPlaybackState.e[i];
                    if (adGroup.a_4 == -1) {
                        adPlaybackState = adPlaybackState.b(i, Math.max(1, adGroup.c.length));
                        adGroup = adPlaybackState.e[i];
                    }
                    for (int j = 0; j < adGroup.a_4; j++) {
                        if (adGroup.c[j] == 0) {
                            adPlaybackState = adPlaybackState.c(i, j);
                        }
                    }
                }
                // With the tracker released and nulled, no break can fire, updateAdState returns
                // early and onTimelineChanged skips starting it.
                if (adBreakScheduler != null) {
                    adBreakScheduler.release();
                    adBreakScheduler = null;
                }
                notifyAdsPlaybackState();

                AdError adError = error.getError();
                pendingLoadException = StreaksAdsMediaSource.AdLoadException.b(adError);
                notifyAdError();
            }

            @Override
            public void onSucceed(VmapDispatcher.VmapResult result) {
                // The VMAP is kept for updateCurrentAdBreak even with no player; the cue times
                // only become adPlaybackState when a player is attached.
                final List<Float> cuePoints = result.getCueTimes();
                vmap = result.getVmap();
                if (player != null) {
                    try {
                        adPlaybackState = buildAdPlaybackState(cuePoints);
                        adsLoaded = true;
                        notifyAdsPlaybackState();
                    } catch (RuntimeException e) {
                        handleInternalError("onAdsManagerLoaded", e);
                    }
                }
            }
        });
        String adsDefaultUserAgent = STRUtil.getWebViewDefaultUserAgent(context.getApplicationContext());
        // Taken from the dispatcher before loading begins, so loadAds can install its listener on
        // it.
        this.adBreakScheduler = vmapDispatcher.getProgressTracker();
        this.vmapLoader = new VmapLoader(adsDefaultUserAgent);
        progressUpdateRunnable = this::postProgressUpdate;
        adPositions = new HashMap<>();
        mimeTypes = Collections.emptyList();
        cachedAdProgress = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        cachedContentProgress = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        adStartElapsedMs = C.TIME_UNSET;
        adStartPosition = C.TIME_UNSET;
        resumeContentPosition = C.TIME_UNSET;
        lastContentPosition = C.TIME_UNSET;
        preloadStartElapsed = C.TIME_UNSET;
        contentDurationMs = C.TIME_UNSET;
        // Starts from timeline b0.a_4 and the same ad state that release restores.
        timeline = b0.a_4;
        adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;
    }

    @Override
    public void a() {
        t player = this.player;
        AdsManager adsManager = this.adsManager;
        if (adsManager != null && player != null) {
            if (adsManager.getCurrentAd() == null) {
                return;
            }
            long contentPosition = player.getContentPosition();
            if (0L <= contentPosition && adPlayState != 0) {
                player.seekTo(contentPosition);
            }
        }
    }

    @Override
    public void b() {
        t player = this.player;
        if (player == null) {
            return;
        }
        if (adsManager != null) {
            // If the break had paused content, IMA's manager is paused and, while the player is on
            // an ad, its current position is passed to adPlaybackState.a(long); otherwise 0 is
            // passed.
            if (contentPauseRequested) {
                adsManager.pause();
                long adPositionUs = playingAd ? com.google.android.exoplayer2.e.a(player.getCurrentPosition()) : 0L;
                adPlaybackState = adPlaybackState.a(adPositionUs);
            }
        }

        // Volume and both progress values are cached before the player is dropped, because
        // getVolumePercent and the progress getters answer from these caches once player is null.
        lastVolume = getVolumePercent();
        cachedAdProgress = getAdVideoProgressUpdate();
        cachedContentProgress = getContentVideoProgressUpdate();

        if (adDisplayContainer != null) {
            adDisplayContainer.unregisterAllVideoControlsOverlays();
        }

        // After this, player and adsCallback are null, so listener calls and state publishing stop
        // until the next attach.
        player.b(this);
        this.player = null;
        adsCallback = null;
    }

    @Override
    public void c() {
        if (adsManager != null) {
            adsManager.skip();
        }
    }

    @Override
    public void a(int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        // Prepare errors for ad slots are ignored while no player is attached; runtime failures
        // while handling one go to handleInternalError.
        if (player == null) {
            return;
        }

        try {
            handleAdPrepareError(adGroupIndex, adIndexInAdGroup, exception);
        } catch (RuntimeException e) {
            handleInternalError("handlePrepareError", e);
        }
    }

    private void requestAds(float offset, String tag) {
        // A manager left from an earlier tag is initialised and started again before the next
        // request goes out.
        if (adsManager != null) {
            adsManager.init(getAdsRenderingSettings());
            adsManager.start();
        }

        // The loader and its container are created on first use and reused for later tags;
        // releaseAdsLoader nulls them after a post-roll break when configured, so the next call
        // builds new ones.
        if (adsLoader == null) {

            // Set up the ad loading objects.
            if (adDisplayContainer == null) {
                adDisplayContainer = sdkFactory.createAdDisplayContainer();
                adDisplayContainer.setPlayer(adPlayer);
                adDisplayContainer.setCompanionSlots(companionSlots);
                // Without an ad view provider the container gets no ad view group and no overlays.
                if (adViewProvider != null) {
                    ViewGroup adViewGroup = adViewProvider.getAdViewGroup();
                    adDisplayContainer.setAdContainer(adViewGroup);
                    for (View view : adViewProvider.getAdOverlayViews()) {
                        adDisplayContainer.registerVideoControlsOverlay(view);
                    }
                }
            }
            adsLoader = sdkFactory.createAdsLoader(context.getApplicationContext(), sdkSettings, adDisplayContainer);
            adsLoader.addAdErrorListener(adPlayer);
            adsLoader.addAdsLoadedListener(adPlayer);
        }

        // One AdsRequest is kept and reused; each call overwrites its tag URL and, when the
        // matching timeout is not -1, its VAST load timeout.
        if (this.adsRequest == null) {
            this.adsRequest = sdkFactory.createAdsRequest();
        }
        // A null tag falls back to the inline ads response field.
        if (tag != null) {
            this.adsRequest.setAdTagUrl(tag);
        } else {
            this.adsRequest.setAdsResponse(c0.a(adsResponse));
        }

        // Offset 0 is a pre-roll, -1 a post-roll, anything else a mid-roll.
        if (offset == 0.0f) {
            if (preRollLoadTimeout != -1) {
                this.adsRequest.setVastLoadTimeout(preRollLoadTimeout);
            }
        } else if (offset == -1.0f) {
            if (postRollLoadTimeout != -1) {
                this.adsRequest.setVastLoadTimeout(postRollLoadTimeout);
            }
        } else {
            if (midRollLoadTimeout != -1) {
                this.adsRequest.setVastLoadTimeout(midRollLoadTimeout);
            }
        }

        this.adsLoader.requestAds(this.adsRequest);
    }

    @Override
    public void a(com.google.android.exoplayer2.source.ads.b.b_2 eventListener, com.google.android.exoplayer2.source.ads.b.a adViewProvider) {
        // Fails unless a(t) ran first; a(t) with null still counts, in which case nothing attaches
        // below.
        com.google.android.exoplayer2.util.a.b(
                playerSet, "Set player using adsLoader.setPlayer before preparing the player.");
        player = pendingPlayer;
        if (player == null) {
            return;
        }
        this.adViewProvider = adViewProvider;
        player.a(this);
        boolean playWhenReady = player.getPlayWhenReady();
        adsCallback = eventListener;
        lastVolume = 0;
        cachedAdProgress = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        cachedContentProgress = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        // Delivers any error that arrived while nothing was attached.
        notifyAdError();

        // Already-loaded ads are delivered at once, and IMA's manager resumes if the break had
        // paused content and the player is set to play. Otherwise an existing manager's cue points
        // rebuild the state, and with neither, loadAds starts the VMAP load with the provider's ad
        // view group.
        if (adsLoaded) {
            eventListener.a(adPlaybackState);
            if (adsManager != null && contentPauseRequested && playWhenReady) {
                adsManager.resume();
            }
        } else {
            // Ads have not yet been loaded, so request them.
            if (adsManager != null) {
                adPlaybackState = buildAdPlaybackState(adsManager.getAdCuePoints());
                notifyAdsPlaybackState();
            } else {
                loadAds(adViewProvider.getAdViewGroup());
            }
        }
    }

    public void loadAds(ViewGroup adUiViewGroup) {
        // Loading starts at most once: a loaded state, an existing manager or an outstanding
        // request context all stop it.
        if (adsLoaded || adsManager != null || userRequestContext != null) {
            return;
        }

        vmapLoader.setVmapUrl(adTagUri.toString());
        vmapDispatcher.startLoading(vmapLoader, adPlayer);

        // Request the ad tags of an ad break when it fires.
        adBreakScheduler.setListener((offset, adGroupIndex, tag) -> {
            String text = "onFireAdBreak offset:" + offset + ", groupIndex:" + adGroupIndex;
            // For example, a break firing with offset 30.0, group 1 and tags [A, B] stores group
            // 1, the tags and offset 30.0, then advanceAdBreak moves adBreakIndex from -1 to 0 and
            // requests A.
            pendingAdGroupIndex = adGroupIndex;
            pendingAdTags = tag;
            currentAdBreakOffset = offset;
            advanceAdBreak();
        });
    }

    /**
     * Runs when a break fires and on each COMPLETED event, doing nothing without pending tags.
     * With tags [A, B]: the fire requests A at index 0, the next COMPLETED requests B at index 1,
     * and the one after that finds index 2 not below the count of 2 and ends the break.
     */
    private void advanceAdBreak() {

        if (pendingAdTags == null) {
            return;
        }

        int count = pendingAdTags.size();
        adBreakIndex++;
        // Ending a break tells the tracker the break offset through updatePlayhead and may release
        // the loader; only then are the offset reset to -2 and the index to -1, because
        // releaseAdsLoader still reads the offset.
        if (count <= adBreakIndex) {
            pendingAdTags = null;
            adBreakScheduler.updatePlayhead(currentAdBreakOffset);
            releaseAdsLoader();
            currentAdBreakOffset = -2f;
            adBreakIndex = -1;
            return;
        }

        String tag = pendingAdTags.get(adBreakIndex);
        requestAds(currentAdBreakOffset, tag);
    }

    /**
     * Releases only after a post-roll break (offset -1) and only when
     * releaseAdsLoaderAfterPostRoll is set; the listeners are removed first so the adapter gets no
     * more callbacks from the old loader.
     */
    private void releaseAdsLoader() {
        if (releaseAdsLoaderAfterPostRoll && currentAdBreakOffset == -1f) {
            if (adsLoader != null) {
                adsLoader.removeAdsLoadedListener(adPlayer);
                adsLoader.removeAdErrorListener(adPlayer);
                releaseAdDisplayContainer();
                adsLoader = null;
            }
        }
    }

    /**
     * Friendly obstructions are unregistered before the reference is dropped; requestAds makes a
     * new container on the next request.
     */
    private void releaseAdDisplayContainer() {
        if (adDisplayContainer != null) {
            adDisplayContainer.unregisterAllFriendlyObstructions();
            adDisplayContainer = null;
        }
    }

    @Override
    public void release() {
        userRequestContext = null;
        releaseAdsManager();
        releaseAdDisplayContainer();
        if (adsLoader != null) {
            adsLoader.removeAdsLoadedListener(adPlayer);
            adsLoader.removeAdErrorListener(adPlayer);
        }
        contentPauseRequested = false;
        adPlayState = 0;
        currentAdMediaInfo = null;
        cancelProgressUpdates();
        currentAdPosition = null;
        pendingLoadException = null;
        adPlaybackState = com.google.android.exoplayer2.source.ads.a.b;
        adsLoaded = true;
        notifyAdsPlaybackState();
        if (adBreakScheduler != null) {
            adBreakScheduler.release();
        }
    }

    @Override
    public void a(t player) {
        com.google.android.exoplayer2.util.a.b(Looper.myLooper() == getMainThreadLooper());
        com.google.android.exoplayer2.util.a.b(player == null || player.g() == getMainThreadLooper());
        pendingPlayer = player;
        playerSet = true;
    }

    @Override
    public void a(int... contentTypes) {
        List<String> mimeTypes = new ArrayList<>();
        // Content types: 0 is DASH, 2 is HLS, 3 is other.
        for (int type : contentTypes) {
            if (type == 0) {
                mimeTypes.add("application/dash+xml");
            } else if (type == 2) {
                mimeTypes.add("application/x-mpegURL");
            } else if (type == 3) {
                mimeTypes.addAll(
                        Arrays.asList(
                                "video/mp4",
                                "video/webm",
                                "video/3gpp",
                                "audio/mp4",
                                "audio/mpeg"));
            }
        }
        this.mimeTypes = Collections.unmodifiableList(mimeTypes);
    }

    @Override
    public void onTimelineChanged(b0 timeline, int reason) {
        if (timeline.c()) {
            // The player is being reset or contains no media.
            return;
        }
        // Only a single-period timeline is accepted.
        com.google.android.exoplayer2.util.a.a(timeline.a() == 1);
        this.timeline = timeline;
        long contentDurationUs = timeline.a(0, timelinePeriod).d;
        this.contentDurationMs = com.google.android.exoplayer2.e.b(contentDurationUs);
        // An unset duration leaves the state untouched.
        if (contentDurationUs != C.TIME_UNSET) {
            adPlaybackState = adPlaybackState.b(contentDurationUs);
        }

        AdsManager adsManager = this.adsManager;
        // The first call builds and caches the rendering settings; that build also rewrites the
        // state for the start position and sets playAdsAfterTime and adStartTimeSeconds, which the
        // tracker setup below reads, and it reads the attached player's content position.
        AdsRenderingSettings adsRenderingSettings = getAdsRenderingSettings();

        // The tracker is started once, with the preload timeout, the default media timeout and the
        // playback options derived above.
        if (!this.preloadStarted && this.adBreakScheduler != null) {
            this.preloadStarted = true;
            this.adBreakScheduler.setContentPosition(adPreloadTimeout, AdParams.DEFAULT_MEDIA_LOAD_TIMEOUT_MILLIS);
            this.adBreakScheduler.setPlaybackOptions(adMode, this.playAdsAfterTime, this.adStartTimeSeconds, this.skipPreRoll);
            this.adBreakScheduler.start();
            notifyAdsPlaybackState();
        }

        // The first manager is initialised here once; a null settings result happens only for
        // REUSE_NEVER with the start past the last group, so the manager and container are
        // released instead.
        if (!this.adsManagerStarted && adsManager != null) {
            this.adsManagerStarted = true;
            if (adsRenderingSettings == null) {
                // No ads are left to play, so release the ads manager.
                releaseAdsManager();
                releaseAdDisplayContainer();
            } else {
                adsManager.init(adsRenderingSettings);
                adsManager.start();
            }
            notifyAdsPlaybackState();
        }

        updateAdState();

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        t player = this.player;
        if (adsManager == null || player == null) {
            return;
        }
        // Playback states: 2 is buffering, 3 is ready, 4 is ended.
        if (playbackState == Player.STATE_BUFFERING && !player.isPlayingAd()) {
            // Arms the preload watchdog when content buffers ahead of a group: for a group at 60 s
            // and content at 52 s, 8000 ms remain, which is under the default 10000, so the
            // current elapsed time is recorded.
            int adGroupIndex = getAdGroupIndexForPosition();
            if (adGroupIndex == -1) {
                return;
            }
            com.google.android.exoplayer2.source.ads.a.a_2 adGroup = adPlaybackState.e[adGroupIndex];
            if (adGroup.a_4 != -1 && adGroup.a_4 != 0
                    && adGroup.c[0] != 0) {
                return;
            }
            long adGroupTimeUs = adPlaybackState.d[adGroupIndex];
            long adGroupTimeMs = com.google.android.exoplayer2.e.b(adGroupTimeUs);
            long positionMs = computeContentPosition(player, timeline, timelinePeriod);
            long timeUntilAdMs = adGroupTimeMs - positionMs;

            if (timeUntilAdMs < preloadAheadMs) {
                preloadStartElapsed = SystemClock.elapsedRealtime();
            }
        } else if (playbackState == Player.STATE_READY) {
            // Reaching READY disarms the watchdog.
            preloadStartElapsed = C.TIME_UNSET;
        }

        // IMA's manager follows playWhenReady: a playing ad is paused when play is off and a
        // paused ad resumed when play is on; both return before the buffering bookkeeping.
        if (adPlayState == 1 && !playWhenReady) {
            adsManager.pause();
            return;
        }
        if (adPlayState == 2 && playWhenReady) {
            adsManager.resume();
            return;
        }

        updateBufferingState(playWhenReady, playbackState);
        // The first READY reports the initial ad-or-content state to adsListener; later changes
        // come from updateAdState.
        if (playbackState == Player.STATE_READY && !playerReady) {
            playerReady = true;
            if (player.isPlayingAd()) {
                int adGroupIndex = player.l();
                player.a();
                notifyAdChanged(true, adGroupIndex, adBreakIndex);
            } else {
                notifyAdChanged(false, -1, -1);
            }
        }
    }

    @Override
    public void onPlayerError(StreaksExoPlaybackException error) {
        if (adPlayState != 0) {
            AdMediaInfo adMediaInfo = com.google.android.exoplayer2.util.a.a(currentAdMediaInfo);
            for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                adPlayerCallbacks.get(i).onError(adMediaInfo);
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        t player = this.player;
        if (player == null) {
            return;
        }

        long positionMs = computeContentPosition(player, timeline, timelinePeriod);

        // Seeking back before the end clears contentComplete, so maybeContentComplete can signal
        // it again.
        if (contentComplete && positionMs < this.contentDurationMs) {
            contentComplete = false;
        }

        // updateAdState runs before skipPlayedAdGroups so the ad flags and resume position are
        // current when groups are skipped.
        updateAdState();
        skipPlayedAdGroups();
    }

    private void updateAdState() {
        t player = this.player;
        if (adBreakScheduler == null || player == null) {
            return;
        }
        if (!playingAd && !player.isPlayingAd()) {
            // In content, the near-end check runs first; then, if contentComplete is still clear,
            // the playhead is kept as resume position when timelinePeriod.b returns something
            // other than -1 for it, which also clears pendingContentReset.
            maybeContentComplete();
            if (!contentComplete && !timeline.c()) {
                long positionMs = computeContentPosition(player, timeline, timelinePeriod);
                timeline.a(0, timelinePeriod);
                if (timelinePeriod.b(com.google.android.exoplayer2.e.a(positionMs)) != -1) {
                    pendingContentReset = false;
                    resumeContentPosition = positionMs;
                    lastContentPosition = positionMs;
                }
            }
        }

        // Previous values are kept to detect transitions between content and ads and between ads.
        final boolean oldPlayingAd = this.playingAd;
        final int oldAdIndexInGroup = this.currentAdIndexInGroup;
        final int oldAdGroupIndex = this.currentAdGroupIndex;
        this.playingAd = player.isPlayingAd();
        this.currentAdIndexInGroup = this.playingAd ? player.a() : -1;
        // An ad counts as finished when one was playing and the slot index changed, including when
        // content resumes and the index becomes -1.
        boolean adFinished = oldPlayingAd && this.currentAdIndexInGroup != oldAdIndexInGroup;

        this.currentAdGroupIndex = this.playingAd ? player.l() : -1;
        // Within one group an index going backwards is not accepted: for group 1 moving from index
        // 2 to 1, the index stays 2 and the method returns without any callbacks.
        if (oldAdGroupIndex == this.currentAdGroupIndex && this.currentAdIndexInGroup < oldAdIndexInGroup) {
            this.currentAdIndexInGroup = oldAdIndexInGroup;
            return;
        }

        if (adFinished) {
            AdMediaInfo adMediaInfo = this.currentAdMediaInfo;
            if (adMediaInfo == null) {
                k.d(TAG, "onEnded without ad media info");
            } else {
                for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                    adPlayerCallbacks.get(i).onEnded(adMediaInfo);
                }
            }
        }

        if (ignoreNextUpdate) {
            ignoreNextUpdate = false;
            return;
        }

        if (playerReady) {
            if (!contentComplete && !oldPlayingAd && playingAd) {
                // An ad started playing that IMA has not started yet.
                if (this.adPlayState == 0) {
                    // A group time of Long.MIN_VALUE signals content complete; any other time
                    // starts the content-progress estimate from that group's time, taking the
                    // content duration if the conversion yields Long.MIN_VALUE.
                    int adGroupIndexForCurrentAd = player.l();
                    long adGroupTime = adPlaybackState.d[adGroupIndexForCurrentAd];
                    if (adGroupTime == Long.MIN_VALUE) {
                        signalContentComplete();
                    } else {
                        adStartElapsedMs = SystemClock.elapsedRealtime();
                        adStartPosition = com.google.android.exoplayer2.e.b(adGroupTime);
                        if (adStartPosition == Long.MIN_VALUE) {
                            adStartPosition = contentDurationMs;
                        }
                    }
                }
            }
        }

        // Leaving an ad stops the content-progress estimate.
        if (oldPlayingAd && !playingAd) {
            adStartElapsedMs = C.TIME_UNSET;
        }

        if (playerReady) {
            if (playingAd) {
                int adGroupIndex = player.l();
                player.a();
                if (!oldPlayingAd || currentAdIndexInGroup != oldAdIndexInGroup) {
                    notifyAdChanged(true, adGroupIndex, adBreakIndex);
                }
            } else {
                if (oldPlayingAd) {
                    // Between tags of the same break no content change is reported: with three
                    // tags and adBreakIndex 0, 0 is below 2, so the listener waits until the last
                    // tag or until the break state is cleared.
                    if (pendingAdTags == null || adBreakIndex >= pendingAdTags.size() - 1) {
                        notifyAdChanged(false, -1, -1);
                    }
                }
            }
        }
    }

    private void skipPlayedAdGroups() {
        t player = this.player;
        if (player == null) {
            return;
        }
        long currentPositionMs = computeContentPosition(player, timeline, timelinePeriod);
        boolean playedAdGroup = false;
        int groupCount = adPlaybackState.c;
        // For REUSE_EVERY_TIME, groups are scanned from last to first until one lies before the
        // playhead, and each scanned group with a nonzero time whose c() check is false goes
        // through adPlaybackState.b(int). With groups at 0, 30 and 60 s and the playhead at 45 s,
        // only the 60 s group is handled and the scan stops at 30 s.
        if (adMode == AdParams.REUSE_EVERY_TIME) {
            for (int adGroupIndex = groupCount - 1; adGroupIndex >= 0; adGroupIndex--) {
                long adGroupTimeUs = adPlaybackState.d[adGroupIndex];
                if (adGroupTimeUs != Long.MIN_VALUE &&
                        com.google.android.exoplayer2.e.b(adGroupTimeUs) < currentPositionMs) {
                    break;
                }
                if (adGroupTimeUs != 0 && !adPlaybackState.e[adGroupIndex].c()) {
                    adPlaybackState = adPlaybackState.b(adGroupIndex);
                    playedAdGroup = true;
                }
            }
        }
        boolean stateChanged = true;
        // A one-time start-position step: when adStartTimeSeconds is set, adMode is not
        // REUSE_NEVER and the playhead has not passed that time, groups from the first onward with
        // a nonzero time up to it go through adPlaybackState.c(int). With a start of 25 s, groups
        // at 10 and 20 s are handled and 30 s stops the loop; the time is then reset to -1 and the
        // state published.
        if (adStartTimeSeconds != -1 && adMode != AdParams.REUSE_NEVER && currentPositionMs <= adStartTimeSeconds * 1000) {
            // Update the ad groups up to the start position.
            for (int i = 0; i < groupCount; i++) {
                long adGroupTimeUs = adPlaybackState.d[i];
                if (adGroupTimeUs != 0) {
                    if (adGroupTimeUs == Long.MIN_VALUE || adStartTimeSeconds * 1E06 < adGroupTimeUs) {
                        break;
                    }
                    adPlaybackState = adPlaybackState.c(i);
                }
            }
            adStartTimeSeconds = -1;
        } else {
            // Otherwise the state is published only when the scan above changed it.
            stateChanged = playedAdGroup;
        }
        if (stateChanged) {
            notifyAdsPlaybackState();
        }
    }

    /**
     * Answers from the cache when detached, NOT_READY unless IMA has an ad in play or pause state
     * and the player is in an ad, and position with duration once the player knows the duration.
     */
    private VideoProgressUpdate getAdVideoProgressUpdate() {
        t player = this.player;
        if (player == null) {
            return cachedAdProgress;
        }
        if (adPlayState == 0 || !playingAd) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        long adDuration = player.getDuration();
        return adDuration == C.TIME_UNSET ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                : new VideoProgressUpdate(player.getCurrentPosition(), adDuration);
    }

    /**
     * Content progress is chosen in order: a held resume position, an estimate during an ad,
     * NOT_READY while an ad is active or the duration unknown, and otherwise the measured
     * position. For example, adStartPosition 30000 with 2500 ms elapsed reports 32500.
     */
    private VideoProgressUpdate getContentVideoProgressUpdate() {
        t player = this.player;
        if (player == null) {
            return cachedContentProgress;
        }
        boolean hasContentDuration = contentDurationMs != C.TIME_UNSET;


        long contentPosition;

        if (resumeContentPosition != C.TIME_UNSET) {
            // Content will resume from resumeContentPosition. Use it to report progress.
            contentPosition = resumeContentPosition;
            pendingContentReset = true;
        } else if (adStartElapsedMs != C.TIME_UNSET) {
            long elapsedMs = SystemClock.elapsedRealtime() - adStartElapsedMs;
            contentPosition = adStartPosition + elapsedMs;
        } else if (adPlayState != 0
                || playingAd || !hasContentDuration) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            contentPosition = computeContentPosition(player, timeline, timelinePeriod);
        }
        // A duration of -1 can reach IMA only through the first two branches, when the content
        // duration is not yet known.
        long duration = hasContentDuration ? contentDurationMs : -1L;

        return new VideoProgressUpdate(contentPosition, duration);
    }

    /**
     * Called on CONTENT_PAUSE_REQUESTED: clears the ad play state and drops a resume position that
     * was already reported, so the next break can set a fresh one.
     */
    private void resetForContentPause() {
        adPlayState = 0;
        if (pendingContentReset) {
            resumeContentPosition = C.TIME_UNSET;
            pendingContentReset = false;
        }
    }

    private void updateBufferingState(boolean playWhenReady, int playbackState) {
        // For an ad IMA is playing, the first BUFFERING sends onBuffering and stops the progress
        // loop, and the next READY restarts it; the buffering flag keeps each edge to one report.
        if (playingAd && adPlayState == 1) {
            if (!buffering && playbackState == Player.STATE_BUFFERING) {
                buffering = true;
                AdMediaInfo adMediaInfo = com.google.android.exoplayer2.util.a.a(currentAdMediaInfo);
                for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                    adPlayerCallbacks.get(i).onBuffering(adMediaInfo);
                }
                cancelProgressUpdates();
            } else if (buffering && playbackState == Player.STATE_READY) {
                buffering = false;
                postProgressUpdate();
            }
        }

        // Content buffering with play on runs the near-end check; the ended state while IMA has an
        // ad reports the end to the callbacks.
        if (adPlayState == 0 && playbackState == Player.STATE_BUFFERING && playWhenReady) {
            maybeContentComplete();
        } else if (adPlayState != 0 && playbackState == 4) {
            AdMediaInfo adMediaInfo = com.google.android.exoplayer2.util.a.a(currentAdMediaInfo);
            if (adMediaInfo == null) {
                k.d(TAG, "onEnded without ad media info");
            } else {
                for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                    adPlayerCallbacks.get(i).onEnded(adMediaInfo);
                }
            }
        }
    }

    /**
     * Uses AdChange's equals to drop a triple equal to the last one sent, so repeated READY or
     * position events do not notify twice.
     */
    private void notifyAdChanged(boolean playingAd, int adGroupIndex, int adIndex) {
        if (adsListener == null) {
            return;
        }
        AdEventListener.AdChange adChange = new AdEventListener.AdChange(playingAd, adGroupIndex, adIndex);
        if (adChange.equals(lastAdChange)) {
            return;
        }
        lastAdChange = adChange;
        adsListener.onAdChanged(playingAd, adGroupIndex, adIndex);
    }

    /**
     * Needs a monitor and a loaded VMAP. The offset is cut to int before lookup, so 30.5 searches
     * breaks at 30; the break at adBreakIndex is taken only when that index is within the list,
     * otherwise currentAdBreak keeps its old value.
     */
    private void updateCurrentAdBreak() {
        if (adMonitor == null || vmap == null) {
            return;
        }

        int offsetTime = (int) currentAdBreakOffset;
        final List<AdBreak> adBreaks = vmap.getAdBreaks(offsetTime);
        if (adBreaks != null && !adBreaks.isEmpty() && adBreaks.size() > adBreakIndex && adBreakIndex >= 0) {
            currentAdBreak = adBreaks.get(adBreakIndex);
        }
    }

    /**
     * Every group goes through adPlaybackState.a(int), the same call markAdGroupPlayed uses for
     * one group; then the state is published and the wrapped exception goes straight to
     * adsCallback, bypassing pendingLoadException, adsListener and the monitor.
     */
    private void handleInternalError(String message, Exception e) {
        String logMessage = "Internal error in " + message;
        k.b(TAG, logMessage, e);
        for (int i = 0; i < adPlaybackState.c; i++) {
            adPlaybackState = adPlaybackState.a(i);
        }
        notifyAdsPlaybackState();

        if (adsCallback != null) {
            StreaksAdsMediaSource.AdLoadException adLoadException =
                    StreaksAdsMediaSource.AdLoadException.a(new RuntimeException(logMessage, e));
            adsCallback.a(adLoadException, createDataSpec(adTagUri));
        }
    }

    private void cancelProgressUpdates() {
        handler.removeCallbacks(progressUpdateRunnable);
    }

    /**
     * Sends the current ad progress to every callback and reposts itself after 100 ms; removing
     * any pending post first keeps a single loop running.
     */
    private void postProgressUpdate() {
        VideoProgressUpdate adProgress = getAdVideoProgressUpdate();
        AdMediaInfo adMediaInfo = com.google.android.exoplayer2.util.a.a(currentAdMediaInfo);
        for (int i = 0; i < adPlayerCallbacks.size(); i++) {
            adPlayerCallbacks.get(i).onAdProgress(adMediaInfo, adProgress);
        }
        handler.removeCallbacks(progressUpdateRunnable);
        handler.postDelayed(progressUpdateRunnable, 100);
    }

    private void notifyAdsPlaybackState() {
        com.google.android.exoplayer2.source.ads.b.b_2 cb = this.adsCallback;
        if (cb != null) {
            cb.a(adPlaybackState);
        }
    }

    /**
     * Delivery is tied to adsCallback: only when one is attached is the pending exception handed
     * over and cleared, and only in that same call are adsListener and the monitor told. With no
     * callback, nothing is reported and the exception waits for the next call.
     */
    private void notifyAdError() {
        com.google.android.exoplayer2.upstream.h dataSpec = createDataSpec(adTagUri);
        StreaksAdsMediaSource.AdLoadException loadException = pendingLoadException;
        if (loadException != null) {
            if (adsCallback != null) {
                adsCallback.a(loadException, dataSpec);
                pendingLoadException = null;
            }
        }
        if (loadException != null && pendingLoadException == null) {
            if (adsListener != null) {
                adsListener.onAdError(loadException);
            }
            if (adMonitor != null) {
                String message = loadException.getMessage();
                // The monitor gets the current break id and ad id when known, null otherwise.
                String breakId = currentAdBreak == null ? null : currentAdBreak.breakId;
                adMonitor.reportAdError(message, breakId, currentAd != null ? currentAd.getAdId() : null);
            }
        }
    }

    /**
     * Tells the AdsLoader that content ended, sets contentComplete so the near-end check stops
     * repeating, starts the tracker's playback step and publishes the state.
     */
    private void signalContentComplete() {
        if (adsLoader != null) {
            adsLoader.contentComplete();
        }
        contentComplete = true;
        if (adBreakScheduler != null) {
            adBreakScheduler.startPlayback();
        }
        notifyAdsPlaybackState();
    }

    /**
     * Fires within 5000 ms of the end, and not while a resume position is held: with a 120000 ms
     * duration, 115000 signals completion and 114999 does not.
     */
    private void maybeContentComplete() {
        if (!contentComplete && contentDurationMs != C.TIME_UNSET
                && resumeContentPosition == C.TIME_UNSET) {
            long positionMs = computeContentPosition(com.google.android.exoplayer2.util.a.a(player), timeline, timelinePeriod);
            if (positionMs + 5000 >= contentDurationMs) {
                signalContentComplete();
            }
        }
    }

    private static boolean isVastLoadTimeout(AdError error) {
        return error.getErrorCode() == AdError.AdErrorCode.VAST_LOAD_TIMEOUT;
    }

    private static boolean isEmptyVastResponse(AdError error) {
        return error.getErrorCode() == AdError.AdErrorCode.VAST_EMPTY_RESPONSE;
    }

    /**
     * UNKNOWN_ERROR is grouped with the asset mismatch, so onAdError fails the playhead's group
     * without a description for both.
     */
    private static boolean isLinearAssetMismatch(AdError error) {
        return error.getErrorCode() == AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH
                || error.getErrorCode() == AdError.AdErrorCode.UNKNOWN_ERROR;
    }

    private void handleAdPrepareError(int adGroupIndex, int adIndexInAdGroup, Exception exception) {
        if (adsManager == null) {
            k.d(TAG, "Ignoring ad prepare error after release");
            return;
        }
        if (adPlayState == 0) {
            // The ad has not started yet, so report the error once it is played.
            adStartElapsedMs = SystemClock.elapsedRealtime();
            // The estimate starts from the failing group's time, or from the content duration when
            // the conversion gives Long.MIN_VALUE; pendingErrorPosition lets playAd report the
            // error once IMA plays that slot.
            adStartPosition = com.google.android.exoplayer2.e.b(adPlaybackState.d[adGroupIndex]);
            if (adStartPosition == Long.MIN_VALUE) {
                adStartPosition = contentDurationMs;
            }
            pendingErrorPosition = new AdPosition(adGroupIndex, adIndexInAdGroup);
        } else {
            // When IMA already has an ad in play, a failure further along the group first ends the
            // current ad, then the current index moves to the group's a() value and the error is
            // reported for the current media info.
            AdMediaInfo adMediaInfo = com.google.android.exoplayer2.util.a.a(currentAdMediaInfo);
            if (adIndexInAdGroup > currentAdIndexInGroup) {
                for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                    adPlayerCallbacks.get(i).onEnded(adMediaInfo);
                }
            }
            currentAdIndexInGroup = adPlaybackState.e[adGroupIndex].a();
            for (int i = 0; i < adPlayerCallbacks.size(); i++) {
                adPlayerCallbacks.get(i).onError(com.google.android.exoplayer2.util.a.a(adMediaInfo));
            }
        }
        // In both cases the failed slot goes through adPlaybackState.c(int, int) and is published,
        // and adsListener hears of it directly, without pendingLoadException.
        adPlaybackState = adPlaybackState.c(adGroupIndex, adIndexInAdGroup);
        notifyAdsPlaybackState();

        if (adsListener != null) {
            StreaksAdsMediaSource.AdLoadException adLoadException = StreaksAdsMediaSource.AdLoadException.a(exception);
            adsListener.onAdError(adLoadException);
        }
    }

    private void handleAdStopped() {
        adPlayState = 0;
        cancelProgressUpdates();
        com.google.android.exoplayer2.util.a.a(currentAdPosition);
        AdPosition adPosition = currentAdPosition;
        int adGroupIndex = adPosition.adGroupIndex;
        int adIndexInAdGroup = adPosition.adIndexInGroup;
        // A slot for which adPlaybackState.a(int, int) is true is left unrecorded.
        if (adPlaybackState.a(adGroupIndex, adIndexInAdGroup)) {
            return;
        }
        // REUSE_EVERY_TIME records the stop through e(group, index) followed by a(0L); other modes
        // use d(group, index).
        if (adMode == AdParams.REUSE_EVERY_TIME) {
            adPlaybackState = adPlaybackState.e(adGroupIndex, adIndexInAdGroup).a(0L);
        } else {
            adPlaybackState = adPlaybackState.d(adGroupIndex, adIndexInAdGroup);
        }
        notifyAdsPlaybackState();
        // The media info is kept while the player is still in the ad, because updateAdState needs
        // it to send onEnded when the player leaves the ad.
        if (!playingAd) {
            currentAdMediaInfo = null;
            currentAdPosition = null;
        }
    }

    private void handleAdGroupLoadError(Exception error, String description) {
        if (player == null) {
            return;
        }
        int adGroupIndex = getAdGroupIndexForPosition();
        // With no group at the playhead nothing is marked, but the break state is still reset so
        // the next break can start.
        if (adGroupIndex == -1) {
            k.c(TAG, "Unable to determine ad group index for ad group load error", error);
            resetAdBreakState();
            return;
        }
        com.google.android.exoplayer2.source.ads.a.a_2 adGroup = adPlaybackState.e[adGroupIndex];
        // A group whose a_4 is -1 is first sized to at least one slot so the loop below has a slot
        // to act on; every slot whose c entry is 0 then goes through adPlaybackState.c.
        if (adGroup.a_4 == -1) {
            adPlaybackState = adPlaybackState.b(adGroupIndex, Math.max(1, adGroup.c.length));
            adGroup = adPlaybackState.e[adGroupIndex];
        }
        for (int i = 0; i < adGroup.a_4; i++) {
            if (adGroup.c[i] == 0) {
                adPlaybackState = adPlaybackState.c(adGroupIndex, i);
            }
        }
        notifyAdsPlaybackState();
        // The first error wins; a description selects the factory variant that carries it along
        // with the group index.
        if (pendingLoadException == null) {
            pendingLoadException = description != null
                    ? StreaksAdsMediaSource.AdLoadException.a(error, description, adGroupIndex)
                    : StreaksAdsMediaSource.AdLoadException.a(error, adGroupIndex);
        }
        // The break is abandoned, so any tags after the failing one are not requested.
        resetAdBreakState();
    }

    /**
     * updatePlayhead and releaseAdsLoader read currentAdBreakOffset, so they run before the offset
     * is reset to -2.
     */
    private void resetAdBreakState() {
        resumeContentPosition = C.TIME_UNSET;
        lastContentPosition = C.TIME_UNSET;
        adStartElapsedMs = C.TIME_UNSET;
        adBreakScheduler.updatePlayhead(currentAdBreakOffset);
        releaseAdsLoader();
        pendingAdGroupIndex = -1;
        pendingAdTags = null;
        currentAdBreakOffset = -2f;
        adBreakIndex = -1;
    }

    /**
     * Listeners are removed before destroy so the adapter receives nothing from the old manager;
     * callers that need to know whether a manager existed must read the field first, as
     * onAdsManagerLoaded does.
     */
    private void releaseAdsManager() {
        if (adsManager != null) {
            adsManager.removeAdErrorListener(adPlayer);
            adsManager.removeAdEventListener(adPlayer);
            if (adEventListener != null) {
                adsManager.removeAdEventListener(adEventListener);
            }
            adsManager.destroy();
            adsManager = null;
        }
    }

    private void handleAdEvent(AdEvent adEvent) {
        AdEvent.AdEventType adEventType = adEvent.getType();
        if (adEventType != AdEvent.AdEventType.AD_PROGRESS) {
            String message = "handleAdEvent " + adEventType + ", " + adEvent.getAd() + ", " + adEvent.getAdData();
        }

        switch (adEventType) {
            case CONTENT_PAUSE_REQUESTED:
                // After a CONTENT_PAUSE_REQUESTED, IMA will playAd/pauseAd/stopAd to show one or more ads
                // before sending a CONTENT_RESUME_REQUESTED.
                contentPauseRequested = true;
                // Clears the play state and any resume position already reported, then tells the
                // monitor a break began.
                resetForContentPause();
                notifyAdBreakStarted();
                break;
            // Taps and clicks are forwarded only while an adsCallback is attached.
            case TAPPED:
                if (adsCallback != null) {
                    adsCallback.b();
                }
                break;
            case CLICKED:
                if (adsCallback != null) {
                    adsCallback.a();
                }
                break;
            case CONTENT_RESUME_REQUESTED:
                contentPauseRequested = false;
                // The group of the last played slot goes through adPlaybackState.a(int), then the
                // monitor's break end clears currentAdBreak and currentAd.
                markAdGroupPlayed();
                notifyAdBreakEnded();
                break;
            case LOG:
                k.c(TAG, "AdEvent: " + adEvent.getAdData());
                break;
            case STARTED:
            case RESUMED:
                notifyAdStarted();
                break;
            case COMPLETED:
                // COMPLETED requests the next tag of the break and, with no break statement, also
                // runs notifyAdPaused, so the monitor's onAdStopped follows both completions and
                // pauses.
                advanceAdBreak();
            case PAUSED:
                notifyAdPaused();
                break;
            case AD_BREAK_FETCH_ERROR:
                // adBreakTime is a count of seconds: -1 picks the last group, and any other value
                // is multiplied by 1000000 and passed with the group times to c0.a, so "30"
                // searches 30000000. A non-integer such as "30.5" makes parseInt throw, which
                // onAdEvent turns into an internal error.
                String adBreakTimeString = adEvent.getAdData().get("adBreakTime");
                String adGroupTimeSecondsString = com.google.android.exoplayer2.util.a.a(adBreakTimeString);
                int adGroupTimeSeconds = Integer.parseInt(adGroupTimeSecondsString);
                int adGroupIndex;
                if (adGroupTimeSeconds == -1) {
                    adGroupIndex = adPlaybackState.c - 1;
                } else {
                    long adGroupTimeUs = adGroupTimeSeconds * 1000000L;
                    adGroupIndex = c0.a(adPlaybackState.d, adGroupTimeUs);
                }
                // Same slot update as handleAdGroupLoadError, after which adsListener hears of it
                // directly.
                com.google.android.exoplayer2.source.ads.a.a_2 adGroup = adPlaybackState.e[adGroupIndex];
                if (adGroup.a_4 == -1) {
                    adPlaybackState = adPlaybackState.b(adGroupIndex, Math.max(1, adGroup.c.length));
                    adGroup = adPlaybackState.e[adGroupIndex];
                }
                for (int i = 0; i < adGroup.a_4; i++) {
                    if (adGroup.c[i] == 0) {
                        adPlaybackState = adPlaybackState.c(adGroupIndex, i);
                    }
                }
                notifyAdsPlaybackState();
                if (adsListener != null) {
                    StreaksAdsMediaSource.AdLoadException adLoadException = StreaksAdsMediaSource.AdLoadException.a(
                            new RuntimeException(adGroupTimeSecondsString + "秒の広告取得に失敗しました。adGroupIndex:" + adGroupIndex),
                            adGroupIndex);
                    adsListener.onAdError(adLoadException);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs a monitor, a manager and a current break. The roll comes from the break's offset: no
     * offset counts as 0 and gives PRE_ROLL, -1 gives POST_ROLL, and any other value such as 15.0
     * gives MID_ROLL. No report is made when no STRAd can be built.
     */
    private void notifyAdStarted() {
        if (adMonitor == null) {
            return;
        }
        if (adsManager == null) {
            return;
        }

        if (currentAdBreak == null) {
            return;
        }

        float offset = currentAdBreak.timeOffset == null ? 0 : currentAdBreak.timeOffset.getFloatOffset();
        final STRAd.STRAdRoll roll = offset == 0 ? STRAd.STRAdRoll.PRE_ROLL
                : offset == -1 ? STRAd.STRAdRoll.POST_ROLL : STRAd.STRAdRoll.MID_ROLL;
        currentAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), roll);
        if (currentAd == null) {
            return;
        }
        adMonitor.onAdStarted(currentAd);
    }

    /**
     * Same checks and roll choice as notifyAdStarted, reporting onAdStopped; runs on PAUSED and
     * COMPLETED.
     */
    private void notifyAdPaused() {
        if (adMonitor == null) {
            return;
        }

        if (adsManager == null) {
            return;
        }

        if (currentAdBreak == null) {
            return;
        }

        float offset = currentAdBreak.timeOffset == null ? 0 : currentAdBreak.timeOffset.getFloatOffset();
        final STRAd.STRAdRoll roll = offset == 0 ? STRAd.STRAdRoll.PRE_ROLL
                : offset == -1 ? STRAd.STRAdRoll.POST_ROLL : STRAd.STRAdRoll.MID_ROLL;
        currentAd = STRAdUtil.createSTRAdFromImaAd(adsManager.getCurrentAd(), roll);
        if (currentAd == null) {
            return;
        }
        adMonitor.onAdStopped(currentAd);
    }

    /**
     * Does nothing until playAd has set a position.
     */
    private void markAdGroupPlayed() {
        if (currentAdPosition == null) {
            return;
        }
        adPlaybackState = adPlaybackState.a(currentAdPosition.adGroupIndex);
        notifyAdsPlaybackState();
    }

    /**
     * A break without a time offset is reported with -2.
     */
    private void notifyAdBreakStarted() {
        if (!(adMonitor != null && currentAdBreak != null)) {
            return;
        }
        TimeOffset offset = currentAdBreak.timeOffset;
        adMonitor.onAdBreakStarted(currentAdBreak.breakId, offset == null ? -2 : offset.getFloatOffset(), currentAdBreak.brakeTypeStr);
    }

    private void notifyAdBreakEnded() {
        if (!(adMonitor != null && currentAdBreak != null)) {
            return;
        }
        TimeOffset offset = currentAdBreak.timeOffset;
        adMonitor.onAdBreakEnded(currentAdBreak.breakId, offset == null ? -2 : offset.getFloatOffset(), currentAdBreak.brakeTypeStr);
        // Clearing both keeps start and stop reports silent until onAdsManagerLoaded finds the
        // next break.
        currentAdBreak = null;
        currentAd = null;
    }

    private static Looper getMainThreadLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Cue points become the state through ext.ima.a.a, with the first flag true for any mode but
     * REUSE_NEVER and the second true unless skipPreRoll.
     */
    private com.google.android.exoplayer2.source.ads.a buildAdPlaybackState(List<Float> adCuePoints) {
        return com.google.android.exoplayer2.ext.ima.a.a(
                adMode != AdParams.REUSE_NEVER, !skipPreRoll, adCuePoints);
    }

    /**
     * A null tag URI becomes Uri.EMPTY so a data spec can still be built.
     */
    private static com.google.android.exoplayer2.upstream.h createDataSpec(Uri adTagUri) {
        return new com.google.android.exoplayer2.upstream.h(adTagUri == null ? Uri.EMPTY : adTagUri);
    }

    /**
     * Built on the first call and cached while non-null, so later MIME type changes do not reach
     * it and the start-position side effects of createRenderingSettings happen only on that build.
     */
    private AdsRenderingSettings getAdsRenderingSettings() {
        if (adsRenderingSettings != null) {
            return adsRenderingSettings;
        }

        return adsRenderingSettings = createRenderingSettings();
    }

    /**
     * The player's content position minus the value period 0's e() returns; with an empty timeline
     * nothing is subtracted.
     */
    private static long computeContentPosition(t player, b0 timeline, b0.b period) {
        return player.getContentPosition() - (timeline.c() ? 0
                : timeline.a(0, period).e());
    }

    /**
     * One group: true unless its time is 0 or Long.MIN_VALUE. Two groups: false only for exactly
     * [0, Long.MIN_VALUE], so [0, 30000000] gives true. Three or more: always true.
     */
    private static boolean hasAdsToPlay(long[] adGroupTimesUs) {
        if (adGroupTimesUs.length == 1) {
            long adGroupTimeUs = adGroupTimesUs[0];
            return adGroupTimeUs != 0 && adGroupTimeUs != Long.MIN_VALUE;
        } else if (adGroupTimesUs.length == 2) {
            return adGroupTimesUs[0] != 0 || adGroupTimesUs[1] != Long.MIN_VALUE;
        } else {
            // There must be at least one midroll ad.
            return true;
        }
    }

    private AdsRenderingSettings createRenderingSettings() {
        AdsRenderingSettings adsRenderingSettings = sdkFactory.createAdsRenderingSettings();
        adsRenderingSettings.setMimeTypes(mimeTypes);
        if (loadVideoTimeout != -1) {
            adsRenderingSettings.setLoadVideoTimeout(loadVideoTimeout);
        }
        if (bitrateBps != -1) {
            adsRenderingSettings.setBitrateKbps(bitrateBps / 1000);
        }
        adsRenderingSettings.setFocusSkipButtonWhenAvailable(focusSkipButton);
        if (uiElements != null) {
            adsRenderingSettings.setUiElements(uiElements);
        }

        long[] adGroupTimesUs = adPlaybackState.d;
        long contentPosition = computeContentPosition(com.google.android.exoplayer2.util.a.a(player), timeline, timelinePeriod);
        // adPlaybackState.b gives the group index for the playhead and duration; -1 leaves the
        // state and timing fields as they are.
        int adGroupIndex = adPlaybackState.b(
                com.google.android.exoplayer2.e.a(contentPosition),
                com.google.android.exoplayer2.e.a(contentDurationMs));
        if (adGroupIndex != -1) {
            // With strictStartTime every found group counts as reached; without it only a group at
            // exactly the playhead does, and otherwise the index moves to the next group. When
            // reached and ads remain, the playhead becomes the resume position.
            boolean isStartPositionReached = strictStartTime
                    || adGroupTimesUs[adGroupIndex] == com.google.android.exoplayer2.e.a(contentPosition);
            if (!isStartPositionReached) {
                adGroupIndex++;
            } else if (hasAdsToPlay(adGroupTimesUs)) {
                resumeContentPosition = contentPosition;
            }

            // Groups before the index go through adPlaybackState.a(int). If the index is past the
            // last group in REUSE_NEVER, null is returned and onTimelineChanged releases the
            // manager.
            if (adGroupIndex > 0) {
                for (int i = 0; i < adGroupIndex; i++) {
                    adPlaybackState = adPlaybackState.a(i);
                }
                if (adGroupIndex == adGroupTimesUs.length && adMode == AdParams.REUSE_NEVER) {
                    return null;
                }

                // Ads play after the midpoint of the surrounding cue points, in seconds: previous
                // 30000000 and next 90000000 give 60.0. With no next group, or a next time of
                // Long.MIN_VALUE, it is the previous cue plus one second, so 30000000 gives 31.0.
                long previousCuePointUs = adGroupTimesUs[adGroupIndex - 1];
                long nextCuePointUs;
                double playAdsAfterSeconds;
                if (adGroupIndex != adGroupTimesUs.length
                        && (nextCuePointUs = adGroupTimesUs[adGroupIndex]) != Long.MIN_VALUE) {
                    // Start after the half way point between the two surrounding cue points.
                    playAdsAfterSeconds = (double) (nextCuePointUs + previousCuePointUs) / 2.0 / 1E06;
                } else {
                    playAdsAfterSeconds = (double) previousCuePointUs / 1E06 + 1.0;
                }

                if (playAdsAfterSeconds != -1.0) {
                    // The content start is five seconds before the playhead and never below zero:
                    // 12000 ms gives 7.0 and 3000 ms gives 0.0; skipPlayedAdGroups later uses it
                    // through adStartTimeSeconds.
                    double contentStartSeconds = (double) contentPosition / 1000.0 - 5.0;
                    if (contentStartSeconds < 0.0) {
                        contentStartSeconds = 0.0;
                    }
                    adStartTimeSeconds = contentStartSeconds;
                    adsRenderingSettings.setPlayAdsAfterTime(playAdsAfterSeconds);
                    // Only a CustomAdsRenderingSettings instance also receives the mode and
                    // content start.
                    if (adsRenderingSettings instanceof CustomAdsRenderingSettings) {
                        ((CustomAdsRenderingSettings) adsRenderingSettings).setContentStart(adMode, contentStartSeconds);
                    }
                }
                playAdsAfterTime = playAdsAfterSeconds;
            }
            long[] target = adPlaybackState.d;
            // A group at time 0 goes through a(0) when skipPreRoll is set and b(0) otherwise; the
            // array is read again here because the loop above reassigned the state.
            if (target.length != 0 && target[0] == 0 && skipPreRoll) {
                adPlaybackState = adPlaybackState.a(0);
            } else if (target.length != 0 && target[0] == 0) {
                adPlaybackState = adPlaybackState.b(0);
            }
            if (adGroupIndex == 0 && skipPreRoll) {
                resumeContentPosition = C.TIME_UNSET;
            }
        }

        return adsRenderingSettings;
    }

    /**
     * Returns -1 when the player is detached or neither lookup finds a group for the playhead.
     */
    private int getAdGroupIndexForPosition() {
        if (player == null) {
            return -1;
        }
        long positionUs = com.google.android.exoplayer2.e.a(computeContentPosition(
                com.google.android.exoplayer2.util.a.a(player), timeline, timelinePeriod));
        int adGroupIndex = adPlaybackState.b(positionUs, com.google.android.exoplayer2.e.a(contentDurationMs));
        if (adGroupIndex == -1) {
            adGroupIndex = adPlaybackState.a(positionUs, com.google.android.exoplayer2.e.a(contentDurationMs));
        }
        return adGroupIndex;
    }

    private int getVolumePercent() {
        t player = this.player;
        if (player == null) {
            return lastVolume;
        }
        t.a audioComponent = player.k();
        if (audioComponent != null) {
            // The audio volume scaled to percent and truncated, so 0.555 gives 55.
            return (int) (audioComponent.getVolume() * 100);
        }

        // Without an audio component, 100 is returned if any renderer of type 1 has a selection
        // and 0 otherwise; the loop stops at whichever of the two counts is smaller.
        com.google.android.exoplayer2.trackselection.g trackSelections = player.j();
        for (int i = 0; i < player.h() && i < trackSelections.a; i++) {
            // Renderer type 1 is audio.
            if (player.getRendererType(i) == 1 && trackSelections.a(i) != null) {
                return 100;
            }
        }
        return 0;
    }

    /**
     * Value key for an ad slot; equals and hashCode compare both ints, so playAd can match
     * pendingErrorPosition against currentAdPosition. The hash is 31 times the group plus the
     * slot, so (2, 0) gives 62.
     */
    private static final class AdPosition {
        public final int adGroupIndex;
        public final int adIndexInGroup;

        public AdPosition(int adGroupIndex, int adIndexInGroup) {
            this.adGroupIndex = adGroupIndex;
            this.adIndexInGroup = adIndexInGroup;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || AdPosition.class != o.getClass()) {
                return false;
            }

            AdPosition adPosition = (AdPosition) o;
            return adGroupIndex == adPosition.adGroupIndex && adIndexInGroup == adPosition.adIndexInGroup;
        }

        @Override
        public int hashCode() {
            int result = adGroupIndex;
            result = 31 * result + adIndexInGroup;
            return result;
        }

        @Override
        public String toString() {
            return "(" + adGroupIndex + ", " + adIndexInGroup + ")";
        }
    }
}
