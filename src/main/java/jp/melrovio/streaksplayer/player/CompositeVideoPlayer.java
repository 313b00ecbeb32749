/*
 * Plays IMA ads and content on two separate players behind the PlayerWrapper interface, moving the
 * view, surface and play state between them in switchPlayers. requestAds builds the IMA objects
 * through an ImaFactory. The nested ComponentListener then takes the loaded AdsManager, acts as
 * the VideoAdPlayer that loads ad media into adPlayer, and relays playback state to the registered
 * IMA callbacks. Listeners on both players track content end, readiness and buffering, while a 100
 * ms main-thread loop reports ad progress. Subclasses supply the ad decisions through the abstract
 * hooks. initialize must run before requestAds, because it creates the componentListener and
 * mediaSourceFactory that the ad paths use.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.b;
import com.google.android.exoplayer2.source.hls.g;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.o;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.util.a;
import com.google.android.exoplayer2.util.c0;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.util.STRAdUtil;
import jp.melrovio.streaksplayer.util.STRPlayerUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * IMA 広告の再生とコンテンツの再生を切り替えるプレイヤーの共通実装です。
 */
public abstract class CompositeVideoPlayer implements PlayerWrapper {
    public static final String TAG = "CompositeVideoPlayer";

    // 実際にコンテンツを流すプレイヤーです。
    final a0 videoPlayer;
    // コンテンツ用のトラックセレクタです。
    final com.google.android.exoplayer2.trackselection.c videoTrackSelector;
    // 広告を再生するプレイヤーです。
    final a0 adPlayer;
    // 広告プレイヤーの作成時に利用したトラックセレクタです。
    final com.google.android.exoplayer2.trackselection.c adTrackSelector;
    // 広告用のメディアソースファクトリを生成するためのインタフェースです。
    final PlayerDataSourceProvider dataSourceProvider;

    /**
     * Identity token set on every AdsRequest; onAdsManagerLoaded compares the loaded event's
     * context against this same object and destroys the manager when the check fails.
     */
    private final Object userRequestContext = new Object();
    /**
     * IMA callbacks added and removed through ComponentListener; every ad notification walks this
     * list by index, so a callback registered twice is notified twice.
     */
    final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks;
    /**
     * Bound to the main looper whatever thread builds the object, so progress runs always execute
     * on the main thread.
     */
    final Handler handler;
    /**
     * A single Runnable instance, so that removeCallbacks can cancel a pending run before a new
     * one is posted.
     */
    private final Runnable progressUpdater;
    /**
     * May be null; every use below checks for null first.
     */
    final AdEventListener streaksAdListener;
    /**
     * Scratch objects shared by updateWindowStartPosition, getContentDurationMs, the progress and
     * end checks, and seekToUtc, so their contents are only meaningful right after the call that
     * filled them.
     */
    final b0.b period;
    final b0.c window;

    /**
     * May arrive null from the constructor; in that case applyImaSettings creates one when
     * adParams is present.
     */
    private ImaSdkSettings imaSdkSettings;
    /**
     * Attached to each AdsManager as it loads and detached in releaseAdsManager, so setting it
     * only affects managers loaded afterwards.
     */
    private AdEvent.AdEventListener imaAdEventListener;
    /**
     * The display container, loader and request are created lazily by requestAds and reused for
     * every later request until the release methods clear them.
     */
    private AdDisplayContainer adDisplayContainer;
    private AdsLoader adsLoader;
    private AdsRequest adsRequest;
    private AdsRenderingSettings adsRenderingSettings;

    final ImaFactory imaFactory;
    /**
     * Set by initialize; it supplies the MIME types for the rendering settings and the media
     * source for each ad URL.
     */
    o mediaSourceFactory;
    /**
     * Null until the first content timeline arrives; while it is null, getContentProgress reports
     * not ready and the end and discontinuity checks are skipped.
     */
    b0 contentTimeline;
    AdsManager adsManager;
    long contentDurationMs;
    /**
     * Changed only by switchPlayers, and it decides which player getCurrentPlayer returns.
     */
    boolean adPlaying;

    /**
     * Uses the values listed on ImaAdState: stopAd sets 0, playAd sets 1, and pauseAd sets 2 only
     * when the state is not already 0.
     */
    int adPlaybackState;
    boolean adsInitialized = false;
    /**
     * Set only by the ad player listener: true on ready, false on idle or ended, and left
     * unchanged while buffering.
     */
    boolean playerReady;
    /**
     * Keeps content completion from being handled more than once; onPositionDiscontinuity clears
     * it when the position moves back before the end.
     */
    private boolean contentEnded = false;
    private boolean progressUpdatesPaused = false;
    /**
     * Chosen by requestAds and attached to every forwarded ad event until the next request changes
     * it.
     */
    private STRAd.STRAdRoll currentAdRoll = null;
    /**
     * Handed out at most once by popAdLoadException, which clears it.
     */
    StreaksAdsMediaSource.AdLoadException pendingAdLoadException;

    /**
     * Set on the first playAd after a stop, and used as the target of progress, buffering, ended
     * and error callbacks; among the shown methods only release clears it.
     */
    AdMediaInfo currentAdMediaInfo;
    // window の開始時刻（ミリ秒）
    protected long windowStartTimeUs = 0;

    /**
     * Keeps the playlist rebuilt with the last positive computed start, and is fed back into the
     * next start-time calculation.
     */
    private e hlsPlaylist = null;
    /**
     * Null until initialize runs, so updateProgress does nothing and requestAds would hand the
     * container a null player before then.
     */
    ComponentListener componentListener;
    AdParams adParams;
    Surface surface;
    final Context context;
    View playerView;

    /**
     * The listener fields declared at the end of the class are set by their initializers before
     * this body runs, so registering them here passes non-null objects. Events can therefore reach
     * both listeners before initialize is called.
     */
    public CompositeVideoPlayer(Context context,
                                a0 videoPlayer,
                                com.google.android.exoplayer2.trackselection.c videoTrackSelector,
                                a0 adPlayer,
                                com.google.android.exoplayer2.trackselection.c adTrackSelector,
                                PlayerDataSourceProvider dataSourceProvider,
                                View playerView,
                                Surface surface,
                                AdEventListener streaksAdListener,
                                ImaSdkSettings imaSdkSettings) {
        this.period = new b0.b();
        this.window = new b0.c();

        this.callbacks = new ArrayList<>(1);

        a.a(context);
        a.a(videoPlayer);
        a.a(videoTrackSelector);
        a.a(dataSourceProvider);
        a.a(adPlayer);
        a.a(adTrackSelector);

        this.context = context;
        this.videoPlayer = videoPlayer;
        this.videoTrackSelector = videoTrackSelector;
        this.adPlayer = adPlayer;
        this.adTrackSelector = adTrackSelector;
        this.dataSourceProvider = dataSourceProvider;
        this.playerView = playerView;
        this.surface = surface;
        this.streaksAdListener = streaksAdListener;
        this.imaSdkSettings = imaSdkSettings;
        this.imaFactory = new DefaultImaFactory();
        // This starts as Long.MIN_VALUE + 1, the value getContentProgress reports as -1. A
        // timeline later replaces it with getContentDurationMs, which is -1 when the timeline is
        // null or empty.
        this.contentDurationMs = C.TIME_UNSET;

        videoPlayer.a(playerListener);
        adPlayer.a(adPlayerListener);
        handler = new Handler(Looper.getMainLooper());
        progressUpdater = this::updateProgress;
    }

    /**
     * プレイヤー独自の設定をimaに適用します。
     */
    private void applyImaSettings(AdParams adParams) {
        // Without adParams nothing is applied, and a null imaSdkSettings stays null.
        if (adParams == null) return;
        if (imaSdkSettings == null) {
            imaSdkSettings = imaFactory.createImaSdkSettings();
        }
        // Only a non-null language is applied, so an earlier value stays when the new one is
        // missing.
        if (adParams.language != null) {
            imaSdkSettings.setLanguage(adParams.language);
        }
        // IMA に伝えるプレイヤーの種別とバージョンです。
        imaSdkSettings.setPlayerType("google/exo.ext.ima");
        imaSdkSettings.setPlayerVersion("2.11.5");
    }

    /**
     * 現在のタイムラインの window の開始時刻を windowStartTimeUs に保存します。
     * HLS ではプレイリストから計算した時刻を、
     * DASH では SupplementalProperty の値か windowStartTimeMs の値を利用します。
     */
    private void updateWindowStartPosition(final b0 timeline) {
        StringBuffer sb = new StringBuffer();
        // Stays 0 when the timeline is null or empty, or when the manifest is neither of the two
        // handled types.
        long startTimeUs = 0L;
        // windowStartTimeUs 変数の更新のついでに、window 変数も書き換わります。
        if (timeline != null && !timeline.c()) {
            // Fills the shared window for the index returned by videoPlayer.i(); the manifest is
            // then read from that window.
            timeline.a(videoPlayer.i(), window);
            Object manifest = window.d;
            if (manifest instanceof g) {
                final g hlsManifest = (g) manifest;
                if (hlsManifest.b != null) {
                    // hlsManifest のログ
                    sb.append("日付タグを持つか:").append(hlsManifest.b.m);
                    sb.append(", 開始時刻:").append(hlsManifest.b.f);
                }
                startTimeUs = PlayerWrapper.getStartTimeUsFromHLSPlaylist(hlsPlaylist, hlsManifest.b);
                if (sb.length() != 0) sb.append(", ");
                sb.append("計算された時刻:").append(startTimeUs);
                // A start of zero or less keeps the previously stored playlist in place.
                if (0L < startTimeUs) {
                    // 計算した開始時刻でプレイリストを保持します。
                    hlsPlaylist = hlsManifest.b.a(startTimeUs, hlsManifest.b.h);
                }
            } else if (manifest instanceof b) {
                long dashStartTimeMs = C.TIME_UNSET;
                if (timeline instanceof com.google.android.exoplayer2.source.dash.c.b) {
                    final com.google.android.exoplayer2.source.dash.c.b dashTimeline = (com.google.android.exoplayer2.source.dash.c.b) timeline;
                    dashStartTimeMs = dashTimeline.d;
                    sb.append("SupplementalPropertyの値セット:").append(dashStartTimeMs);
                }
                // A negative value, including C.TIME_UNSET when the timeline is not the DASH type,
                // falls back to the window's value.
                if (dashStartTimeMs < 0) {
                    dashStartTimeMs = window.f;
                    if (sb.length() > 0) sb.append(", ");
                    sb.append("window.windowStartTimeMsセット:").append(dashStartTimeMs);
                }
                // Non-negative milliseconds are scaled to microseconds, so 1,500 becomes
                // 1,500,000; negative values pass through unscaled.
                startTimeUs = 0L <= dashStartTimeMs ? dashStartTimeMs * 1000L : dashStartTimeMs;
            }
        }
        this.windowStartTimeUs = com.google.android.exoplayer2.e.b(startTimeUs);
        String message = "window開始位置保存 " + sb.toString();
    }

    /**
     * 各 VAST プレイヤー共通の RenderSettings を取得します。
     *
     * @return null の場合があるので注意
     */
    private AdsRenderingSettings buildAdsRenderingSettings() {
        // Returning null here leaves the cache in getAdsRenderingSettings empty, so the build is
        // attempted again on the next call.
        if (adParams == null) return null;
        AdsRenderingSettings renderingSettings = imaFactory.createAdsRenderingSettings();
        // Needs mediaSourceFactory, which initialize creates.
        renderingSettings.setMimeTypes(getSupportedContentTypes(mediaSourceFactory.getSupportedTypes()));
        // Only a positive timeout is passed on; zero or a negative value leaves the IMA default in
        // place.
        if (0 < adParams.mediaLoadTimeoutMillis) {
            renderingSettings.setLoadVideoTimeout(adParams.mediaLoadTimeoutMillis);
        }
        // Any value other than -1, including 0, is passed on as the bitrate.
        if (-1 != adParams.maxBitrateKbps) {
            renderingSettings.setBitrateKbps(adParams.maxBitrateKbps);
        }
        renderingSettings.setFocusSkipButtonWhenAvailable(adParams.focusSkipButtonWhenAvailable);
        if (adParams.adUiElements != null) {
            renderingSettings.setUiElements(adParams.adUiElements);
        }
        return renderingSettings;
    }

    /**
     * 広告とコンテンツの再生位置を更新します。
     */
    private void updateProgress() {
        // Returns before rescheduling, so before initialize the loop stops after one run.
        if (this.componentListener == null) return;
        // Ad progress is only sent while the ad player is ready and an ad media is known.
        if (this.playerReady) {
            // 広告の経過を設定
            VideoProgressUpdate videoProgressUpdate = this.componentListener.getAdProgress();
            if (currentAdMediaInfo != null) {
                AdMediaInfo adMediaInfo = a.a(currentAdMediaInfo);
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onAdProgress(adMediaInfo, videoProgressUpdate);
                }
            }
        }
        // Runs even when updates are paused, which gives subclasses the final run that
        // pauseProgressUpdates posts.
        onProgressUpdate();
        // 再度予約
        handler.removeCallbacks(progressUpdater);
        if (progressUpdatesPaused) {
            return;
        }
        handler.postDelayed(progressUpdater, 100L);
    }

    /**
     * タイムラインの最初の period の長さ(ミリ秒)を取得します。
     *
     * @return ミリ秒値。タイムラインがない場合は -1
     */
    long getContentDurationMs(b0 timeline) {
        // Returns -1 for a null or empty timeline, and getContentProgress passes that -1 on to IMA
        // unchanged.
        if (timeline == null || timeline.c()) {
            return -1L;
        }
        // Only period 0 is measured, and the shared period object is overwritten by this call.
        timeline.a(0, period);
        return com.google.android.exoplayer2.e.b(period.d);
    }

    /**
     * IMAの広告マネージャーを破棄（なければ何もしない）
     */
    void releaseAdsManager() {
        if (adsManager == null) return;
        // Listeners are removed before destroy, and the field is nulled afterwards so that
        // onAdEvent ignores any later events.
        adsManager.removeAdErrorListener(componentListener);
        adsManager.removeAdEventListener(componentListener);
        if (imaAdEventListener != null) {
            adsManager.removeAdEventListener(imaAdEventListener);
        }
        adsManager.destroy();
        adsManager = null;
    }

    /**
     * 広告取得
     *
     * @param adRollType 広告のタイプ 0: プリロール, -1: ポストロール, else: ミッドロール
     * @param adTag      広告タグ
     */
    void requestAds(int adRollType, String adTag) {
        if (adParams == null) return;
        // The container is built only while no loader exists, and both are reused by later
        // requests.
        if (adsLoader == null) {
            if (adDisplayContainer == null) {
                adDisplayContainer = imaFactory.createAdDisplayContainer();
                adDisplayContainer.setPlayer(componentListener);
                if (adParams.adLayout != null) {
                    adDisplayContainer.setAdContainer(adParams.adLayout.getAdViewGroup());
                }
                if (adParams.companionContainer != null) {
                    adDisplayContainer.setCompanionSlots(adParams.getCompanionAdSlots());
                }
            }
            adsLoader = imaFactory.createAdsLoader(context.getApplicationContext(), imaSdkSettings, adDisplayContainer);
            adsLoader.addAdErrorListener(componentListener);
            adsLoader.addAdsLoadedListener(componentListener);
        }
        if (adsRequest == null) {
            adsRequest = imaFactory.createAdsRequest();
        }
        adsRequest.setAdTagUrl(adTag);
        // For example, 0 is treated as a pre-roll, -1 as a post-roll, and any other value such as
        // 30000 as a mid-roll. Because adsRequest is reused, a roll whose timeout is not positive
        // keeps whatever timeout an earlier request set.
        if (adRollType == 0) {
            if (0 < adParams.prerollTimeoutMillis) {
                adsRequest.setVastLoadTimeout(adParams.prerollTimeoutMillis);
            }
            currentAdRoll = STRAd.STRAdRoll.PRE_ROLL;
        } else if (adRollType == -1) {
            if (0 < adParams.postrollTimeoutMillis) {
                adsRequest.setVastLoadTimeout(adParams.postrollTimeoutMillis);
            }
            currentAdRoll = STRAd.STRAdRoll.POST_ROLL;
        } else {
            if (0 < adParams.vastLoadTimeoutMillis) {
                adsRequest.setVastLoadTimeout(adParams.vastLoadTimeoutMillis);
            }
            currentAdRoll = STRAd.STRAdRoll.MID_ROLL;
        }
        // 読み込み結果の照合用に同じオブジェクトを渡します。
        adsRequest.setUserRequestContext(userRequestContext);
        adsLoader.requestAds(adsRequest);
        if (streaksAdListener != null) {
            // Signals loading start with kind 1; loadAd later sends false with the same kind.
            streaksAdListener.onAdLoadingChanged(true, 1);
        }
    }

    /**
     * 各 VAST プレイヤーで共通するタイムラインの処理。
     */
    void setContentTimeline(b0 timeline, int reason) {
        // The window start is computed before contentTimeline is replaced, and both steps write to
        // the shared window and period objects.
        updateWindowStartPosition(timeline);
        this.contentTimeline = timeline;
        this.contentDurationMs = getContentDurationMs(timeline);
    }

    /**
     * 広告のエラーイベントを処理します。
     */
    abstract void handleAdError(AdErrorEvent event);

    /**
     * 広告イベントを処理します。
     */
    abstract void handleAdEvent(AdEvent event);

    /**
     * 再生する広告メディアを処理します。
     */
    abstract void handleAdMedia(AdMediaInfo adMediaInfo);

    /**
     * 各 VAST プレイヤーで発生する再生準備イベント。
     *
     * @param playWhenReady 広告プレイヤーで再生準備ができた場合は true
     */
    abstract void onPlaybackReady(boolean playWhenReady);

    /**
     * 広告プレイヤーとコンテンツプレイヤーを切り替えます。
     *
     * @param isPlayingAd       広告を再生するか
     * @param playWhenCompleted 切り替え先のプレイヤーで再生を始めるか
     */
    void switchPlayers(boolean isPlayingAd, boolean playWhenCompleted) {
        // The outgoing player gets q() and the view moves to the incoming player only when the
        // mode actually changes. The play flags are always set on both players, so repeating the
        // current mode only changes whether that player plays.
        boolean wasPlayingAd = adPlaying;
        adPlaying = isPlayingAd;
        if (isPlayingAd) {
            if (wasPlayingAd != isPlayingAd) {
                videoPlayer.q();
                setVideoView(adPlayer, playerView, surface);
            }
            adPlayer.a(playWhenCompleted);
            videoPlayer.a(false);
        } else {
            if (wasPlayingAd != isPlayingAd) {
                adPlayer.q();
                setVideoView(videoPlayer, playerView, surface);
            }
            adPlayer.a(false);
            videoPlayer.a(playWhenCompleted);
        }
    }

    /**
     * 指定位置で広告を処理するかどうかを判定します。
     *
     * @param positionMs 判定位置
     * @return true : 広告を処理する
     */
    boolean shouldPlayAdAt(long positionMs) {
        // Without adParams no ad is handled; without execLoadCsai every position qualifies;
        // otherwise that object decides for the given position.
        if (adParams != null) {
            return adParams.execLoadCsai == null || adParams.execLoadCsai.a(positionMs);
        }
        return false;
    }

    /**
     * 広告プレイヤーの設定を取得します。未生成なら生成します。
     *
     * @return null の場合があるので注意
     */
    AdsRenderingSettings getAdsRenderingSettings() {
        // Only a non-null result is cached.
        if (adsRenderingSettings != null) return adsRenderingSettings;
        adsRenderingSettings = buildAdsRenderingSettings();
        return adsRenderingSettings;
    }

    /**
     * 各種初期化処理
     */
    void initialize() {
        // Settings are applied first, then the media source factory and the listener are created;
        // adParams must already be set for the settings to take effect.
        applyImaSettings(adParams);
        mediaSourceFactory = dataSourceProvider.createAdMediaSourceFactory();
        componentListener = new ComponentListener();
    }

    /**
     * 発生していれば、保持してるエラー情報を取り出します。
     *
     * @return 1度目のみ AdLoadException。2度目以降は null
     */
    StreaksAdsMediaSource.AdLoadException popAdLoadException() {
        // The ad listener is told about the error when it is popped, not when it was stored, and a
        // second call returns null without notifying anyone.
        if (pendingAdLoadException == null) return null;
        StreaksAdsMediaSource.AdLoadException exception = pendingAdLoadException;
        pendingAdLoadException = null;
        if (streaksAdListener != null) {
            streaksAdListener.onAdError(exception);
        }
        return exception;
    }

    /**
     * コンテンツ動画の再生が完了した時のアクション
     */
    abstract void onContentComplete();

    /**
     * 各 VAST プレイヤーの進捗通知イベント
     */
    abstract void onProgressUpdate();

    public void finishAd() {
        // Nothing happens without a manager, without a current ad, or outside ad mode.
        if (adsManager == null) return;
        Ad currentAd = adsManager.getCurrentAd();
        if (currentAd == null || !isPlayingAd()) return;
        // The ad duration is in seconds: 15.7 s seeks to 15700 ms.
        getAdPlayer().seekTo((long) (currentAd.getDuration() * 1000L));
    }

    /**
     * 広告表示コンテナを破棄
     */
    void releaseAdDisplayContainer() {
        if (adDisplayContainer == null) return;
        // Friendly obstructions are unregistered before the reference is dropped, and requestAds
        // builds a new container on the next request.
        adDisplayContainer.unregisterAllFriendlyObstructions();
        adDisplayContainer = null;
    }

    /**
     * 広告の再生位置（ミリ秒）
     *
     * @return 再生位置(ミリ秒)
     */
    public long getAdCurrentPosition() {
        // Read from the ad player whatever mode is active, unlike the content getters below.
        return adPlayer.getCurrentPosition();
    }

    /**
     * 広告の総再生時間（ミリ秒）
     *
     * @return 総再生時間(ミリ秒)
     */
    public long getAdDuration() {
        return adPlayer.getDuration();
    }

    public a0 getAdPlayer() {
        return adPlayer;
    }

    public abstract Pair<long[], boolean[]> getAdPlayingStatus();
    public abstract long[][] getAdPositions();

    /**
     * 広告用のトラックセレクタを取得
     */
    public com.google.android.exoplayer2.trackselection.c getAdTrackSelector() {
        return adTrackSelector;
    }

    @Override
    public long getContentPosition() {
        // Always the content player's value, even while an ad plays.
        return videoPlayer.getContentPosition();
    }

    public a0 getCurrentPlayer() {
        return adPlaying ? adPlayer : videoPlayer;
    }

    @Override
    public long getCurrentPosition() {
        return videoPlayer.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionAsUTC() {
        // Returns 0 when no positive window start was stored, for example when the manifest gave
        // no start. Otherwise it returns the sum, so a start of 1,000,000 and a position of 2,500
        // give 1,002,500.
        if (windowStartTimeUs <= 0) return 0;
        // 再生開始時刻を足し算して計算する
        final long contentPositionMs = videoPlayer.getContentPosition();
        return (windowStartTimeUs + contentPositionMs);
    }

    @Override
    public STRTrackGroupArray getCurrentTrackGroupArray() {
        return STRUtil.convertTrackGroupArray(videoPlayer.t());
    }

    @Override
    public long getDuration() {
        return videoPlayer.getDuration();
    }

    @Override
    public float getPitch() {
        // Pitch and speed are read only from the content player's parameters.
        return videoPlayer.u().c;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Follows whichever player getCurrentPlayer selects, so the answer changes when
        // switchPlayers runs.
        return getCurrentPlayer().getPlayWhenReady();
    }

    @Override
    public int getRendererType(int index) {
        return videoPlayer.getRendererType(index);
    }

    @Override
    public float getSpeed() {
        return videoPlayer.u().b;
    }

    @Override
    public com.google.android.exoplayer2.trackselection.c getTrackSelector() {
        return videoTrackSelector;
    }

    @Override
    public a0 getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * 広告ローダを破棄
     */
    void releaseAdsLoader() {
        if (adsLoader == null) return;
        adsLoader.removeAdsLoadedListener(componentListener);
        adsLoader.removeAdErrorListener(componentListener);
        adsLoader.release();
        adsLoader = null;
    }

    /**
     * ライブ配信かどうか判定します。
     *
     * @return ライブかどうか
     */
    @Override
    public boolean isLive() {
        return STRPlayerUtil.isLive(videoPlayer);
    }

    @Override
    public boolean isPlaying() {
        return getCurrentPlayer().n();
    }

    @Override
    public boolean isPlayingAd() {
        return adPlaying;
    }

    public abstract int isPostRollFinished();

    /**
     * 進捗の更新を開始
     */
    void startProgressUpdates() {
        // Clears the pause flag and replaces any pending run, so exactly one run is queued 100 ms
        // out.
        progressUpdatesPaused = false;
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100L);
    }

    /**
     * 進捗の更新を停止
     */
    void pauseProgressUpdates() {
        // Posts without removing, so two runs may be queued; the first one removes the other and
        // does not post again.
        progressUpdatesPaused = true;
        // 停止時にも1度だけ処理は実行する
        handler.postDelayed(progressUpdater, 100L);
    }

    @Override
    public void prepare(m mediaSource) {
        // Only the content player is prepared here; ad media is loaded separately in loadAd.
        videoPlayer.a(mediaSource);
    }

    @Override
    public void release() {
        // Player listeners are removed before the IMA objects are released, and the manager goes
        // before the loader, which goes before the display container.
        videoPlayer.w();
        videoPlayer.b(playerListener);
        adPlayer.w();
        adPlayer.b(adPlayerListener);

        adPlaybackState = 0;
        // 進捗の更新を止めます。
        pauseProgressUpdates();

        releaseAdsManager();
        releaseAdsLoader();
        releaseAdDisplayContainer();

        currentAdMediaInfo = null;
        adPlaybackState = 0;
        pendingAdLoadException = null;
        playerView = null;
        surface = null;

        this.windowStartTimeUs = 0;
        hlsPlaylist = null;
    }

    @Override
    public void seekTo(long positionMs) {
        // Calls the interface default directly; no ad-specific handling happens here.
        PlayerWrapper.super.seekTo(positionMs);
    }

    @Override
    public void seekToDefaultPosition() {
        videoPlayer.o();
    }

    @Override
    public boolean seekToUtc(long utcMs) {
        // Uses the shared window and the current content timeline to map a UTC time to a position.
        final long positionMs = convertUtcToPosition(utcMs, contentTimeline, window);
        // A negative position, or one past the duration, is refused: with a duration of 60,000 a
        // computed 70,000 returns false without seeking.
        if (positionMs < 0 || getVideoPlayer().getDuration() < positionMs) {
            // 範囲外の場合はシークしません。
            return false;
        }
        seekTo(positionMs);
        return true;
    }

    public void setImaAdEventListener(AdEvent.AdEventListener adEventListener) {
        // Attached only when the next manager loads.
        this.imaAdEventListener = adEventListener;
    }

    @Override
    public void setPitch(float pitch) {
        // Passes the value getSpeed reports, so only the pitch changes.
        videoPlayer.a(new com.google.android.exoplayer2.s(videoPlayer.u().b, pitch));
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Applies to the active player only; switchPlayers overwrites both flags on the next
        // switch.
        getCurrentPlayer().a(playWhenReady);
    }

    @Override
    public void setSpeed(float speed) {
        // Keeps the value getPitch reports, so only the speed changes.
        videoPlayer.a(new com.google.android.exoplayer2.s(speed, videoPlayer.u().c));
    }

    @Override
    public void setSurfaceView() {
        // Gives the stored view and surface to whichever player is active.
        setVideoView(getCurrentPlayer(), playerView, surface);
    }

    @Override
    public void setSurfaceViewClear() {
        videoPlayer.q();
        adPlayer.q();
    }

    @Override
    public void setVolume(float volume) {
        // Both players get the volume, so the level stays the same across switches.
        videoPlayer.a(volume);
        adPlayer.a(volume);
    }

    public void skipAd() {
        if (adsManager != null) {
            // Does nothing when no ads manager is loaded.
            adsManager.skip();
        }
    }

    @Override
    public void updatePlayerView(View playerView, Surface surface) {
        // Both are stored before the view is reattached, so a later switchPlayers uses the new
        // view and surface.
        this.playerView = playerView;
        this.surface = surface;
        setSurfaceView();
    }

    /**
     * IMA のオブジェクトを生成するためのインターフェイスです。
     */
    public interface ImaFactory {

        AdDisplayContainer createAdDisplayContainer();

        AdsLoader createAdsLoader(Context context, ImaSdkSettings imaSdkSettings, AdDisplayContainer adDisplayContainer);

        AdsRenderingSettings createAdsRenderingSettings();

        AdsRequest createAdsRequest();

        ImaSdkSettings createImaSdkSettings();
    }

    /**
     * ima に移譲している Factory のデフォルト実装です。
     */
    static final class DefaultImaFactory implements ImaFactory {

        @Override
        public AdDisplayContainer createAdDisplayContainer() {
            return ImaSdkFactory.getInstance().createAdDisplayContainer();
        }

        @Override
        public AdsLoader createAdsLoader(Context context,
                                         ImaSdkSettings imaSdkSettings,
                                         AdDisplayContainer adDisplayContainer) {
            return ImaSdkFactory.getInstance().createAdsLoader(context, imaSdkSettings, adDisplayContainer);
        }

        @Override
        public AdsRenderingSettings createAdsRenderingSettings() {
            return ImaSdkFactory.getInstance().createAdsRenderingSettings();
        }

        @Override
        public AdsRequest createAdsRequest() {
            return ImaSdkFactory.getInstance().createAdsRequest();
        }

        @Override
        public ImaSdkSettings createImaSdkSettings() {
            return ImaSdkFactory.getInstance().createImaSdkSettings();
        }
    }

    /**
     * IMA の SDK から呼ばれるインターフェイスをまとめたクラスです。
     * 広告の読み込み結果やイベントを受け取り、広告プレイヤーで再生します。
     */
    final class ComponentListener implements VideoAdPlayer,
            ContentProgressProvider,
            AdErrorEvent.AdErrorListener,
            AdsLoader.AdsLoadedListener,
            AdEvent.AdEventListener {

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            // An unknown ad duration is reported as not ready rather than as a negative progress.
            long adDuration = adPlayer.getDuration();
            return adDuration == C.TIME_UNSET
                    ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    : new VideoProgressUpdate(adPlayer.getCurrentPosition(), adDuration);
        }

        @Override
        public VideoProgressUpdate getContentProgress() {
            if (contentTimeline == null) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            long contentPositionMs = PlayerWrapper.getContentPeriodPositionMs(videoPlayer, contentTimeline, period);
            // Maps C.TIME_UNSET to -1 and passes every other duration as it is.
            return new VideoProgressUpdate(contentPositionMs, contentDurationMs == C.TIME_UNSET ? -1 : contentDurationMs);
        }

        @Override
        public int getVolume() {
            a0 player = videoPlayer;
            // Reports the volume of the content player even during ads; a volume of 0.555 becomes
            // 55 because the cast truncates.
            t.a singleAudioComponent = player.k();
            if (singleAudioComponent != null) {
                return (int) (singleAudioComponent.getVolume() * 100f);
            }
            // Iterate over renderers looking for an audio renderer with a non-null track selection.
            com.google.android.exoplayer2.trackselection.g trackSelections = player.j();
            // The loop stops at whichever is smaller, the renderer count or the selection count.
            for (int i = 0; i < player.h() && i < trackSelections.a; i++) {
                if (player.getRendererType(i) == 1 && trackSelections.a(i) != null) {
                    return 100;
                }
            }
            return 0;
        }

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            // The loading flag is cleared before the checks, so it drops even when no ad media
            // gets loaded.
            if (streaksAdListener != null) {
                streaksAdListener.onAdLoadingChanged(false, 1);
            }
            if (adsManager == null || adParams == null) return;
            Uri adUri = Uri.parse(adMediaInfo.getUrl());
            adPlayer.a(mediaSourceFactory.createMediaSource(adUri));
        }

        @Override
        public void onAdError(AdErrorEvent event) {
            handleAdError(event);
        }

        @Override
        public void onAdEvent(AdEvent event) {
            // Events that arrive after releaseAdsManager are dropped.
            if (adsManager == null) return;
            handleAdEvent(event);
            // Converted events reach the ad listener only when adParams asks for them, tagged with
            // the roll of the last request.
            if (streaksAdListener != null && (adParams != null && adParams.needAdEventCallback)) {
                streaksAdListener.onAdEvent(STRAdUtil.convertImaAd(event, currentAdRoll));
            }
        }

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
            // A manager answering some other request is destroyed and never stored.
            if (!c0.a(userRequestContext, adsManagerLoadedEvent.getUserRequestContext())) {
                adsManager.destroy();
                return;
            }
            AdsRenderingSettings ars = getAdsRenderingSettings();
            // 広告設定がない場合は何もしない
            if (ars == null) return;
            CompositeVideoPlayer.this.adsManager = adsManager;
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
            if (imaAdEventListener != null) {
                adsManager.addAdEventListener(imaAdEventListener);
            }
            adsManager.init(ars);
            adsManager.start();
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            // A pause is ignored once the ad is stopped, so the state never goes from 0 to 2.
            if (adPlaybackState == 0) return;
            adPlaybackState = 2;
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onPause(adMediaInfo);
            }
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            // The subclass handles the media before the state changes, so it still sees the
            // previous adPlaybackState.
            handleAdMedia(adMediaInfo);
            final int prevAdPlaybackState = adPlaybackState;
            adPlaybackState = 1;
            // Coming from 0, this is a new ad: the media is stored and callbacks get onPlay.
            // Coming from 1 or 2, callbacks get onResume and the stored media is kept.
            if (prevAdPlaybackState == 0) {
                currentAdMediaInfo = adMediaInfo;
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onPlay(adMediaInfo);
                }
            } else {
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onResume(adMediaInfo);
                }
            }
        }

        @Override
        public void release() {
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            // Resets only the state; currentAdMediaInfo keeps the last ad, so the next playAd is
            // treated as a new play.
            adPlaybackState = 0;
        }
    }

    /**
     * 広告の再生状態 (0: なし, 1: 再生中, 2: 一時停止) を表します。
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface ImaAdState {}

    // region ***** ExoPlayer のイベントハンドリングの登録 *****
    /**
     * コンテンツ動画に対するイベントリスナーです。
     */
    private final t.b playerListener = new t.b() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 4: 再生終了
            if (playbackState == 4) {
                if (contentTimeline != null && !contentEnded) {
                    long contentPeriodPositionMs = PlayerWrapper.getContentPeriodPositionMs(videoPlayer, contentTimeline, period);
                    // Counts as complete when the duration is unknown or non-positive, when the
                    // position is not positive, or when the position plus
                    // THRESHOLD_END_OF_CONTENT_MS reaches the duration.
                    boolean isCompleted = contentDurationMs <= 0 || contentPeriodPositionMs <= 0 || (contentPeriodPositionMs + THRESHOLD_END_OF_CONTENT_MS) >= contentDurationMs;
                    if (isCompleted) {
                        // IMA is told before the subclass hook runs, and the flag is set last so
                        // that later ended states skip this block.
                        if (adsLoader != null) {
                            adsLoader.contentComplete();
                        }
                        onContentComplete();
                        contentEnded = true;
                    }
                }
                // If the ad state is still 1 when content ends, control moves to the ad player and
                // it plays.
                if (adPlaybackState == 1) {
                    switchPlayers(true, true);
                }
            // 3: 再生準備完了
            } else if (playbackState == Player.STATE_READY) {
                // Only content readiness with a play request outside ad mode reaches the hook,
                // with false meaning not the ad player.
                if (!isPlayingAd() && playWhenReady) {
                    onPlaybackReady(false);
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (contentTimeline != null) {
                long contentPosition = PlayerWrapper.getContentPeriodPositionMs(videoPlayer, contentTimeline, period);
                // With contentEnded set, a position of 30,000 in 60,000 of content clears the
                // flag, so the next end is reported again.
                if (contentEnded && contentPosition < contentDurationMs) {
                    // 再生位置が終端より前に戻された場合に再生完了フラグを下げます。
                    contentEnded = false;
                }
            }
        }

        @Override
        public void onTimelineChanged(b0 timeline, int reason) {
            // Every content timeline change refreshes the window start and the duration.
            setContentTimeline(timeline, reason);
        }
    };

    /**
     * 広告プレイヤーに対するイベントリスナーです。
     */
    private final t.b adPlayerListener = new t.b() {
        //バッファ中フラグ
        private boolean isBuffering = false;

        @Override
        public void onPlayerError(StreaksExoPlaybackException error) {
            // Errors from the ad player are only reported while an ad media is known.
            if (currentAdMediaInfo == null) return;
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onError(currentAdMediaInfo);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 1: アイドル, 2: バッファ中, 3: 再生準備完了, 4: 再生終了
            if (playbackState == Player.STATE_READY) {
                // Readiness always sets playerReady, but the subclass hook runs only when play is
                // requested.
                playerReady = true;
                if (playWhenReady) {
                    onPlaybackReady(true);
                }
            } else if (playbackState == 1
                    || playbackState == 4) {
                playerReady = false;
            }

            // Buffering and ended reach the IMA callbacks only while an ad media is stored.
            if (currentAdMediaInfo != null) {
                if (playbackState == Player.STATE_BUFFERING) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        callbacks.get(i).onBuffering(currentAdMediaInfo);
                    }
                } else if (playbackState == 4) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        callbacks.get(i).onEnded(currentAdMediaInfo);
                    }
                }
            }

            // Sends a notice only on a change: the states 2, 2, 3 give one true on entering
            // buffering and one false on leaving it.
            if (playbackState == Player.STATE_BUFFERING) {
                if (!isBuffering) {
                    isBuffering = true;
                    if (streaksAdListener != null) {
                        streaksAdListener.onAdLoadingChanged(true, 2);
                    }
                }
            } else {
                if (isBuffering) {
                    if (streaksAdListener != null) {
                        streaksAdListener.onAdLoadingChanged(false, 2);
                    }
                }
                isBuffering = false;
            }

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onTimelineChanged(b0 timeline, int reason) {
        }
    };
    // endregion
}
