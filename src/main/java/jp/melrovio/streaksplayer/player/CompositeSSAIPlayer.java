/*
 * Plays content over a server-side ad insertion (SSAI) session, tracks the stitched ads by
 * playback position, and can also run one client-side pre-roll through the parent composite
 * player. setup stores the media and ad parameters and queues any pre-roll. It then either
 * finishes at once or starts an SsaiSessionController, whose callback supplies the session id and
 * expiry, requests ad avails and starts a 300 ms polling loop on the handler. Each poll turns the
 * player position into an offset from programStartTime and feeds AdPositionChecker. The checker
 * fires ad-break, quartile, discontinuity and tracking-beacon callbacks back into adEventHandler,
 * which refreshes avails, sends beacons and forwards events to the STRAdListener and
 * AdEventMonitor. The same poll also counts stalled playback time toward the session expiry.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdError.AdErrorCode;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.t;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.melrovio.streaksplayer.hls.STRHlsTagSearcher;
import jp.melrovio.streaksplayer.imaad.STRAdListener;
import jp.melrovio.streaksplayer.model.DateRangeParams;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRAd.STRAdEventType;
import jp.melrovio.streaksplayer.model.STRCSAIAd;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.monitor.AdEventMonitor;
import jp.melrovio.streaksplayer.ssai.SsaiSessionController;
import jp.melrovio.streaksplayer.ssai.api.ad.AdAvail;
import jp.melrovio.streaksplayer.ssai.api.ad.AdAvailsResponse;
import jp.melrovio.streaksplayer.ssai.api.ad.TrackingEvent;
import jp.melrovio.streaksplayer.ssai.api.ad.VastAd;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.SsaiAdInfoRequest;
import jp.melrovio.streaksplayer.streaks_api.request.StringRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

public class CompositeSSAIPlayer extends CompositeVideoPlayer {

    /**
     * onSetupFinish is posted on the handler when setup is marked done and carries the media,
     * which the session controller may have replaced. onSsaiExpired fires when stalled time
     * reaches ssaiExpirySeconds, and not again until prepare resets the stall counters.
     */
    public interface SsaiPlayerListener {
        void onSetupFinish(STRMedia contentMedia);
        void onSsaiExpired();
    }

    /**
     * Takes the two players, their track selectors and the data source provider as required
     * arguments. The listeners, view, surface and IMA settings are optional and set through
     * chained setters before build.
     */
    public static class Builder {
        private final Context context;
        private final a0 playerA;
        private final com.google.android.exoplayer2.trackselection.c trackSelectorA;
        private final PlayerDataSourceProvider dataSourceProvider;

        private final a0 playerB;
        private final com.google.android.exoplayer2.trackselection.c trackSelectorB;

        private STRAdListener strAdListener;
        private AdEventMonitor monitorAdListener;
        private View videoView;
        private Surface surface;
        private ImaSdkSettings imaSdkSettings;

        /**
         * Each required argument is passed to util.a.a before being stored. The optional fields
         * stay null until their setters are called.
         */
        public Builder(Context context, a0 playerA, com.google.android.exoplayer2.trackselection.c trackSelectorA, PlayerDataSourceProvider dataSourceProvider, a0 playerB, com.google.android.exoplayer2.trackselection.c trackSelectorB) {
            com.google.android.exoplayer2.util.a.a(context);
            com.google.android.exoplayer2.util.a.a(playerA);
            com.google.android.exoplayer2.util.a.a(trackSelectorA);
            com.google.android.exoplayer2.util.a.a(dataSourceProvider);
            com.google.android.exoplayer2.util.a.a(playerB);
            com.google.android.exoplayer2.util.a.a(trackSelectorB);
            this.context = context;
            this.playerA = playerA;
            this.trackSelectorA = trackSelectorA;
            this.dataSourceProvider = dataSourceProvider;
            this.playerB = playerB;
            this.trackSelectorB = trackSelectorB;
        }

        public Builder setStrAdListener(STRAdListener strAdListener) {
            this.strAdListener = strAdListener;
            return this;
        }

        public Builder setMonitorAdListener(AdEventMonitor monitorAdListener) {
            this.monitorAdListener = monitorAdListener;
            return this;
        }

        public Builder setVideoView(View videoView) {
            this.videoView = videoView;
            return this;
        }

        public Builder setSurface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        /**
         * Optional values that were never set reach the player constructor as null.
         */
        public CompositeSSAIPlayer build() {
            return new CompositeSSAIPlayer(this.context, this.videoView, this.surface, this.playerA, this.trackSelectorA, this.dataSourceProvider, this.playerB, this.trackSelectorB, this.strAdListener, this.monitorAdListener, this.imaSdkSettings);
        }
    }

    public static final String TAG = CompositeSSAIPlayer.class.getSimpleName();

    /**
     * Scans for #EXT-X-DATERANGE tags and hands each batch to handleDateRanges. Callers reach it
     * through getDateRangeTagSearcher.
     */
    private final STRHlsTagSearcher dateRangeTagSearcher;
    /**
     * A self-reposting poll. updatePosition removes any queued copy before posting again, so only
     * one copy waits on the handler at a time.
     */
    private final Runnable positionUpdater;
    private final AdPositionChecker adPositionChecker;
    /**
     * Both requests are built on the handler's looper. streaksApiRequest fetches ad avails for the
     * session, and beaconRequest sends tracking URLs.
     */
    private final SsaiAdInfoRequest streaksApiRequest;
    private final StringRequest beaconRequest;
    private final STRAdListener adListener;
    private AdEventMonitor monitorAdListener;

    private String mediaId;
    private STRMedia media;
    private String streamKey;
    /**
     * Null until the session controller reports an id. While it is null, updatePosition does
     * nothing and requestAdBreaks only completes setup.
     */
    private String ssaiId;
    /**
     * -1 means no expiry is known. The session controller can set it, and initSeek derives it from
     * the content duration only while it is still not positive. updateSsaiExpiry skips every poll
     * while it is not positive.
     */
    private int ssaiExpirySeconds = -1;
    private SsaiSessionController ssaiTracker;
    /**
     * Only one avails fetch is kept at a time. A new fetch cancels the previous one, and both
     * callbacks clear this field when they complete.
     */
    private ApiRequest.LoadHandle pendingSsaiRequest;

    private SsaiPlayerListener ssaiListener;

    /**
     * setupDone makes onSetupFinish go out at most once per setup, and clearSsai resets it.
     * pendingSetup is true when no pre-roll is queued, after IMA resumes content, or after an ad
     * load failure. seekInitialized limits initSeek to one run per setup.
     */
    private boolean setupDone = false;
    private boolean pendingSetup = false;
    private boolean seekInitialized = false;
    /**
     * One row of {startMs, endMs, durationMs} per known stitched ad, in ms from programStartTime.
     * Stays null until the first avails response arrives.
     */
    private long[][] adPositions = null;

    /**
     * Read from the timeline window in initSeek and zeroed in startSsai. Ad offsets are the UTC
     * position minus this value.
     */
    private long programStartTime;
    private STRCSAIAd pendingAd;

    /**
     * These fields measure stalled time for updateSsaiExpiry. ssaiState is 0 while the position
     * advances, 1 while it is stalled, and 2 once expiry has fired; 2 is final until
     * resetTracking.
     */
    private long lastPositionMs = -1;
    private long stateStartMs = 0;
    private long accumulatedMs = 0;
    private int ssaiState = 0;
    /** Set to 0 when IMA asks to pause the content for an ad. */
    private int contentPauseState;

    /**
     * Receives AdPositionChecker callbacks during polling and turns them into monitor
     * notifications, avails refreshes, beacon requests and adListener events.
     */
    private final AdPositionChecker.AdEventListener adEventHandler = new AdPositionChecker.AdEventListener() {
        // Time of the last avails refresh this handler triggered, in ms from System.nanoTime so
        // that wall-clock changes do not affect it. Starts at 0.
        long lastEventMs;

        @Override
        public void onFireAdBreakEvent(double startTimeInSeconds, boolean started) {
            if (CompositeSSAIPlayer.this.monitorAdListener == null) {
                return;
            }
            // The break's start second is sent as text: 120.0 becomes "120.0".
            if (started) {
                CompositeSSAIPlayer.this.monitorAdListener.onAdBreakStarted(String.valueOf(startTimeInSeconds));
            } else {
                CompositeSSAIPlayer.this.monitorAdListener.onAdBreakEnded(String.valueOf(startTimeInSeconds));
            }
        }

        @Override
        public void onFireAdEvent(STRAdEventType eventType, STRAd adItem) {
            boolean refresh = false;
            // COMPLETED notifies the monitor and then falls through to STARTED, so both refresh
            // the avails. IMPRESSION never refreshes. A quartile refreshes only when more than 30
            // 000 ms have passed since the last refresh: a last refresh at 10 000 and a quartile
            // at 45 000 give 35 000, so it refreshes.
            switch (eventType) {
                case IMPRESSION:
                    CompositeSSAIPlayer.this.notifyAdImpression(adItem);
                    break;
                case COMPLETED:
                    CompositeSSAIPlayer.this.notifyAdCompleted(adItem);
                case STARTED:
                    refresh = true;
                    break;
                case FIRST_QUARTILE:
                case MIDPOINT:
                case THIRD_QUARTILE:
                    long currentMs = System.nanoTime() / 1000 / 1000;
                    if (30000L < currentMs - lastEventMs) {
                        refresh = true;
                    }
                    break;
            }
            if (refresh) {
                lastEventMs = System.nanoTime() / 1000 / 1000;
                CompositeSSAIPlayer.this.requestAdBreaks();
            }

            // adListener receives every event, whether or not a refresh happened.
            if (CompositeSSAIPlayer.this.adListener == null) {
                return;
            }
            CompositeSSAIPlayer.this.adListener.onAdEvent(adItem);
        }

        @Override
        public void onFireDiscontinuity(VastAd adItem) {
            // AdBreaksを取得しなおす。
            CompositeSSAIPlayer.this.requestAdBreaks();
        }

        @Override
        public void onFireTrackingEvent(TrackingEvent evt) {
            // One request is sent per beacon URL, each with no callback attached.
            for (String url : evt.beaconUrls) {
                StreaksApiSettings settings = new StreaksApiSettings(url, null, null);
                CompositeSSAIPlayer.this.beaconRequest.getModel(settings,null);
            }
        }

        @Override
        public void onVideoChanged(boolean playing) {
            if (CompositeSSAIPlayer.this.adListener == null) {
                return;
            }
            CompositeSSAIPlayer.this.adListener.onAdChanged(playing, -1, -1);
        }
    };

    /**
     * Both outcomes clear the pending request and call notifySetupFinished, so a failed avails
     * fetch still completes setup. A failure leaves the earlier adPositions in place.
     */
    private final ApiRequest.Callback<AdAvailsResponse> adsLoadCallback = new ApiRequest.Callback<AdAvailsResponse>() {
        @Override
        public void onFail(Exception exception) {
            CompositeSSAIPlayer.this.pendingSsaiRequest = null;
            String tag = TAG;
            CompositeSSAIPlayer.this.notifySetupFinished();
        }

        @Override
        public void onSuccess(AdAvailsResponse model) {
            CompositeSSAIPlayer.this.pendingSsaiRequest = null;
            // Ads from all avails are flattened into one list. A null response or null avails list
            // gives an empty list, which still goes through updateAds.
            List<VastAd> allAds = new ArrayList<>();
            if (model != null && model.avails != null) {
                for (AdAvail avail : model.avails) {
                    allAds.addAll(avail.ads);
                }
            }
            // updateAds merges into the checker's accumulated map, so the returned positions cover
            // every ad seen so far. An ad with the same start ms replaces the older one.
            CompositeSSAIPlayer.this.adPositions = CompositeSSAIPlayer.this.adPositionChecker.updateAds(allAds);
            CompositeSSAIPlayer.this.notifySetupFinished();
        }
    };

    /**
     * Registered on playerB. When it reports playWhenReady with playbackState 1, the queued
     * pre-roll, if there is one, is requested.
     */
    private final t.b playerStateListener = new t.b() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (!playWhenReady || playbackState != 1) {
                return;
            }
            CompositeSSAIPlayer.this.playPendingAd();
        }
    };

    /**
     * Wires the tag searcher, the polling runnable and the position checker, with adEventHandler
     * as the checker's listener. Content duration starts unset, and switchPlayers(true, false)
     * runs before any setup call.
     */
    public CompositeSSAIPlayer(Context context, View videoView, Surface surface, a0 playerA, com.google.android.exoplayer2.trackselection.c trackSelectorA, PlayerDataSourceProvider dataSourceProvider, a0 playerB, com.google.android.exoplayer2.trackselection.c trackSelectorB, STRAdListener adListener, AdEventMonitor monitorAdListener, ImaSdkSettings imaSdkSettings) {
        super(context, playerA, trackSelectorA, playerB, trackSelectorB, dataSourceProvider, videoView, surface, adListener, imaSdkSettings);
        this.adListener = adListener;
        this.monitorAdListener = monitorAdListener;

        this.dateRangeTagSearcher = new STRHlsTagSearcher(new String[]{"#EXT-X-DATERANGE"}, true, this::handleDateRanges);

        this.positionUpdater = this::updatePosition;

        this.adPositionChecker = new AdPositionChecker();
        this.adPositionChecker.setListener(this.adEventHandler);

        this.streaksApiRequest = new SsaiAdInfoRequest(this.handler.getLooper());
        this.beaconRequest = new StringRequest(this.handler.getLooper());

        playerB.a(this.playerStateListener);
        this.contentDurationMs = C.TIME_UNSET;
        this.switchPlayers(true, false);
    }

    @Override
    void handleAdError(AdErrorEvent evt) {
        String message = null;
        AdError error = evt.getError();
        AdErrorCode errorCode = error.getErrorCode();
        if (errorCode == AdErrorCode.VAST_EMPTY_RESPONSE) {
            message = "VASTが空で取得できませんでした。";
        } else if (errorCode == AdErrorCode.VAST_LOAD_TIMEOUT) {
            message = "VAST取得にタイムアウトしました。";
        }

        updateLoadException(error, message);
        if (this.pendingAdLoadException == null) {
            this.pendingAdLoadException = StreaksAdsMediaSource.AdLoadException.b(error);
        }

        popAdLoadException();
    }

    @Override
    void handleAdEvent(AdEvent evt) {
        AdEventType eventType = evt.getType();
        if (eventType == AdEventType.AD_BREAK_FETCH_ERROR) {
            RuntimeException exception = new RuntimeException("pre-rollのAdBreak取得に失敗しました。");
            updateLoadException(exception, "pre-rollのAdBreak取得に失敗しました。");
            return;
        }

        if (eventType == AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPauseState = 0;
            return;
        }

        if (eventType == AdEventType.CONTENT_RESUME_REQUESTED) {
            pauseProgressUpdates();
            switchPlayers(false, true);
            if (!pendingSetup) {
                notifyNoAd();
            }
            pendingSetup = true;
        }
    }

    @Override
    void onContentComplete() {

    }

    @Override
    void handleAdMedia(AdMediaInfo info) {

    }

    @Override
    void onProgressUpdate() {

    }

    @Override
    void setContentTimeline(b0 contentTimeline, int reason) {
        super.setContentTimeline(contentTimeline, reason);
        initSeek();
    }

    @Override
    void onPlaybackReady(boolean initialized) {
        if (!initialized) {
            return;
        }
        if (this.adListener == null) {
            return;
        }
        this.adListener.onAdChanged(initialized, -1, -1);
    }

    @Override
    long getContentDurationMs(b0 timeline) {
        return isLive() ? C.TIME_UNSET : this.videoPlayer.getDuration();
    }

    /**
     * Keeps only the first load exception, passing 0 as the last argument. Once setup is done it
     * also calls switchPlayers(false, adsInitialized). pendingSetup is set in both cases.
     */
    private void updateLoadException(Exception exception, String message) {
        if (this.pendingAdLoadException == null) {
            this.pendingAdLoadException = StreaksAdsMediaSource.AdLoadException.a(exception, message, 0);
        }
        if (this.setupDone) {
            switchPlayers(false, this.adsInitialized);
        }
        this.pendingSetup = true;
    }

    /**
     * A single tag with an id and the ad-insertion flag is enough to trigger one avails request
     * per batch. Blank tags are skipped, and the scan stops at the first match.
     */
    private void handleDateRanges(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        boolean found = false;

        // DATERANGE でAdInsertionを見つけたらrequestAdBreaks()を呼ぶ。
        for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
                continue;
            }
            DateRangeParams params = new DateRangeParams(tag);
            if (params.id == null || !params.isAdInsertion()) {
                continue;
            }
            found = true;
            break;
        }
        if (found) {
            requestAdBreaks();
        }
    }

    /**
     * A missing monitor or a null ad is skipped without notice; notifyAdImpression uses the same
     * guard.
     */
    private void notifyAdCompleted(STRAd thisAd) {
        if (this.monitorAdListener == null || thisAd == null) {
            return;
        }
        this.monitorAdListener.onAdCompleted(thisAd);
    }

    private void notifyAdImpression(STRAd thisAd) {
        if (this.monitorAdListener == null || thisAd == null) {
            return;
        }
        this.monitorAdListener.onAdImpression(thisAd);
    }

    /**
     * A poll counts as progress only when the player is in STATE_READY with playWhenReady set and
     * the position differs from the previous poll. Progress adds any open stall interval to
     * accumulatedMs and restarts the clock. Example: expiry 30 s, accumulatedMs 20 000, stall
     * clock started at 100 000 ms. A stalled poll at 110 500 gives (10 500 + 20 000) / 1000 =
     * 30.5, which casts to 30, meets the limit, sets state 2 and fires onSsaiExpired.
     */
    private void updateSsaiExpiry(long currentPositionMs) {
        if (this.ssaiState == 2) {
            return;
        }

        // Ad playback, an unknown position (-1) or an unknown expiry skip the poll without
        // updating lastPositionMs.
        if (isPlayingAd() || currentPositionMs < 0 || this.ssaiExpirySeconds <= 0) {
            return;
        }
        int playbackState = videoPlayer.f();
        boolean playWhenReady = videoPlayer.getPlayWhenReady();
        long previousPositionMs = this.lastPositionMs;
        this.lastPositionMs = currentPositionMs;
        if (playbackState == Player.STATE_READY && playWhenReady && previousPositionMs != currentPositionMs) {
            long nowMs = System.nanoTime() / 1000 / 1000;
            if (ssaiState == 1) {
                accumulatedMs += nowMs - stateStartMs;
            }
            this.stateStartMs = nowMs;
            ssaiState = 0;
        } else {
            ssaiState = 1;
            long nowMs = System.nanoTime() / 1000 / 1000;
            if (this.stateStartMs <= 0) {
                this.stateStartMs = nowMs;
            }
            if (this.ssaiExpirySeconds <= (long)((nowMs - this.stateStartMs + this.accumulatedMs) / 1000.0)) {
                ssaiState = 2;
                if (this.ssaiListener != null) {
                    this.ssaiListener.onSsaiExpired();
                }
            }
        }
    }

    /**
     * True while the parent plays a client-side ad or while the checker is inside a stitched ad.
     */
    @Override
    public boolean isPlayingAd() {
        return this.adPlaying || this.adPositionChecker.isPlayingAd();
    }

    @Override
    public int isPostRollFinished() {
        return -1;
    }

    @Override
    public void skipAd() {}

    @Override
    public void finishAd() {}

    /**
     * Decides whether another avails fetch is worth making. With no usable timeline, no tracking
     * events seen, or a non-positive window value, it answers true. Otherwise refreshing stops
     * once the latest event reaches the window end plus 60 000. Example: windowStartTimeUs -
     * programStartTime = 0 and window.m = 600 000 000 give a limit of 660 000. An event at 700 000
     * stops refreshing; one at 650 000 keeps it going.
     */
    private boolean isSsaiActive() {
        boolean useSSAI = true;
        if (this.contentTimeline != null && !this.contentTimeline.c()) {
            if (this.adPositionChecker != null) {
                long latestTs = this.adPositionChecker.getLatestEventMs();
                if (latestTs <= 0) {
                    return true;
                }

                this.contentTimeline.a(this.videoPlayer.i(), this.window);
                long currentDuration = this.window.m;
                if (currentDuration <= 0) {
                    return true;
                }
                //  Adbreakを取得済みのとき、コンテンツ終わりに達していなければAd(SSAI)の再取得を行う。
                return !(latestTs >= ((windowStartTimeUs - programStartTime) + currentDuration / 1000) + 60000);
            }
        }
        return useSSAI;
    }

    /**
     * Drops the session id and controller, cancels any avails fetch still in progress, and stops
     * polling. setupDone and seekInitialized are reset so the next setup can notify and seek
     * again.
     */
    private void clearSsai() {
        this.ssaiId = null;
        if (this.ssaiTracker != null) {
            this.ssaiTracker.release();
            this.ssaiTracker = null;
        }

        if (this.pendingSsaiRequest != null) {
            this.pendingSsaiRequest.cancel();
            this.pendingSsaiRequest = null;
        }
        this.setupDone = false;
        this.seekInitialized = false;
        this.handler.removeCallbacks(this.positionUpdater);
    }

    /**
     * True when setup has completed without a session id; notifyNoAd reports only in this case.
     */
    private boolean isWaitingForAd() {
        return this.setupDone && this.ssaiId == null;
    }

    /**
     * Without a session id this only completes setup. Otherwise, unless isSsaiActive says
     * refreshing is over, any fetch still in progress is cancelled and a new one is sent with the
     * session id, media id and stream key. The result arrives in adsLoadCallback.
     */
    private void requestAdBreaks() {
        if (this.ssaiId == null) {
            notifySetupFinished();
            return;
        }

        if (!this.isSsaiActive()) {
            return;
        }

        if (this.pendingSsaiRequest != null) {
            this.pendingSsaiRequest.cancel();
        }

        StreaksApiSettings streaksApiSettings = new StreaksApiSettings(
                this.ssaiId,
                this.mediaId,
                this.streamKey);
        this.pendingSsaiRequest = this.streaksApiRequest.getModel(streaksApiSettings, this.adsLoadCallback);
    }

    /**
     * True until setup is marked done, and true again after clearSsai.
     */
    public boolean needSetUp() {
        return !this.setupDone;
    }

    public STRHlsTagSearcher getDateRangeTagSearcher() {
        return this.dateRangeTagSearcher;
    }

    /**
     * Returns the player's UTC position as an offset from programStartTime, clamped at 0: UTC 1
     * 000 500 with a program start of 1 000 000 gives 500. Returns -1 while there is no usable
     * timeline.
     */
    private long getContentPositionForAds() {
        if (this.contentTimeline == null || this.contentTimeline.c()) {
            return -1;
        }
        long currentUTC = getCurrentPositionAsUTC();
        long adPos = currentUTC - this.programStartTime;
        return adPos < 0 ? 0 : adPos;
    }

    /**
     * Returns the first CSAI ad with offset type 0. Returns null when adParams or its list is
     * missing or skipPreRoll is set.
     */
    private STRCSAIAd findPreRollAd() {
        STRCSAIAd result = null;
        if (this.adParams != null) {
            List<STRCSAIAd> ads = this.adParams.csaiAds;
            if (ads != null && !this.adParams.skipPreRoll) {
                int adsCount = ads.size();
                for (int i = 0; i < adsCount; i++) {
                    result = ads.get(i);
                    int offsetType = result.getOffsetType();
                    if (offsetType == 0) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With no pre-roll this only marks setup as pending. With one, it initializes, starts progress
     * updates and stores the ad. If ads are already initialized the ad is requested at once;
     * otherwise playerStateListener requests it later. switchPlayers runs after the ad is stored.
     */
    private void setupPendingAd() {
        STRCSAIAd ad = findPreRollAd();
        if (ad == null) {
            pendingSetup = true;
            return;
        }
        pendingSetup = false;
        initialize();
        startProgressUpdates();
        this.pendingAd = ad;
        if (adsInitialized) {
            playPendingAd();
        }
        switchPlayers(true, adsInitialized);
    }

    /**
     * pendingAd is cleared before the request, so repeated calls from the state listener request
     * the ad at most once.
     */
    private void playPendingAd() {
        STRCSAIAd ad = this.pendingAd;
        if (ad == null) {
            return;
        }
        this.pendingAd = null;
        requestAds(ad.getOffsetType(), ad.getSrc());
    }

    /**
     * Runs every 300 ms on the handler while a session id exists. The checker gets the position
     * only when videoPlayer.n() is true and the position is known, but the expiry check runs on
     * every poll. Removing callbacks first keeps a single poll queued, even when startSsai's
     * callback calls this directly.
     */
    private void updatePosition() {
        if (ssaiId == null) {
            return;
        }
        this.handler.removeCallbacks(this.positionUpdater);

        long contentPositionForAds = getContentPositionForAds();
        if (this.videoPlayer.n() && 0 <= contentPositionForAds) {
            this.adPositionChecker.onProgress(contentPositionForAds);
        }
        updateSsaiExpiry(contentPositionForAds);
        this.handler.postDelayed(this.positionUpdater, 300);
    }

    private void notifyNoAd() {
        if (isWaitingForAd() && this.adListener != null) {
            this.adListener.onAdChanged(false, -1, -1);
        }
    }

    /**
     * The flag is set before posting, so a second call before the post runs sends nothing more.
     * media is read when the post runs, so it reflects any update from the session controller.
     */
    private void notifySetupFinished() {
        if (this.setupDone) {
            return;
        }
        this.setupDone = true;
        this.handler.post(() -> {
            if (this.ssaiListener != null) {
                this.ssaiListener.onSetupFinish(this.media);
            }
        });
    }

    /**
     * Also clears the final expired state, so playback after a new prepare can expire again.
     */
    private void resetTracking() {
        this.ssaiState = 0;
        this.accumulatedMs = 0;
        this.lastPositionMs = -1;
        this.stateStartMs = 0;
    }

    /**
     * On the first usable timeline it sets programStartTime from the window, picks a start
     * position and seeks there. When window.d is an hls.g, the target is the first date range
     * whose DateRangeParams is marked as start, using its g value divided by 1000. With no start
     * range but other date ranges present, the target is endGuardDuration before the end. With no
     * date ranges at all the target stays 0.
     */
    private void initSeek() {
        if (this.seekInitialized) {
            return;
        }
        if (this.contentTimeline == null || this.contentTimeline.c()) {
            return;
        }
        this.seekInitialized = true;
        // The guard is 15 000 ms unless adParams supplies ssaiStartPositionOffsetMs.
        long endGuardDuration = AdParams.DEFAULT_SSAI_START_POSITION_OFFSET;
        if (this.adParams != null) {
            endGuardDuration = this.adParams.ssaiStartPositionOffsetMs;
        }
        getCurrentPositionAsUTC();
        this.contentTimeline.a(this.videoPlayer.i(), this.window);
        this.programStartTime = this.window.f;

        Object periodManifest = this.window.d;
        long seekTargetMs = 0;
        long contentDuration = 0;
        if (periodManifest instanceof com.google.android.exoplayer2.source.hls.g) {
            contentDuration = this.window.c();
            List<e.a> serverSideDateRanges = ((com.google.android.exoplayer2.source.hls.g)periodManifest).b.o;
            if (!serverSideDateRanges.isEmpty()) {
                e.a startDateRange = null;
                for (e.a daterange : serverSideDateRanges) {
                    DateRangeParams params = daterange.n;
                    if (params == null || !params.isStart()) {
                        continue;
                    }
                    startDateRange = daterange;
                    break;
                }
                // A start range with a negative g keeps the target at 0. With no start range, a
                // duration of 600 000 and a guard of 15 000 give a target of 585 000; a duration
                // under the guard clamps the target to 0.
                if (startDateRange != null) {
                    if (startDateRange.g >= 0) {
                        seekTargetMs = startDateRange.g / 1000;
                    }
                } else if (0 < contentDuration) {
                    // 開始のDATERANGEが無いときは終端からendGuardDuration手前へ
                    seekTargetMs = Math.max(0, contentDuration - endGuardDuration);
                }
            }
        }

        // When no expiry is known, it becomes the time left after the target minus a 2 000 ms
        // margin. Example: duration 600 000 and target 585 000 leave 13 000 ms, so 13 seconds. A
        // remainder that is not positive leaves the expiry unset.
        if (this.ssaiExpirySeconds <= 0 && 0 < contentDuration) {
            long diff = contentDuration - seekTargetMs - 2000;
            if (0 < diff) {
                this.ssaiExpirySeconds = (int)(diff / 1000);
            }
        }
        seekTo(seekTargetMs);

        // When setup is already pending, switchPlayers(false, adsInitialized) runs after the seek.
        if (this.pendingSetup) {
            switchPlayers(false, adsInitialized);
        }
    }

    /**
     * Each controller report stores the session id, a positive expiry and non-null media. It then
     * requests avails, calls notifyNoAd if setup is pending, and restarts polling.
     * programStartTime stays 0 until initSeek reads it, and the base URL is null when there are no
     * adParams.
     */
    private void startSsai() {
        this.ssaiTracker = new SsaiSessionController();
        this.ssaiTracker.setListener((updatedMedia, updatedSsaiId, updatedSsaiExpiry) -> {
            this.ssaiId = updatedSsaiId;
            if (updatedSsaiExpiry > 0) {
                this.ssaiExpirySeconds = updatedSsaiExpiry;
            }
            if (updatedMedia != null) {
                this.media = updatedMedia;
            }
            requestAdBreaks();

            if (this.pendingSetup) {
                notifyNoAd();
            }

            updatePosition();
        });
        this.programStartTime = 0;
        this.ssaiTracker.prepare(this.media, this.mediaId, this.adParams == null ? null : this.adParams.ssaiAdBaseUrl, this.streamKey);
    }

    @Override
    public void prepare(m mediaSource) {
        resetTracking();
        super.prepare(mediaSource);
    }

    @Override
    public void release() {
        super.release();
        clearSsai();
        this.handler.post(this.adPositionChecker::release);
        this.ssaiListener = null;
        this.adPlayer.b(playerStateListener);
        this.monitorAdListener = null;
    }

    public void setListener(SsaiPlayerListener listener) {
        this.ssaiListener = listener;
    }

    @Override
    public long getAdCurrentPosition() {
        if (this.adPlaying) {
            return super.getAdCurrentPosition();
        }
        return this.adPositionChecker.getAdCurrentPosition();
    }

    @Override
    public long getAdDuration() {
        // The stitched-ad duration comes from the VAST seconds times 1000: 15.5 gives 15 500.
        if (this.adPlaying) {
            return super.getAdDuration();
        }
        return this.adPositionChecker.getAdDuration();
    }

    @Override
    public long[][] getAdPositions() {
        return this.adPositions;
    }

    @Override
    public Pair<long[], boolean[]> getAdPlayingStatus() {
        return null;
    }

    @Override
    StreaksAdsMediaSource.AdLoadException popAdLoadException() {
        StreaksAdsMediaSource.AdLoadException exception = super.popAdLoadException();
        if (exception == null) {
            return null;
        }
        return exception;
    }

    /**
     * Entry point for each media. The stream key comes from the context, and the pre-roll is
     * queued first. When the current source lacks SSAI tracking, session state is cleared, setup
     * is marked done and onSetupFinish is posted with the media passed in. Otherwise a session
     * starts, and its callback drives avails and polling.
     */
    public void setup(STRMedia media, String mediaId, AdParams adParams, boolean adsInitialized) {
        this.media = media;
        this.mediaId = mediaId;
        this.streamKey = STRUtil.getStreaksApiStreaksClient(context);
        this.adParams = adParams;
        this.adsInitialized = adsInitialized;

        setupPendingAd();

        if (media == null || media.getCurrentSource() == null || !media.getCurrentSource().isSsaiTrackingEnabled()) {
            clearSsai();
            this.setupDone = true;
            this.handler.post(() -> {
                if (this.ssaiListener != null) {
                    this.ssaiListener.onSetupFinish(media);
                }
            });
        } else {
            startSsai();
        }
    }

    /**
     * Turns VAST ads and tracking events, timed in ms from program start, into callbacks as
     * progress reports arrive. updateAds builds sorted arrays of ad starts and tracking times.
     * onProgress moves the current ad through its start, quartile and complete steps, promotes the
     * next ad once it is due, and fires tracking events whose time has passed.
     */
    private static class AdPositionChecker {

        public interface AdEventListener {
            void onFireAdBreakEvent(double startTimeInSeconds, boolean started);
            void onFireAdEvent(STRAdEventType eventType, STRAd adItem);
            void onFireDiscontinuity(VastAd adItem);
            void onFireTrackingEvent(TrackingEvent evt);
            void onVideoChanged(boolean playing);
        }

        /**
         * Holds precomputed ms boundaries for one ad. Quartiles use integer division of the span:
         * 30 000–60 000 gives 37 500, 45 000 and 52 500. skipCheckMs is 10 000 before the end,
         * clamped to the start for shorter ads.
         */
        private static class InternalAd {
            private final long startMs;
            private final long firstQuartileMs;
            private final long midpointMs;
            private final long thirdQuartileMs;
            private final long endMs;
            private final VastAd adItem;
            private final String adId;
            private final long skipCheckMs;

            /**
             * -1 before start, then 0, 25, 50, 75 and 100 as events fire. Each step in onProgress
             * requires the previous value, so the events fire in order and at most once each.
             */
            int eventState = -1;
            boolean discontinuityFired = false;

            public InternalAd(long startMs, long endMs, String adId, VastAd adItem) {
                this.startMs = startMs;
                this.endMs = endMs;
                this.adId = adId;
                this.adItem = adItem;
                long quarter = (endMs - startMs) / 4L;
                this.firstQuartileMs = startMs + quarter;
                this.midpointMs = startMs + quarter * 2L;
                this.thirdQuartileMs = startMs + quarter * 3L;
                this.skipCheckMs = Math.max(startMs, endMs - 10000);
            }

            /**
             * An ad is usable only with a VAST item, a non-negative start and a positive end.
             */
            public boolean isEnable() {
                return this.adItem != null && 0 <= this.startMs && 0 < this.endMs;
            }

            /**
             * The start is inclusive and the end exclusive: an ad at 1 000–2 000 covers 1 000 but
             * not 2 000.
             */
            public boolean startBeforeTarget(long target) {
                return 0 <= this.startMs && this.startMs <= target;
            }

            public boolean endAfterTarget(long target) {
                return 0 < this.endMs && target < this.endMs;
            }

            String describe() {
                if (!isEnable()) {
                    return "使用不可";
                }
                return "[" + this.startMs + "-" + this.endMs + "](id:" + this.adItem.adId + ")";
            }

            @Override
            public String toString() {
                return describe();
            }
        }

        /**
         * Every ad from every updateAds call, keyed by start ms. Only release empties it; clearAds
         * does not.
         */
        private final Map<Long, InternalAd> adsByTime = new TreeMap<>();
        /**
         * Time of the last fired tracking entry. updateAds skips events at or before it, and
         * onProgress treats earlier entries as already done.
         */
        private long lastTrackingMs = -1;
        private long currentAdStartMs = -1;
        private long[] trackingTimes;
        private List<TrackingEvent>[] trackingEvents;
        /**
         * Parallel arrays sorted by start time, which findAdAt scans from the front.
         */
        private long[] adStartTimes;
        private InternalAd[] adsByStart;
        private long lastProgressMs = -1;
        /**
         * Largest tracking-event time seen, or -1 when there is none; isSsaiActive reads it.
         */
        private long latestEventMs = -1;
        private InternalAd currentAd;
        private InternalAd pendingAd;
        private boolean videoChangedSent = false;
        private double adBreakStartSec = -1;
        private int adState = 0;

        private AdEventListener listener;

        /**
         * Only these event names are scheduled. Events with other names still raise latestEventMs.
         */
        private boolean isTrackingEventName(String eventType) {
            return "start".equals(eventType)
                    || "firstQuartile".equals(eventType)
                    || "midpoint".equals(eventType)
                    || "thirdQuartile".equals(eventType)
                    || "complete".equals(eventType)
                    || "impression".equals(eventType)
                    || "createView".equals(eventType)
                    || "creativeView".equals(eventType);
        }

        /**
         * An ad is due within 3 000 ms of its start: an ad starting at 10 000 is due for any
         * progress above 7 000.
         */
        private boolean isAdPendingAt(InternalAd ad, long current) {
            return ad != null && ad.isEnable() && ad.startMs < current + 3000;
        }

        /**
         * Returns -1 when the ad is not in the expected state, meaning the step is done or not yet
         * reached. Returns -2 when the state matches but the time has not come, which ends the
         * chain, and 1 when the event is due.
         */
        private int checkAdEventPosition(long progress, long eventTime, InternalAd ad, int expectState) {
            if (ad.eventState != expectState) {
                return -1;
            }
            if (progress < eventTime) {
                return -2;
            }
            return 1;
        }

        /**
         * Appends entries in the form time(count), separated by a comma and a space, as in
         * 5000(2), 8000(1).
         */
        private void appendTrackingEntry(long time, List<TrackingEvent> events, StringBuilder stringBuilder) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(time)
                    .append("(")
                    .append(events == null ? null : events.size())
                    .append(")");
        }

        /**
         * Builds one {start, end, duration} row per stored ad, in ascending start order.
         */
        private long[][] getAdPositionsArray() {
            long[][] adsPositions = new long[this.adsByTime.size()][3];
            int arrayIndex = 0;
            for (Long adStartTime : this.adsByTime.keySet()) {
                InternalAd internalAd = this.adsByTime.get(adStartTime);
                if (internalAd == null) {
                    continue;
                }
                long startTimeMs = internalAd.startMs;
                long duration = internalAd.endMs - internalAd.startMs;
                adsPositions[arrayIndex] = new long[]{startTimeMs, startTimeMs + duration, duration};
                arrayIndex++;
            }
            return adsPositions;
        }

        /**
         * Collects the ads that end after currentMs, including one in progress, in start order.
         */
        private List<VastAd> getAdsAfter(long currentMs) {
            List<VastAd> ads = new ArrayList<>();
            for (Long adStartTime : this.adsByTime.keySet()) {
                InternalAd internalAd = this.adsByTime.get(adStartTime);
                if (internalAd != null && internalAd.adItem != null && currentMs < internalAd.endMs) {
                    ads.add(internalAd.adItem);
                }
            }
            return ads;
        }

        /**
         * Example: ads at 0–10 000 and 10 000–20 000, currentAdStartMs -1 and progress 12 000. The
         * first ad is over and skipped, so the second is returned. With no arrays built yet, the
         * result is null.
         */
        private InternalAd findAdAt(long currentMs) {
            for (int index = 0; this.adStartTimes != null && index < this.adStartTimes.length; index++) {
                // currentAdStartMs holds the start ms of the active ad. Ads starting
                // at or before it are skipped. Among the later ones, the first that has not
                // started or still covers currentMs is returned; ads already over are passed by.
                if (this.adStartTimes[index] > this.currentAdStartMs) {
                    InternalAd ad = this.adsByStart[index];
                    if (ad != null) {
                        boolean started = ad.startBeforeTarget(currentMs);
                        if ((started && ad.endAfterTarget(currentMs)) || !started) {
                            return ad;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Resets progress state but keeps adsByTime, lastProgressMs and adState. onProgress calls
         * it before rebuilding from the ads still ahead.
         */
        private void clearAds() {
            this.currentAdStartMs = -1;
            this.lastTrackingMs = -1;
            this.trackingTimes = null;
            this.trackingEvents = null;
            this.adStartTimes = null;
            this.adsByStart = null;
            this.latestEventMs = -1;
            this.currentAd = null;
            this.pendingAd = null;
            this.adBreakStartSec = -1;
        }

        /**
         * Reports true while the current ad is usable. When it is not, false is sent only if no
         * pending ad is due within 3 000 ms, so the gap between back-to-back ads sends no false.
         */
        private void notifyVideoChanged(long currentMs) {
            if (this.listener == null) {
                return;
            }
            boolean adEnabled = false;
            if (this.currentAd != null && this.currentAd.isEnable()) {
                adEnabled = true;
            } else if (isAdPendingAt(this.pendingAd, currentMs)) {
                return;
            }
            this.listener.onVideoChanged(adEnabled);
        }

        private void updateLatestEvent(long currentMs) {
            if (currentMs <= this.latestEventMs) {
                return;
            }
            this.latestEventMs = currentMs;
        }

        /**
         * Promotes the pending ad once it is due and records its start, so that findAdAt then
         * looks only at ads starting later.
         */
        private void activatePendingAd(long currentMs) {
            if (this.pendingAd == null || !this.pendingAd.isEnable()) {
                return;
            }
            if (isAdPendingAt(this.pendingAd, currentMs)) {
                this.currentAd = this.pendingAd;
                this.pendingAd = null;
                this.currentAdStartMs = this.currentAd.startMs;
            }
        }

        private void fireAdBreakEvent(double startTime, boolean started) {
            if (this.listener == null) {
                return;
            }
            this.listener.onFireAdBreakEvent(startTime, started);
        }

        /**
         * Each type becomes a mid-roll STRAd. The state advances even when no listener is set.
         */
        private void fireAdEvents(InternalAd internalAd, int eventState, STRAdEventType[] eventTypes) {
            for (STRAdEventType eventType : eventTypes) {
                if (this.listener != null) {
                    STRAd strAd = STRAdUtil.convertSSAIAd(eventType, STRAd.STRAdRoll.MID_ROLL, internalAd.adItem);
                    this.listener.onFireAdEvent(eventType, strAd);
                }
            }
            internalAd.eventState = eventState;
        }

        /**
         * Uses the last progress report: an ad starting at 40 000 with last progress 43 500 gives
         * 3 500.
         */
        public long getAdCurrentPosition() {
            long currentMs = this.lastProgressMs;
            if (this.currentAd != null && this.currentAd.isEnable() && this.currentAd.startBeforeTarget(currentMs)) {
                return currentMs - this.currentAd.startMs;
            }
            return -1;
        }

        public long getAdDuration() {
            long currentMs = this.lastProgressMs;
            if (this.currentAd != null && this.currentAd.isEnable() && this.currentAd.startBeforeTarget(currentMs)) {
                return (long) (this.currentAd.adItem.durationInSeconds * 1000L);
            }
            return -1;
        }

        public long getLatestEventMs() {
            return this.latestEventMs;
        }

        public boolean isPlayingAd() {
            return this.adState == 1;
        }

        public void onProgress(long progressMs) {
            // A jump of more than 3 000 ms from the previous report, such as 10 000 to 50 000,
            // clears progress state and rebuilds from ads not yet ended. With nothing ahead, the
            // old state is kept. The first report compares against -1.
            if (progressMs != -1 && 3000L < Math.abs(progressMs - lastProgressMs)) {
                List<VastAd> ads = getAdsAfter(progressMs);
                if (!ads.isEmpty()) {
                    clearAds();
                    updateAds(ads);
                }
            }

            // A next ad is looked up only when no usable one is pending.
            if (this.pendingAd == null || !this.pendingAd.isEnable()) {
                this.pendingAd = findAdAt(progressMs);
            }
            if (this.currentAd != null && this.currentAd.isEnable()) {
                // Steps run in order inside the labelled block. Each check fires its step, passes
                // when the step is already done, or breaks out when its boundary is still ahead,
                // so a late report can fire several steps at once.
                adEvents:
                {
                    // Fires once per ad after skipCheckMs, that is within the last 10 000 ms; the
                    // handler then refreshes the avails.
                    if (!this.currentAd.discontinuityFired && this.currentAd.skipCheckMs < progressMs) {
                        this.currentAd.discontinuityFired = true;
                        if (this.listener != null) {
                            this.listener.onFireDiscontinuity(this.currentAd.adItem);
                        }
                    }
                    int start = checkAdEventPosition(progressMs, this.currentAd.startMs, this.currentAd, -1);
                    if (start == 1) {
                        // -1 means no break is open. The first ad's VAST start second is kept for
                        // both break callbacks.
                        if (adBreakStartSec == -1) {
                            adBreakStartSec = this.currentAd.adItem.startTimeInSeconds;
                            this.fireAdBreakEvent(adBreakStartSec, true);
                        }
                        fireAdEvents(this.currentAd, 0, new STRAdEventType[]{STRAdEventType.IMPRESSION, STRAdEventType.STARTED});
                        adState = 1;
                        notifyVideoChanged(progressMs);
                    } else if (start == -2) {
                        break adEvents;
                    }

                    int firstQuarter = checkAdEventPosition(progressMs, this.currentAd.firstQuartileMs, this.currentAd, 0);
                    if (firstQuarter == 1) {
                        fireAdEvents(this.currentAd, 25, new STRAdEventType[]{STRAdEventType.FIRST_QUARTILE});
                    } else if (firstQuarter == -2) {
                        break adEvents;
                    }

                    int midpoint = checkAdEventPosition(progressMs, this.currentAd.midpointMs, this.currentAd, 25);
                    if (midpoint == 1) {
                        fireAdEvents(this.currentAd, 50, new STRAdEventType[]{STRAdEventType.MIDPOINT});
                    } else if (midpoint == -2) {
                        break adEvents;
                    }

                    int thirdQuarter = checkAdEventPosition(progressMs, this.currentAd.thirdQuartileMs, this.currentAd, 50);
                    if (thirdQuarter == 1) {
                        fireAdEvents(this.currentAd, 75, new STRAdEventType[]{STRAdEventType.THIRD_QUARTILE});
                    } else if (thirdQuarter == -2) {
                        break adEvents;
                    }

                    int complete = checkAdEventPosition(progressMs, this.currentAd.endMs, this.currentAd, 75);
                    if (complete == 1) {
                        fireAdEvents(this.currentAd, 100, new STRAdEventType[]{STRAdEventType.COMPLETED});
                        this.currentAd = null;
                        adState = 0;
                        notifyVideoChanged(progressMs);
                        // The next ad is promoted if it is already due. The break closes only when
                        // none is, so consecutive ads share one break.
                        activatePendingAd(progressMs);
                        if (this.currentAd == null) {
                            this.fireAdBreakEvent(adBreakStartSec, false);
                            adBreakStartSec = -1;
                        }
                    }
                }
            } else {
                activatePendingAd(progressMs);
            }

            // trackingTimes is sorted. Entries before lastTrackingMs, and entries fired now, count
            // as expired and are cut from the front. Example: times 1 000, 2 000 and 5 000 with
            // progress 2 500 fire the first two and keep 5 000.
            if (this.trackingTimes != null && this.trackingEvents != null) {
                int expired = 0;
                for (int index = 0; index < this.trackingTimes.length; index++) {
                    long trackingTime = this.trackingTimes[index];
                    if (trackingTime < this.lastTrackingMs) {
                        expired++;
                        continue;
                    }
                    if (progressMs < trackingTime) {
                        break;
                    }
                    for (TrackingEvent event : this.trackingEvents[index]) {
                        if (this.listener != null) {
                            this.listener.onFireTrackingEvent(event);
                        }
                    }
                    this.lastTrackingMs = trackingTime;
                    expired++;
                }
                if (expired != 0) {
                    int remaining = this.trackingTimes.length - expired;
                    long[] times = new long[remaining];
                    List<TrackingEvent>[] events = new List[remaining];
                    System.arraycopy(this.trackingTimes, expired, times, 0, remaining);
                    System.arraycopy(this.trackingEvents, expired, events, 0, remaining);
                    this.trackingTimes = times;
                    this.trackingEvents = events;
                }
            }

            // The first report always sends one onVideoChanged, true only when it lands inside the
            // current ad.
            if (!this.videoChangedSent) {
                this.videoChangedSent = true;
                if (this.listener != null) {
                    this.listener.onVideoChanged(this.currentAd != null && this.currentAd.startBeforeTarget(progressMs));
                }
            }
            this.lastProgressMs = progressMs;
        }

        /**
         * Drops all state, including the listener and adsByTime, so later reports send no
         * callbacks.
         */
        public void release() {
            this.trackingTimes = null;
            this.trackingEvents = null;
            this.adStartTimes = null;
            this.adsByStart = null;
            this.currentAd = null;
            this.pendingAd = null;
            this.listener = null;
            this.adsByTime.clear();
            this.adBreakStartSec = -1;
        }

        public void setListener(AdEventListener adEventListener) {
            this.listener = adEventListener;
        }

        /**
         * Returns null for a null list and skips null ads or ones with a negative start or
         * duration. Tracking events are grouped by ms in sorted order. The arrays are replaced
         * entirely while the ad map is merged, so the returned positions include earlier ads.
         */
        public long[][] updateAds(List<VastAd> ads) {
            if (ads == null) {
                return null;
            }
            int adCount = ads.size();
            Map<Long, List<TrackingEvent>> trackingByTime = new TreeMap<>();
            Map<Long, InternalAd> adsByTime = new TreeMap<>();
            for (int index = 0; index < adCount; index++) {
                VastAd ad = ads.get(index);
                if (ad == null || ad.startTimeInSeconds < 0.0d || ad.durationInSeconds < 0.0d) {
                    continue;
                }
                long startMs = (long)ad.getStartTimeMs();
                InternalAd internalAd = new InternalAd(startMs, startMs + (long)ad.getDurationMs(), ad.adId, ad);
                // Two ads with the same start ms keep the one later in the list.
                adsByTime.put(startMs, internalAd);
                for (TrackingEvent event : ad.trackingEvents) {
                    long timeMs = (long)event.getStartTimeMs();
                    updateLatestEvent(timeMs);
                    // latestEventMs is raised before this filter, so skipped events still count
                    // toward it.
                    if (!isTrackingEventName(event.eventType) || timeMs <= lastTrackingMs) {
                        continue;
                    }
                    List<TrackingEvent> events = trackingByTime.get(timeMs);
                    if (events == null) {
                        events = new ArrayList<>();
                        trackingByTime.put(timeMs, events);
                    }
                    events.add(event);
                }
            }

            long[] trackingTimes = new long[trackingByTime.size()];
            List<TrackingEvent>[] trackingEvents = new List[trackingByTime.size()];
            StringBuilder stringBuilder = new StringBuilder();
            int trackingIndex = 0;
            for (Long trackingTime : trackingByTime.keySet()) {
                trackingTimes[trackingIndex] = trackingTime;
                trackingEvents[trackingIndex] = trackingByTime.get(trackingTime);
                appendTrackingEntry(trackingTimes[trackingIndex], trackingEvents[trackingIndex], stringBuilder);
                trackingIndex++;
            }
            this.trackingTimes = trackingTimes;
            this.trackingEvents = trackingEvents;

            long[] startTimes = new long[adsByTime.size()];
            InternalAd[] sortedAds = new InternalAd[adsByTime.size()];
            int adIndex = 0;
            for (Long adStartTime : adsByTime.keySet()) {
                startTimes[adIndex] = adStartTime;
                sortedAds[adIndex] = adsByTime.get(adStartTime);
                adIndex++;
            }
            this.adStartTimes = startTimes;
            this.adsByStart = sortedAds;

            this.adsByTime.putAll(adsByTime);
            return getAdPositionsArray();
        }
    }
}
