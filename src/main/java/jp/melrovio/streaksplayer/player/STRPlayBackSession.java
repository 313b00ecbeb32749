/*
 * Runs one playback session. It builds a player, or a content player paired with an ad player,
 * from PlayerParams, turns the current STRSource into a media source with optional DRM, ad
 * insertion and HLS tag scanning, and converts player, ad, DRM and load callbacks into
 * STRPlayerListener calls and LifecycleEvent notifications. Calls are expected on the Looper given
 * to the constructor; the Handler on that looper also carries the delayed reload message, the
 * buffering-timeout message and the live-position poll. The usual order is setMedia, then
 * optionally setAdParams, setPlaybackParams and initializePlayer, then prepareSource, which
 * creates a player from the stored or default params if none exists. Playback errors pass through
 * one chain (behind-live-window reload, timed reconnect, fallback to the media's next source)
 * before an error event is sent. releasePlayer(false) tears down the player but keeps listeners
 * and settings for a rebuild, while releaseAll also drops those and the ads loader.
 */
package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.analytics.f;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.drm.StreaksDefaultDrmSessionManager;
import com.google.android.exoplayer2.e;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.StreaksBehindLiveWindowException;
import com.google.android.exoplayer2.source.ads.StreaksAdsMediaSource;
import com.google.android.exoplayer2.source.h;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.source.o;
import com.google.android.exoplayer2.source.smoothstreaming.d;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.c;
import com.google.android.exoplayer2.trackselection.g;
import com.google.android.exoplayer2.util.c0;
import com.google.android.exoplayer2.video.j;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melrovio.streaksplayer.dash.STRDefaultDashChunkSource;
import jp.melrovio.streaksplayer.download.db.STRKeyData;
import jp.melrovio.streaksplayer.download.db.STRMediaData;
import jp.melrovio.streaksplayer.drm.OfflineLicenseDataSource;
import jp.melrovio.streaksplayer.enums.DeliveryMethod;
import jp.melrovio.streaksplayer.enums.DrmType;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.hls.HlsTagSession;
import jp.melrovio.streaksplayer.hls.STRHlsTagSearcher;
import jp.melrovio.streaksplayer.imaad.AdEventListener;
import jp.melrovio.streaksplayer.vast.STRAdLoadException;
import jp.melrovio.streaksplayer.imaad.STRAdsLoader;
import jp.melrovio.streaksplayer.imaad.STRAdListener;
import jp.melrovio.streaksplayer.model.DashSkipOption;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.model.STREPGEvent;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.monitor.DefaultInfoAdapter;
import jp.melrovio.streaksplayer.monitor.MonitorDelegate;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;
import jp.melrovio.streaksplayer.monitor.ProgressListener;
import jp.melrovio.streaksplayer.streaks_api.EPGCheckerImpl;
import jp.melrovio.streaksplayer.streaks_api.TracksChecker;
import jp.melrovio.streaksplayer.streaks_api.TracksCheckerImpl;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;
import jp.melrovio.streaksplayer.subtitle.STRSubtitleView;
import jp.melrovio.streaksplayer.trackselection.TrackSelectionHelper;
import jp.melrovio.streaksplayer.util.STRPlayerUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * Implements PlaybackParamAdapter so the PlayerDataSourceProvider built in the constructor with
 * this session can obtain PlaybackParams from getPlaybackParams, and Handler.Callback so the
 * session's own Handler delivers MSG_RELOAD and MSG_BUFFERING_TIMEOUT to handleMessage.
 */
public class STRPlayBackSession
    implements PlayerDataSourceProvider.PlaybackParamAdapter, Handler.Callback {
  /**
   * Live-edge distance in seconds at normal speed; updateLiveEdgeThresholds multiplies it by the
   * current speed, so 15 s at 2.0x becomes a 30000 ms threshold.
   */
  public static final long DEFAULT_REACH_LIVE_EDGE_THRESHOLD_S = 15L;
  /**
   * Codes for the two delayed messages handled in handleMessage. At most one copy of each is
   * pending at a time, because scheduleReconnect removes an existing reload and
   * scheduleBufferingTimeout returns when a timeout is already queued.
   */
  private static final int MSG_BUFFERING_TIMEOUT = 452467002;
  private static final int MSG_RELOAD = 452467001;
  public static final String TAG = STRPlayBackSession.class.getSimpleName();
  private final Context context;
  private final Handler handler;
  private final String playerInstanceId;
  private final String userAgent;
  /**
   * One-shot completion flags: checkContentComplete and checkAllComplete set them so
   * CONTENT_COMPLETE and ALL_COMPLETE are sent once, and only the reset methods called after a
   * position discontinuity clear them, when the wrapper's canResetCompleteFlag allows it.
   */
  boolean contentComplete;
  boolean allComplete;
  private HlsTagSession hlsTagSession;
  /**
   * Set by the first rendered frame from either the content or the ad player, so READY is sent
   * once per session; only a full releasePlayer(true) clears it.
   */
  private boolean ready;
  /**
   * Duration cached in onTimelineChanged. The live-edge logic in pollLivePosition and getLiveState
   * acts only while it is positive, so it stays inactive until a non-empty timeline has arrived.
   */
  private long durationMs;
  /**
   * Behind-live-window reloads since the last STATE_READY; handleLiveBehindError keeps reloading
   * while this is at most 3.
   */
  private int liveBehindRetries;
  private PlayerParams playerParams;
  private PlayerWrapper playerWrapper;
  private com.google.android.exoplayer2.source.ads.b adsLoader;
  private b0 timeline;
  private STRMedia media;
  private AdParams adParams;
  private PlaybackParams playbackParams;
  private STRSource source;
  private boolean threadWarningShown;
  /**
   * Resume state for the next prepareSource: first is playWhenReady and second is a position in
   * ms, where a negative value means fall back to startPositionMs. prepareSource consumes it and
   * releasePlayer clears it.
   */
  private Pair<Boolean, Long> pendingResume;
  private final CopyOnWriteArrayList<STRPlayerListener> playerListeners;
  /**
   * Speed saved when pollLivePosition drops to 1.0x near the live edge and restored once far
   * enough behind; 0 means nothing is saved.
   */
  private float savedSpeed;
  /**
   * Last known speed, set by setupPlayerPair and onPlaybackParametersChanged; it drives the edge
   * slow-down and the poll interval.
   */
  private float playbackSpeed;
  private float volume;
  private TracksCheckerImpl tracksChecker;
  /**
   * Delay before a BUFFERING_TIMEOUT event, copied from PlayerParams.bufferingTimeoutMillis on
   * each player build.
   */
  private long bufferingTimeoutMs;
  private EPGCheckerImpl epgPoller;
  private final CopyOnWriteArrayList<StreaksApiCallback.EPGCallback> epgCallbacks =
      new CopyOnWriteArrayList<>();
  /**
   * Scratch timeline objects handed to the wrapper's completion checks and to
   * STRPlayerUtil.updateAdStatus on every call.
   */
  private final b0.b period;
  private final b0.c window;
  /**
   * Reconnect budget: scheduleReconnect queues a reload while retryCount is below maxRetries, each
   * after retryDelayMs; STATE_READY resets retryCount to 0.
   */
  private int maxRetries;
  private int retryCount;
  private long retryDelayMs;
  /**
   * Ad tag URI the current adsLoader was built for; a different URI in AdParams makes
   * wrapWithAdMediaSource release the loader and build a new one.
   */
  private String lastAdTagUrl;
  /**
   * Live-edge distances in ms. Being within reachLiveEdgeThresholdMs of the end counts as at the
   * edge, and being within liveEdgeMarginMs forces 1.0x. Both scale with speed and are 0 for
   * non-live content.
   */
  private long reachLiveEdgeThresholdMs;
  private long liveEdgeMarginMs;
  /**
   * Makes onReachToLiveEdge fire once per approach; it clears when the position falls back outside
   * the threshold and on each prepareSource.
   */
  private boolean reachedLiveEdge;
  /**
   * Played time carried over a behind-live reload and added to the analytics total in
   * getTotalPlayedMs; releasePlayer sets it back to 0.
   */
  private long playedOffsetMs;
  private MonitorDelegate monitorCollector;
  /**
   * Receivers of wall-clock timing from play, pause and seekTo; holds the default monitor
   * collector when it is enabled.
   */
  private final List<ProgressListener> monitorObservers;
  private StreaksDefaultDrmSessionManager<com.google.android.exoplayer2.drm.g>
      drmSessionManager;
  private com.google.android.exoplayer2.upstream.j bandwidthMeter;
  private TrackSelectionHelper trackSelectionHolder;
  private SubtitleHelper subtitleHelper;
  private STRSubtitleView subtitleView;
  private final PlayerDataSourceProvider dataSourceProvider;
  /**
   * The live-position poll kept as one Runnable instance, so removeCallbacks in cancelPositionPoll
   * can find and drop the pending copy.
   */
  private final Runnable positionPollTask;
  /**
   * Content video callbacks: relays size changes to listeners and sends READY on the first
   * rendered frame only, sharing the ready flag with adVideoListener so whichever player renders
   * first triggers it.
   */
  private final j videoListener =
      new j() {
            @Override
            public void onRenderedFirstFrame() {
              if (!ready) {
                notifyLifecycleEvent(LifecycleEvent.READY);
                ready = true;
              }
              for (final STRPlayerListener listener : playerListeners) {
                listener.onRenderedFirstFrame();
              }
            }

            @Override
            public void onSurfaceSizeChanged(final int width,
                final int height) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onSurfaceSizeChanged(width, height);
              }
            }

            @Override
            public void onVideoSizeChanged(
                final int width,
                final int height,
                final int unappliedRotationDegrees,
                final float pixelWidthHeightRatio) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onVideoSizeChanged(
                    width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
              }
            }
          };
  /**
   * Main content player events, the hub for error recovery, state-to-lifecycle mapping, buffering
   * timeouts, completion checks and starting the live-position poll.
   */
  private final t.b playerEventListener =
      new t.b() {
            @Override
            public void onLoadingChanged(final boolean isLoading) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onLoadingChanged(isLoading);
              }
            }

            @Override
            public void onPlayerError(
                final StreaksExoPlaybackException error) {
              // Recovery steps run in order and stop at the first one that takes over: behind-live
              // reload, timed reconnect for retryable errors, silence during an ad, then fallback
              // to the next source. Only when all of them decline are the lifecycle event and
              // onPlayerError sent.
              final Throwable cause = error.getCause();
              if (cause instanceof StreaksBehindLiveWindowException) {
                handleLiveBehindError();
                return;
              }

              if (STRUtil.isRetryableError(error)
                  && scheduleReconnect()) {
                return;
              }
              // An error during an ad that no reconnect took over returns here with no fallback
              // and no listener call.
              if (isPlayingAd()) {
                // 広告はフォールバック無し
                return;
              }

              if (fallbackToNextSource()) {
                // フォールバックに成功した場合はエラーを通知しない
                return;
              }

              final LifecycleEvent event;
              // The error's integer type picks the event: 0 gives SOURCE_ERROR, 1 RENDERER_ERROR,
              // 4 OUT_OF_MEMORY_ERROR, 5 DRM_ERROR, 6 LICENSE_ERROR.
              final int type = error.a;
              switch (type) {
                case 0:
                  event = LifecycleEvent.SOURCE_ERROR;
                  break;
                case 1:
                  event = LifecycleEvent.RENDERER_ERROR;
                  break;
                case 5:
                  event = LifecycleEvent.DRM_ERROR;
                  break;
                case 6:
                  event = LifecycleEvent.LICENSE_ERROR;
                  break;
                case 4:
                  event = LifecycleEvent.OUT_OF_MEMORY_ERROR;
                  break;
                default:
                  // その他のエラーはERRORに寄せる
                  event = LifecycleEvent.ERROR;
              }
              notifyLifecycleEvent(event);

              for (final STRPlayerListener listener : playerListeners) {
                listener.onPlayerError(error);
              }

              // Drops any pending BUFFERING_TIMEOUT so it does not follow the error event.
              cancelBufferingTimeout();
            }

            @Override
            public void onPlayerStateChanged(
                final boolean playWhenReady,
                final int playbackState) {
              // Listeners get the raw state first, then the mapped lifecycle event.
              for (final STRPlayerListener listener : playerListeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
              }

              switch (playbackState) {
                case 1:
                  notifyLifecycleEvent(LifecycleEvent.IDLE);
                  break;

                case Player.STATE_BUFFERING:
                  // While buffering, completion is only checked when play is wanted; state 4
                  // always checks content and then overall completion before END.
                  if (playWhenReady) {
                    checkContentComplete();
                  }
                  notifyLifecycleEvent(LifecycleEvent.BUFFERING);
                  break;

                case Player.STATE_READY:
                  // Reaching READY ends a recovery episode: both retry counts reset, and
                  // startPositionMs is zeroed so a later prepareSource without a pendingResume
                  // starts at 0 instead of the original start.
                  liveBehindRetries = 0;
                  getPlaybackParams().startPositionMs(0L);
                  notifyLifecycleEvent(playWhenReady ? LifecycleEvent.PLAY : LifecycleEvent.PAUSE);
                  resetReconnectCounter();
                  break;

                case 4:
                  checkContentComplete();
                  checkAllComplete();
                  notifyLifecycleEvent(LifecycleEvent.END);
                  break;
                default:
                  break;
              }

              // バッファリングタイムアウトタスクのスケジューリング
              if (playbackState == Player.STATE_BUFFERING) {
                // Because scheduleBufferingTimeout returns when a timeout is already queued,
                // repeated BUFFERING reports do not restart the countdown.
                scheduleBufferingTimeout();
              } else {
                cancelBufferingTimeout();
              }

              // 位置ポーリングの開始
              if (playWhenReady
                  && (playbackState == Player.STATE_BUFFERING
                  || playbackState == Player.STATE_READY)) {
                // The poll is restarted whenever play is wanted in BUFFERING or READY;
                // pollLivePosition exits at once for non-live content.
                pollLivePosition();
              }
            }

            @Override
            public void onPositionDiscontinuity(
                final int reason) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onPositionDiscontinuity(reason);
              }

              // After the jump, the timeout restarts from now if the content player is still in
              // STATE_BUFFERING.
              cancelBufferingTimeout();
              if (playerWrapper.getVideoPlayer().f() == Player.STATE_BUFFERING) {
                scheduleBufferingTimeout();
              }
              // Completion is checked before the resets, so a jump onto the end can still raise
              // CONTENT_COMPLETE; the flags clear only when canResetCompleteFlag agrees for the
              // new position.
              checkContentComplete();
              resetContentCompleteFlag();
              resetAllCompleteFlag();
              notifyAdStatusChanged();
            }

            @Override
            public void onSeekProcessed() {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onSeekProcessed();
              }
            }

            @Override
            public void onTimelineChanged(
                final b0 newTimeline, final int reason) {
              notifyLifecycleEvent(LifecycleEvent.TIMELINE_UPDATE);
              // The cached timeline feeds the completion checks; duration and ad status are
              // refreshed only when newTimeline.a() is positive.
              timeline = newTimeline;
              if (0 < newTimeline.a()) {
                durationMs = getDuration();
                checkContentComplete();
                notifyAdStatusChanged();
              }
            }

            @Override
            public void onTracksChanged(
                final x trackGroupArray,
                final g trackSelections) {
              // A null array is dropped; otherwise listeners get it converted to
              // STRTrackGroupArray.
              if (trackGroupArray == null) {
                return;
              }
              final STRTrackGroupArray streaksTrackGroupArray =
                  STRUtil.convertTrackGroupArray(trackGroupArray);
              for (final STRPlayerListener listener : playerListeners) {
                listener.onTracksChanged(streaksTrackGroupArray);
              }
            }
          };
  /**
   * Ad player events: each state change refreshes the ad status sent to listeners, and errors,
   * discontinuities and timelines are ignored here; ad errors reach listeners through
   * adAnalyticsListener.
   */
  private final t.b adPlayerEventListener =
      new t.b() {
            @Override
            public void onPlayerError(
                final StreaksExoPlaybackException error) {}

            @Override
            public void onPlayerStateChanged(
                final boolean playWhenReady,
                final int playbackState) {
              notifyAdStatusChanged();
            }

            @Override
            public void onPositionDiscontinuity(final int reason) {}

            @Override
            public void onTimelineChanged(
                final b0 timeline, final int reason) {}
          };
  /**
   * Same relays as videoListener for the ad player, so READY can come from an ad frame rendered
   * before any content frame.
   */
  private final j adVideoListener =
      new j() {
            @Override
            public void onRenderedFirstFrame() {
              if (!ready) {
                notifyLifecycleEvent(LifecycleEvent.READY);
                ready = true;
              }
              for (final STRPlayerListener listener : playerListeners) {
                listener.onRenderedFirstFrame();
              }
            }

            @Override
            public void onSurfaceSizeChanged(final int width, final int height) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onSurfaceSizeChanged(width, height);
              }
            }

            @Override
            public void onVideoSizeChanged(
                final int width,
                final int height,
                final int unappliedRotationDegrees,
                final float pixelWidthHeightRatio) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onVideoSizeChanged(
                    width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
              }
            }
          };
  /**
   * Ad player analytics: errors, state changes and discontinuities are forwarded as the onAd*
   * listener calls; format and load events are ignored.
   */
  private final com.google.android.exoplayer2.analytics.b adAnalyticsListener =
      new com.google.android.exoplayer2.analytics.b() {
            @Override
            public void onDecoderInputFormatChanged(
                  final com.google.android.exoplayer2.analytics.b.a eventTime,
                  final int trackType,
                  final StreaksFormat format) {
              // do nothing
            }

            @Override
            public void onLoadCompleted(
                    final com.google.android.exoplayer2.analytics.b.a eventTime,
                    final n.b loadEventInfo,
                    final n.c mediaLoadData) {

            }

            @Override
            public void onLoadError(
                    final com.google.android.exoplayer2.analytics.b.a eventTime,
                    final n.b loadEventInfo,
                    final n.c mediaLoadData,
                    final IOException error,
                    final boolean wasCanceled) {

            }

            @Override
            public void onPlayerError(
                final com.google.android.exoplayer2.analytics.b.a eventTime,
                final StreaksExoPlaybackException error) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onAdPlayerError(error);
              }
            }

            @Override
            public void onPlayerStateChanged(
                final com.google.android.exoplayer2.analytics.b.a eventTime,
                final boolean playWhenReady,
                final int playbackState) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onAdPlayerStateChanged(playWhenReady, playbackState);
              }
            }

            @Override
            public void onPositionDiscontinuity(
                final com.google.android.exoplayer2.analytics.b.a eventTime, final int reason) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onAdPositionDiscontinuity(reason);
              }
            }
          };
  /**
   * DRM key results become onLoadFailed or onLoadSucceed keyed by content URL; a null URL, or a
   * null error on failure, is dropped. setupDrm registers it with the session handler.
   */
  private final com.google.android.exoplayer2.drm.b drmEventListener =
      new com.google.android.exoplayer2.drm.b() {
            @Override
            public void onDrmKeyLoadFailed(final String contentUrl, final Exception error) {
              if (contentUrl == null || error == null) {
                return;
              }
              for (final STRPlayerListener listener : playerListeners) {
                listener.onLoadFailed(contentUrl, error);
              }
            }

            @Override
            public void onDrmKeysLoaded(final String contentUrl) {
              if (contentUrl == null) {
                return;
              }
              for (final STRPlayerListener listener : playerListeners) {
                listener.onLoadSucceed(contentUrl);
              }
            }
          };
  /**
   * Ad callbacks from the ads loader or the composite players, forwarded to listeners.
   */
  private final STRAdListener adEventListener =
      new STRAdListener() {
            @Override
            public void onAdChanged(
                  final boolean inAdGroup,
                  final int groupIndex,
                  final int adIndex) {
              for (final STRPlayerListener listener : playerListeners) {
                listener.onAdModeChanged(inAdGroup, groupIndex, adIndex);
              }
            }

            @Override
            public void onAdError(final StreaksAdsMediaSource.AdLoadException error) {
              for (final STRPlayerListener listener : playerListeners) {
                // Each ad load error goes out wrapped in STRAdLoadException, then overall
                // completion is rechecked, as an ALL_ADS_COMPLETED event also triggers.
                listener.onAdError(new STRAdLoadException(error));
              }
              checkAllComplete();
            }

            @Override
            public void onAdEvent(final STRAd ad) {
              if (ad != null && ad.getEventType() == STRAd.STRAdEventType.ALL_ADS_COMPLETED) {
                checkAllComplete();
              }

              for (final STRPlayerListener listener : playerListeners) {
                listener.onAdEvent(ad);
              }
            }

            @Override
            public void onAdLoadingChanged(final boolean isLoading, final int state) {
              // Posted to the handler inside notifyCsaiLoadingChanged, so listeners run on the
              // session looper.
              notifyCsaiLoadingChanged(isLoading, state);
            }
          };
  /**
   * HLS date-range metadata is posted to the session handler before listeners are called, so they
   * run on the session looper.
   */
  private HlsTagSession.HlsTagListener dateRangeListener =
      new HlsTagSession.HlsTagListener() {
            @Override
            public void onDateRangeDetect(STRMeta metadata) {
              handler.post(
                  () -> {
                    for (final STRPlayerListener listener : playerListeners) {
                      listener.onDetectMetadata(metadata);
                    }
                  });
            }
          };
  /**
   * Content analytics: forwards format and load results, and its getPlaybackStats supplies the
   * total read by getTotalPlayedMs.
   */
  private final f analyticsListener =
      new f(false, null) {
            @Override
            public void onDecoderInputFormatChanged(
                final com.google.android.exoplayer2.analytics.b.a eventTime,
                final int trackType,
                final StreaksFormat format) {
              // Track type 2 goes to onVideoInputFormatChanged and 1 to onAudioInputFormatChanged;
              // other types are not forwarded.
              if (trackType == 2) {
                for (final STRPlayerListener listener : playerListeners) {
                  listener.onVideoInputFormatChanged(format);
                }
              } else if (trackType == 1) {
                for (final STRPlayerListener listener : playerListeners) {
                  listener.onAudioInputFormatChanged(format);
                }
              }
            }

            @Override
            public void onLoadCompleted(final com.google.android.exoplayer2.analytics.b.a eventTime,
                                        final n.b loadEventInfo, final n.c mediaLoadData) {
              if (loadEventInfo.b != null) {
                for (final STRPlayerListener listener : playerListeners) {
                  listener.onLoadSucceed(loadEventInfo.b.toString());
                }
              }
            }

            @Override
            public void onLoadError(
                final com.google.android.exoplayer2.analytics.b.a eventTime,
                final n.b loadEventInfo,
                final n.c mediaLoadData,
                IOException error,
                final boolean wasCanceled) {
              if (loadEventInfo.b == null || error == null) {
                return;
              }
              // Ad load failures are rewrapped as STRAdLoadException before onLoadFailed, matching
              // what adEventListener sends for ad errors.
              if (error instanceof StreaksAdsMediaSource.AdLoadException) {
                error = new STRAdLoadException((StreaksAdsMediaSource.AdLoadException) error);
              }
              for (final STRPlayerListener listener : playerListeners) {
                listener.onLoadFailed(loadEventInfo.b.toString(), error);
              }
            }

            @Override
            public void onPlaybackParametersChanged(
                final com.google.android.exoplayer2.analytics.b.a eventTime,
                final s playbackParameters) {
              // Thresholds are recomputed from the wrapper's current speed, then the new speed is
              // cached for the live-position poll.
              updateLiveEdgeThresholds();
              playbackSpeed = playbackParameters.b;
              notifyLifecycleEvent(LifecycleEvent.PLAYBACK_PARAMETER_CHANGE);
            }

            @Override
            public void onVolumeChanged(
                final com.google.android.exoplayer2.analytics.b.a eventTime, final float volume) {
              STRPlayBackSession.this.volume = volume;
              notifyLifecycleEvent(LifecycleEvent.VOLUME_CHANGE);
            }
          };
  /**
   * CompositeSSAIPlayer reports when its setup is done; the media it returns replaces the current
   * one and prepareSource runs again, now past the needSetUp step.
   */
  private final CompositeSSAIPlayer.SsaiPlayerListener ssaiListener =
      new CompositeSSAIPlayer.SsaiPlayerListener() {
        @Override
        public void onSetupFinish(final STRMedia media) {
          setMedia(media);
          prepareSource();
        }

        @Override
        public void onSsaiExpired() {
          notifyLifecycleEvent(LifecycleEvent.SSAI_SESSION_INVALID);
        }
      };
  /**
   * Text cues go to the optional subtitle view; createVideoPlayerPair attaches this to every
   * player it builds.
   */
  private com.google.android.exoplayer2.text.j textOutputListener =
      new com.google.android.exoplayer2.text.j() {
            @Override
            public void onCues(List<com.google.android.exoplayer2.text.b> cues) {
              if (subtitleView != null) {
                subtitleView.setCues(cues);
              }
            }
          };

  /**
   * The live-edge defaults equal what updateLiveEdgeThresholds gives at 1.0x (15000 and 5000 ms).
   * The Handler runs on the given looper, and every player created later is built on that same
   * looper.
   */
  STRPlayBackSession(
      final Context context,
      final Looper looper,
      final String userAgent,
      final String playerInstanceId,
      final boolean useDefaultCollector,
      final MonitorLoader.MonitorInfoAdapter playbackInfoAdapter) {
    this.retryCount = 0;
    this.lastAdTagUrl = null;
    this.durationMs = C.TIME_UNSET;
    this.reachLiveEdgeThresholdMs = 15000L;
    liveEdgeMarginMs = 5000L;
    reachedLiveEdge = false;
    playedOffsetMs = 0L;
    contentComplete = false;
    allComplete = false;
    liveBehindRetries = 0;
    threadWarningShown = false;

    this.context = context;
    this.userAgent = userAgent;
    ready = false;
    playerListeners = new CopyOnWriteArrayList<>();
    monitorObservers = new CopyOnWriteArrayList<>();
    this.playerInstanceId = playerInstanceId;
    handler = new Handler(looper, this);
    period = new b0.b();
    window = new b0.c();
    // 計測系の設定
    if (useDefaultCollector) {
      // With useDefaultCollector, one MonitorDelegate serves as both a player listener and a
      // progress observer; a null adapter is replaced by a DefaultInfoAdapter.
      final MonitorLoader.MonitorInfoAdapter infoAdapter;
      if (playbackInfoAdapter != null) {
        infoAdapter = playbackInfoAdapter;
      } else {
        infoAdapter = new DefaultInfoAdapter(context);
      }
      monitorCollector = new MonitorDelegate<>(context, infoAdapter, userAgent);
      playerListeners.addIfAbsent(monitorCollector);
      monitorObservers.add(monitorCollector);
    }
    dataSourceProvider = new PlayerDataSourceProvider(userAgent, context, this);
    positionPollTask = this::pollLivePosition;
  }

  @Override
  public PlaybackParams getPlaybackParams() {
    // Created lazily so callers always get a non-null PlaybackParams; a full releasePlayer drops
    // it and the next call makes a fresh default.
    if (playbackParams == null) {
      playbackParams = new PlaybackParams();
    }
    return playbackParams;
  }

  @Override
  public boolean handleMessage(final Message msg) {
    // MSG_RELOAD stores the current play state and content position in pendingResume and
    // re-prepares on the same player; unknown codes return false so the Handler handles them
    // itself.
    switch (msg.what) {
      case MSG_RELOAD:
        if (playerWrapper != null) {
          pendingResume =
              Pair.create(playerWrapper.getPlayWhenReady(), playerWrapper.getContentPosition());
          prepareSource();
        }
        break;
      case MSG_BUFFERING_TIMEOUT:
        notifyLifecycleEvent(LifecycleEvent.BUFFERING_TIMEOUT);
        break;
      default:
        return false;
    }
    return true;
  }

  @Deprecated
  boolean fallbackPlayback() {
    ensureMainThread();
    return fallbackToNextSource();
  }

  void addMonitorListener(final MonitorLoader.MonitorEventListener eventListener) {
    if (monitorCollector != null && eventListener != null) {
      monitorCollector.addEventListener(eventListener);
    }
  }

  /**
   * EPG取得登録。
   */
  void addEpgCallback(final StreaksApiCallback.EPGCallback callback) {
    // A duplicate callback is not added again; polling starts now only if a player and a linear
    // media with project and EPG ids exist, otherwise prepareSource starts it later.
    epgCallbacks.addIfAbsent(callback);
    startEpgPolling();
  }

  /**
   * 再生状態監視リスナー登録
   */
  void addPlayerListener(final STRPlayerListener listener) {
    // Posted, so the list changes on the session looper; a listener added from another thread gets
    // no events until the post runs.
    handler.post(() -> playerListeners.addIfAbsent(listener));
  }

  /**
   * @return 複合プレイヤーでは広告のposition、それ以外は現在のposition
   */
  long getAdOrContentPosition() {
    // For composite players the ad player's value is returned whether or not an ad is playing;
    // with no player the result is 0.
    ensureMainThread();
    long position;
    if (playerWrapper instanceof CompositeVideoPlayer) {
      position = ((CompositeVideoPlayer) playerWrapper).getAdCurrentPosition();
    } else {
      position = playerWrapper != null ? playerWrapper.getCurrentPosition() : 0L;
    }
    return position;
  }

  /**
   * @return 複合プレイヤーでは広告のduration、それ以外は現在のduration
   */
  long getAdOrContentDuration() {
    ensureMainThread();
    long duration;
    if (playerWrapper instanceof CompositeVideoPlayer) {
      duration = ((CompositeVideoPlayer) playerWrapper).getAdDuration();
    } else {
      duration = playerWrapper != null ? playerWrapper.getDuration() : 0L;
    }
    return duration;
  }

  /**
   * 動画再生位置。
   *
   * @return プレイヤーの保持する動画position(ms)
   */
  long getCurrentPosition() {
    ensureMainThread();
    return playerWrapper != null ? playerWrapper.getCurrentPosition() : 0L;
  }

  TracksChecker getTracksChecker() {
    ensureMainThread();
    // Built lazily and destroyed in releasePlayer, so a new instance appears after each player
    // teardown.
    if (tracksChecker == null) {
      tracksChecker = new TracksCheckerImpl();
    }
    return tracksChecker;
  }

  String getUserAgent() {
    ensureMainThread();
    return userAgent;
  }

  void removeEpgCallback(final StreaksApiCallback.EPGCallback callback) {
    // Leaves any running poller in place; releasePlayer is what destroys it.
    epgCallbacks.remove(callback);
  }

  void seekToDefaultPosition() {
    ensureMainThread();

    if (playerWrapper == null) {
      return;
    }
    playerWrapper.seekToDefaultPosition();
  }

  void removeMonitorListener(final MonitorLoader.MonitorEventListener eventListener) {
    if (monitorCollector == null) {
      return;
    }
    if (eventListener != null) {
      monitorCollector.removeEventListener(eventListener);
    }
  }

  /**
   * 再生状態監視リスナー登録解除
   */
  void removePlayerListener(final STRPlayerListener listener) {
    handler.post(() -> playerListeners.remove(listener));
  }

  void setAdParams(final AdParams adParams) {
    ensureMainThread();
    this.adParams = adParams;
  }

  /**
   * Like every setter below it, the value is stored in playerParams, so a rebuilt player keeps it,
   * and also applied to the current track selector so it takes effect at once; with neither
   * present the call has no effect.
   */
  void setViewportSize(
      final int viewportWidth,
      final int viewportHeight,
      final boolean viewportOrientationMayChange) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.viewportWidth = viewportWidth;
      playerParams.viewportHeight = viewportHeight;
      playerParams.isViewportEnabled = viewportOrientationMayChange;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(
          trackSelector
              .d()
              .a(viewportWidth, viewportHeight, viewportOrientationMayChange));
    }
  }

  void setPreferredAudioLanguage(final String preferredAudioLanguage) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.preferredAudioLanguage = preferredAudioLanguage;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().c(preferredAudioLanguage));
    }
  }

  /**
   * The media's current source becomes the active one; media must be non-null.
   */
  void setMedia(final STRMedia media) {
    ensureMainThread();
    this.media = media;
    this.source = media.getCurrentSource();
  }

  void setPlaybackParams(final PlaybackParams playbackParams) {
    ensureMainThread();
    this.playbackParams = playbackParams;
  }

  /**
   * Wraps the list in a new STRMedia, whose current source becomes active through setMedia.
   */
  void setSourceList(final ArrayList<STRSource> sources) {
    setMedia(new STRMedia(sources));
  }

  void setMaxBitrate(final int maxBitrate) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.maxBitrate = maxBitrate;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().d(maxBitrate));
    }
  }

  void setMinVideoBitrate(final int minVideoBitrate) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.minVideoBitrate = minVideoBitrate;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().e(minVideoBitrate));
    }
  }

  void setMaxAudioChannelCount(final int maxAudioChannelCount) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.maxAudioChannelCount = maxAudioChannelCount;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().c(maxAudioChannelCount));
    }
  }

  void setMaxAudioBitrate(final int maxAudioBitrate) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.maxAudioBitrate = maxAudioBitrate;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().b(maxAudioBitrate));
    }
  }

  void setVideoSizeLimit(final int maxVideoWidth, final int maxVideoHeight) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.maxVideoWidth = maxVideoWidth;
      playerParams.maxVideoHeight = maxVideoHeight;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(
          trackSelector.d().a(maxVideoWidth, maxVideoHeight));
    }
  }

  void setMinVideoSize(final int minVideoWidth, final int minVideoHeight) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.minVideoWidth = minVideoWidth;
      playerParams.minVideoHeight = minVideoHeight;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(
          trackSelector.d().b(minVideoWidth, minVideoHeight));
    }
  }

  void setAllowAudioCodecs(
      final List<String> allowAudioCodecs) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.allowAudioCodecs = allowAudioCodecs;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().a(allowAudioCodecs));
    }
  }

  void setPreferredTextLanguage(final String preferredTextLanguage) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.preferredTextLanguage = preferredTextLanguage;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().d(preferredTextLanguage));
    }
  }

  void setForceHighestSupportedBitrate(final boolean forceHighestSupportedBitrate) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().c(forceHighestSupportedBitrate));
    }
  }

  void setAllowNoTrack(final boolean allowNoTrack) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.allowNoTrack = allowNoTrack;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().b(allowNoTrack));
    }
  }

  void setForceLowestBitrate(final boolean forceLowestBitrate) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.forceLowestBitrate = forceLowestBitrate;
    }
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      final c trackSelector = playerWrapper.getTrackSelector();
      trackSelector.a(trackSelector.d().d(forceLowestBitrate));
    }
  }

  /**
   * EPGポーリング開始
   */
  private void startEpgPolling() {
    // At most one poller runs, and every precondition must hold, so repeated calls from
    // addEpgCallback and prepareSource do nothing once a poller exists.
    if (epgCallbacks.isEmpty()) {
      return;
    }
    if (this.epgPoller != null) {
      return;
    }
    final STRMedia media = getMedia();
    if (playerWrapper == null
        || media == null
        || !TextUtils.equals(media.getType(), "linear")
        || TextUtils.isEmpty(media.getProjectId())
        || TextUtils.isEmpty(getCurrentSource().getEpg())) {
      return;
    }
    // The poller reads position from the wrapper and reports through epgCallbackProxy, which fans
    // out to epgCallbacks; getRepeatedly gets a 30000 ms argument.
    epgPoller = new EPGCheckerImpl();
    epgPoller.setPositionProvider(playerWrapper);
    epgPoller.addCallback(epgCallbackProxy);
    final EPGSettings settings =
        new EPGSettings.Builder(context)
            .userAgent(userAgent)
            .projectId(media.getProjectId())
            .epgId(getCurrentSource().getEpg())
            .build();
    epgPoller.getRepeatedly(settings, 30000L);
  }

  private void notifyAdStatusChanged() {
    // DVR and SSAI composites report ad group times from getAdPositions via notifyLiveAdStatus;
    // other wrappers derive the status from the timeline via STRPlayerUtil.updateAdStatus, sent
    // only when at least one ad group exists.
    if (playerWrapper instanceof CompositeDVRVideoPlayer
        || playerWrapper instanceof CompositeSSAIPlayer) {
      final CompositeVideoPlayer compositePlayer = (CompositeVideoPlayer) playerWrapper;
      final long[][] adGroupTimesMs = compositePlayer.getAdPositions();
      if (adGroupTimesMs == null || adGroupTimesMs.length == 0) {
        return;
      }
      for (final STRPlayerListener listener : playerListeners) {
        listener.notifyLiveAdStatus(adGroupTimesMs);
      }
    } else {
      final STRPlayerUtil.AdStatus adStatus =
          STRPlayerUtil.updateAdStatus(playerWrapper, window, period);
      if (adStatus == null || 0 >= adStatus.adGroupCount) {
        return;
      }
      for (final STRPlayerListener listener : playerListeners) {
        listener.notifyAdStatus(
            adStatus.adGroupTimesMs, adStatus.playedAdGroups, adStatus.adGroupCount);
      }
    }
  }

  /**
   * コンテンツ全体の完了判定
   */
  private void checkAllComplete() {
    if (playerWrapper == null) {
      return;
    }
    if (allComplete) {
      return;
    }
    // Overall completion needs the content player in state 4, the value mapped to END above, and
    // for composites a post-roll code of -1 or 3.
    if (playerWrapper.getVideoPlayer().f() != 4) {
      return;
    }
    if (playerWrapper instanceof CompositeVideoPlayer) {
      final CompositeVideoPlayer compositePlayer = (CompositeVideoPlayer) playerWrapper;
      final int code = compositePlayer.isPostRollFinished();
      if (!(code == -1
          || code == 3)) {
        return;
      }
    }
    allComplete = true;
    notifyLifecycleEvent(LifecycleEvent.ALL_COMPLETE);
  }

  /**
   * 本編の完了判定
   */
  private void checkContentComplete() {
    if (playerWrapper == null) {
      return;
    }
    if (contentComplete) {
      return;
    }
    // The wrapper decides from the cached timeline whether content has finished; the flag then
    // blocks repeat events.
    if (playerWrapper.isContentComplete(timeline, period)) {
      contentComplete = true;
      notifyLifecycleEvent(LifecycleEvent.CONTENT_COMPLETE);
    }
  }

  /**
   * シーク、位置不連続系のイベント後、本編平常時に完了フラグをリセットする
   */
  private void resetAllCompleteFlag() {
    if (playerWrapper == null) {
      return;
    }
    if (!allComplete) {
      return;
    }
    // Only an already-set flag is reconsidered; the wrapper decides from the cached timeline
    // whether the position is back in normal content.
    final boolean canReset = playerWrapper.canResetCompleteFlag(timeline, period);
    if (canReset) {
      allComplete = false;
    }
  }

  /**
   * シーク、位置不連続系のイベント後、本編平常時に完了フラグをリセットする
   */
  private void resetContentCompleteFlag() {
    if (playerWrapper == null) {
      return;
    }
    if (!contentComplete) {
      return;
    }
    final boolean canReset = playerWrapper.canResetCompleteFlag(timeline, period);
    if (canReset) {
      contentComplete = false;
    }
  }

  /**
   * Clearing lastAdTagUrl makes the next wrapWithAdMediaSource build a new loader even for the
   * same URI.
   */
  private void releaseAdsLoader() {
    if (adsLoader != null) {
      adsLoader.release();
      adsLoader = null;
    }
    lastAdTagUrl = null;
  }

  private void releaseMonitor() {
    if (monitorCollector == null) {
      return;
    }
    monitorCollector.release();
    monitorCollector = null;
  }

  void stopMonitor() {
    if (monitorCollector == null) {
      return;
    }
    monitorCollector.start();
  }

  void finishMonitor() {
    if (monitorCollector == null) {
      return;
    }
    monitorCollector.flush();
  }

  private boolean scheduleReconnect() {
    // Example with maxRetries 2: the first two retryable errors queue reloads (retryCount 1, then
    // 2) and the third returns false, so recovery moves on to fallback. A pending reload is
    // replaced, so only one is queued and its delay restarts.
    if (maxRetries <= retryCount) {
      return false;
    }
    if (handler.hasMessages(MSG_RELOAD)) {
      handler.removeMessages(MSG_RELOAD);
    }
    retryCount++;
    handler.sendMessageDelayed(handler.obtainMessage(MSG_RELOAD), retryDelayMs);
    return true;
  }

  private void reconnectNow() {
    // Fires a pending reload now instead of after retryDelayMs; without a pending reload nothing
    // happens.
    if (!handler.hasMessages(MSG_RELOAD)) {
      return;
    }
    handler.removeMessages(MSG_RELOAD);
    handler.sendEmptyMessage(MSG_RELOAD);
  }

  private void updateLiveEdgeThresholds() {
    long thresholdMs = 0L;
    long marginMs = 0L;
    if (playerWrapper != null && playerWrapper.isLive()) {
      final float speed = playerWrapper.getSpeed();
      // Example: live at 1.5x gives a 22500 ms threshold and a 7500 ms margin. Non-live content or
      // no player gives 0 for both, which makes getLiveState return -1 and turns off the speed
      // clamp.
      thresholdMs = (long) (DEFAULT_REACH_LIVE_EDGE_THRESHOLD_S * speed * 1000.0f);
      marginMs = (long) (speed * 5.0f * 1000.0f);
    }
    reachLiveEdgeThresholdMs = thresholdMs;
    liveEdgeMarginMs = marginMs;
  }

  long getTotalPlayedMs() {
    ensureMainThread();
    // Analytics total plus any time carried over a behind-live reload; 0 when no stats exist.
    if (analyticsListener.getPlaybackStats() != null) {
      return analyticsListener.getPlaybackStats().a() + playedOffsetMs;
    }
    return 0L;
  }

  private void pollLivePosition() {
    // Cancelling first keeps at most one pending poll however often this is called.
    cancelPositionPoll();

    if (playerWrapper == null || !playerWrapper.isLive()) {
      return;
    }

    final long positionInMs = getCurrentPosition();
    final long remainingMs = durationMs - positionInMs;
    // Example at 2.0x: durationMs 120000 and position 112000 leave remainingMs 8000, under the
    // 10000 ms margin, so 2.0 is saved and speed set to 1.0. The resulting parameter change
    // shrinks the margin to 5000, and 2.0 comes back once remainingMs exceeds 20000.
    if (0L < durationMs) {
      final int liveState = getLiveState();
      if (liveState == 2) {
        // ライブエッジ到達は一度だけ通知する
        if (!reachedLiveEdge) {
          reachedLiveEdge = true;
          notifyReachToLiveEdge(remainingMs);
        }
      } else {
        reachedLiveEdge = false;
      }

      final long marginMs = liveEdgeMarginMs;
      if (0L < marginMs && remainingMs < marginMs) {
        // ライブエッジに近づいたら等速に戻す
        if (1.0f < playbackSpeed) {
          savedSpeed = playbackSpeed;
          setSpeed(1.0f);
        }
      } else if (savedSpeed != 0.0f
          && savedSpeed != playbackSpeed
          && remainingMs > marginMs * 4L) {
        // ライブエッジから十分離れたら元の速度に戻す
        setSpeed(savedSpeed);
        savedSpeed = 0.0f;
      }
    }

    // Rescheduling stops when not playing; onPlayerStateChanged restarts the poll on the next
    // play.
    if (!isPlaying()) {
      return;
    }

    // 再生速度に応じた間隔(500〜2000ms)で再確認する
    // Example: speed 1.0 gives 1000 ms and 2.0 gives 500. Speed 4.0 gives 250, raised to 500, and
    // 0.25 gives 4000, capped at 2000. A speed of 0 also ends at the 2000 ms cap.
    final long scaledIntervalMs = Math.max(500L, (long) (1f / playbackSpeed * 1000L));
    final long nextCheckInMs = Math.min(2000L, scaledIntervalMs);
    handler.postDelayed(positionPollTask, nextCheckInMs);
  }

  /**
   * Returns 2 within the threshold of the end, 1 further back, and -1 when duration or threshold
   * is not positive. Example: duration 60000, position 50000 and threshold 15000 leave 10000,
   * below 15000, so 2.
   */
  int getLiveState() {
    if (durationMs > 0L && reachLiveEdgeThresholdMs > 0L) {
      final long positionInMs = getCurrentPosition();
      if (durationMs - positionInMs < reachLiveEdgeThresholdMs) {
        return 2;
      }
      return 1;
    }
    return -1;
  }

  private void notifyReachToLiveEdge(final long remainingMs) {
    for (final STRPlayerListener listener : playerListeners) {
      listener.onReachToLiveEdge(remainingMs);
    }
  }

  private Pair<a0, c>
  setupPlayerPair(
      final PlayerParams params) {
    // A non-positive speed or pitch falls back to 1.0, so speed 0 becomes 1.0 and is cached as
    // playbackSpeed. Retry and buffering-timeout settings are copied here, so each rebuild takes
    // them from params again and overrides setMaxRetry.
    final Pair<a0, c> playerPair = createVideoPlayerPair(params);
    final a0 player = playerPair.first;
    // 再生速度
    final float speed = params.speed <= 0.0f ? 1.0f : params.speed;
    final float pitch = params.pitch <= 0.0f ? 1.0f : params.pitch;
    final s parameters = new s(speed, pitch);
    player.a(parameters);
    playbackSpeed = speed;

    maxRetries = params.retryCount;
    retryDelayMs = params.retryIntervalMs;
    bufferingTimeoutMs = params.bufferingTimeoutMillis;

    // A new TrackSelectionHelper per player; releasePlayer drops it, so selectTrackGroups does
    // nothing until the next build.
    trackSelectionHolder = new TrackSelectionHelper(player, playerPair.second);
    return playerPair;
  }

  void prepareSource() {
    ensureMainThread();
    // Stops here with the setMedia message when no media has been set.
    com.google.android.exoplayer2.util.a.a(
        media, "動画データがセットされていません。setMediaを使用してセットしてください。");

    final boolean autoPlay = getPlaybackParams().autoPlay;
    // SSAIはセットアップ完了後に改めて再生準備する
    if (playerWrapper instanceof CompositeSSAIPlayer) {
      final CompositeSSAIPlayer ssaiPlayer =
          (CompositeSSAIPlayer) playerWrapper;
      ssaiPlayer.setListener(ssaiListener);
      // When setup is still needed, setup runs and this returns; ssaiListener.onSetupFinish later
      // calls setMedia and prepareSource, which then passes this block.
      if (ssaiPlayer.needSetUp()) {
        ssaiPlayer.setup(media, userAgent, adParams, autoPlay);
        return;
      }
    }

    // 外部から引き継ぐ
    boolean playWhenReady = autoPlay;
    long positionInMs = getPlaybackParams().startPositionMs;
    // A complete pendingResume overrides autoPlay and, when its position is 0 or more,
    // startPositionMs; it is cleared even when incomplete, so it applies to one preparation only.
    if (pendingResume != null) {
      if (pendingResume.first != null
          && pendingResume.second != null) {
        playWhenReady = pendingResume.first;
        final long resumePositionMs = pendingResume.second;
        if (0L <= resumePositionMs) {
          positionInMs = resumePositionMs;
        }
      }
      pendingResume = null;
    }
    final String videoUrl;
    // Builds a player from the last PlayerParams, or defaults, when none exists, as after a
    // fallback released it.
    if (playerWrapper == null) {
      initializePlayer(null);
    }
    // With no source, nothing is prepared and any player created above stays idle.
    if (source == null) {
      return;
    }
    notifyCurrentMediaSet(source);
    // Offline files are read from the download path, or the app files dir when that is empty, as
    // <dir>/STRMovieFileDir/<assetId>/index.m3u8 for HLS or index.mpd for DASH; other methods keep
    // an empty filename, so the directory itself is used.
    if (media.isOfflinePlay()) {
      String filename = "";
      final DeliveryMethod deliveryMethod = source.getDeliveryMethod();
      switch (deliveryMethod) {
        case HLS:
          filename = "index.m3u8";
          break;
        case MPEG_DASH:
          filename = "index.mpd";
          break;
        default:
          break;
      }
      final String downloadPath =
          STRMediaData.getInstance().getDownloadPath(context, media.getAssetId());
      final String directory =
          (TextUtils.isEmpty(downloadPath) ? String.valueOf(context.getFilesDir()) : downloadPath)
              + "/STRMovieFileDir/"
              + media.getAssetId();
      videoUrl = new File(directory, filename).getPath();
    } else {
      videoUrl = media.getCurrentSource().getVideoUrl();
    }
    // createMediaSource sets up DRM first, so DRM errors and fallbacks can happen here before the
    // player is prepared.
    m mediaSource =
        createMediaSource(Uri.parse(videoUrl), source.getDeliveryMethod());
    startEpgPolling();
    // Only SinglePlayer gets client-side ad wrapping; a null wrap keeps the plain source. The ads
    // loader is bound to the player before prepare.
    if (playerWrapper instanceof SinglePlayer) {
      // 広告はここで差し込む
      final m wrappedSource = wrapWithAdMediaSource(mediaSource);
      if (wrappedSource != null) {
        mediaSource = wrappedSource;
      }
      if (adsLoader != null) {
        adsLoader.a(playerWrapper.getVideoPlayer());
      }
      playerWrapper.setPlayWhenReady(playWhenReady);
      playerWrapper.prepare(mediaSource);
      // The seek is always issued, so position 0 seeks to the start.
      playerWrapper.getVideoPlayer().seekTo(positionInMs);
    } else if (playerWrapper instanceof CompositeVideoPlayer) {
      // VOD composites receive playWhenReady through init, called after prepare and the seek.
      if (playerWrapper instanceof CompositeVODVideoPlayer) {
        final CompositeVODVideoPlayer vodPlayer =
            (CompositeVODVideoPlayer) playerWrapper;
        vodPlayer.prepare(mediaSource);
        vodPlayer.getVideoPlayer().seekTo(positionInMs);
        vodPlayer.init(adParams, playWhenReady);
      } else if (playerWrapper instanceof CompositeDVRVideoPlayer) {
        final CompositeDVRVideoPlayer dvrPlayer =
            (CompositeDVRVideoPlayer) playerWrapper;
        dvrPlayer.prepare(mediaSource);
        final a0 player = dvrPlayer.getVideoPlayer();
        // DVR and the generic composite branch seek only for positive positions and otherwise call
        // player.o().
        if (0L < positionInMs) {
          player.seekTo(positionInMs);
        } else {
          player.o();
        }
        dvrPlayer.init(adParams, playWhenReady);
      } else if (playerWrapper instanceof CompositeSSAIPlayer) {
        // SSAI got autoPlay in its setup call, so only prepare happens here.
        playerWrapper.prepare(mediaSource);
      } else {
        playerWrapper.setPlayWhenReady(playWhenReady);
        playerWrapper.prepare(mediaSource);
        final a0 player = playerWrapper.getVideoPlayer();
        if (0L < positionInMs) {
          player.seekTo(positionInMs);
        } else {
          player.o();
        }
      }
    }

    // Each preparation re-arms the one-shot live-edge notice and recomputes thresholds for the new
    // player.
    reachedLiveEdge = false;
    updateLiveEdgeThresholds();
  }

  void seekTo(final long positionInMs) {
    ensureMainThread();
    if (playerWrapper != null) {
      // Monitor observers get the target and wall-clock time before the seek; a pending reconnect
      // then fires at once, so a seek during the retry delay reloads immediately at the new
      // position.
      for (ProgressListener observer : monitorObservers) {
        observer.onRange(positionInMs, System.currentTimeMillis());
      }
      playerWrapper.seekTo(positionInMs);
    }
    reconnectNow();
  }

  boolean seekToUtc(final long positionInMs) {
    ensureMainThread();
    if (playerWrapper == null) {
      return false;
    }
    return playerWrapper.seekToUtc(positionInMs);
  }

  boolean isPlaying() {
    ensureMainThread();
    return playerWrapper != null && playerWrapper.isPlaying();
  }

  boolean isLive() {
    ensureMainThread();
    return playerWrapper != null && playerWrapper.isLive();
  }

  void play() {
    ensureMainThread();
    if (playerWrapper != null) {
      // Observers get onPlayhead on play and onTick on pause with wall-clock ms; before a player
      // exists the choice is stored as autoPlay for the next prepareSource.
      for (ProgressListener observer : monitorObservers) {
        observer.onPlayhead(System.currentTimeMillis());
      }
      playerWrapper.setPlayWhenReady(true);
    } else {
      getParamsOrDefault().autoPlay(true);
    }
  }

  void pause() {
    ensureMainThread();
    if (playerWrapper != null) {
      for (ProgressListener observer : monitorObservers) {
        observer.onTick(System.currentTimeMillis());
      }
      playerWrapper.setPlayWhenReady(false);
    } else {
      getParamsOrDefault().autoPlay(false);
    }
  }

  void setVolume(final float volume) {
    ensureMainThread();
    if (playerWrapper != null) {
      playerWrapper.setVolume(volume);
    }
  }

  void setSpeed(final float speed) {
    ensureMainThread();
    // Kept in playerParams too, so a rebuilt player starts at this speed through setupPlayerPair.
    if (playerParams != null) {
      playerParams.speed = speed;
    }
    if (playerWrapper != null) {
      playerWrapper.setSpeed(speed);
    }
  }

  void setPitch(final float pitch) {
    ensureMainThread();
    if (playerParams != null) {
      playerParams.pitch = pitch;
    }
    if (playerWrapper != null) {
      playerWrapper.setPitch(pitch);
    }
  }

  void setSubtitleOverride(final int groupIndex, final int trackIndex) {
    ensureMainThread();
    if (subtitleHelper != null) {
      // Subtitle calls target the first renderer found by findRendererIndex(3); without a subtitle
      // helper they do nothing and getTextTracks returns null.
      subtitleHelper.setTextSelectionOverride(findRendererIndex(3), groupIndex,
          trackIndex);
    }
  }

  void clearTextSelection() {
    ensureMainThread();
    if (subtitleHelper != null) {
      subtitleHelper.clearTextSelection(findRendererIndex(3));
    }
  }

  void disableTextRenderer() {
    ensureMainThread();
    if (subtitleHelper != null) {
      subtitleHelper.setTextRendererDisable(findRendererIndex(3));
    }
  }

  String[][] getTextTracks() {
    ensureMainThread();
    if (subtitleHelper != null) {
      return subtitleHelper.getTextTracks(findRendererIndex(3));
    }
    return null;
  }

  /**
   * Full release: monitor, listeners and params go, then the ads loader and its tag URI; media and
   * source stay set.
   */
  void releaseAll() {
    ensureMainThread();
    releasePlayer(true);
    releaseAdsLoader();
  }

  long getDuration() {
    ensureMainThread();
    return playerWrapper != null ? playerWrapper.getDuration() : 0L;
  }

  long getContentPosition() {
    ensureMainThread();
    return playerWrapper != null ? playerWrapper.getContentPosition() : 0L;
  }

  @Deprecated
  void setSubtitleView(final STRSubtitleView subtitleView) {
    ensureMainThread();
    this.subtitleView = subtitleView;
  }

  void setSurfaceView() {
    ensureMainThread();
    if (playerWrapper == null) {
      return;
    }
    playerWrapper.setSurfaceView();
  }

  void setSurfaceViewClear() {
    ensureMainThread();
    if (playerWrapper == null) {
      return;
    }
    playerWrapper.setSurfaceViewClear();
  }

  void skipAd() {
    if (adsLoader != null) {
      // The ads loader takes precedence; otherwise a composite player handles the skip, and a
      // SinglePlayer without a loader does nothing.
      adsLoader.c();
    } else if (playerWrapper instanceof CompositeVideoPlayer) {
      ((CompositeVideoPlayer) playerWrapper).skipAd();
    }
  }

  void finishAd() {
    if (adsLoader != null) {
      adsLoader.a();
    } else if (playerWrapper instanceof CompositeVideoPlayer) {
      ((CompositeVideoPlayer) playerWrapper).finishAd();
    }
  }

  STRMedia getMedia() {
    ensureMainThread();
    return media;
  }

  void setSource(final STRSource source) {
    setMedia(new STRMedia(source));
  }

  void refreshMedia() {
    com.google.android.exoplayer2.util.a.a(
        media, "動画データがセットされていません。setMediaを使用してセットしてください。");
    setMedia(media.refreshBuild());
  }

  void selectTrackGroups(final STRSwitchableTrackGroup[] switchableTrackGroups) {
    // Without a helper, set between a player build and its release, the selection is dropped.
    if (trackSelectionHolder != null) {
      trackSelectionHolder.applyTrackGroups(switchableTrackGroups);
    }
  }

  STRSwitchableTrackGroup[] getSelectedTrackGroups() {
    if (trackSelectionHolder == null) {
      return null;
    }
    return trackSelectionHolder.getSwitchableTrackGroups();
  }

  float getVolume() {
    ensureMainThread();
    return volume;
  }

  float getSpeed() {
    ensureMainThread();
    return playerWrapper == null ? 0F : playerWrapper.getSpeed();
  }

  float getPitch() {
    ensureMainThread();
    return playerWrapper == null ? 0F : playerWrapper.getPitch();
  }

  STRTrackGroupArray getCurrentTrackGroupArray() {
    ensureMainThread();
    if (playerWrapper == null) {
      return null;
    }
    return playerWrapper.getCurrentTrackGroupArray();
  }

  /**
   * プレーヤーの初期化。すでに生成されている場合は一旦開放してつくり直す。
   *
   * @param params 再生設定
   **/
  void initializePlayer(PlayerParams params) {
    ensureMainThread();
    // Any existing player is torn down first with release=false, keeping listeners and params.
    // Null params reuse the previous playerParams, or defaults when none exist.
    releasePlayer(false);

    if (params == null) {
      params = playerParams != null ? playerParams : new PlayerParams();
    }
    final Pair<a0, c> playerPair = setupPlayerPair(params);
    final a0 player = playerPair.first;
    playerParams = params;
    final View view = params.surfaceView != null ? params.surfaceView : params.textureView;
    // adLibraryType picks the wrapper: custom-multi, DVR and SSAI each build a second player via
    // createAdPlayerPair and wrap both with shared data sources, ad listener and monitor; any
    // other type gets a SinglePlayer.
    if (params.adLibraryType == PlayerParams.AD_LIBRARY_TYPE_CUSTOM_MULTI) {
      final Pair<a0, c> playerPairForAd =
          createAdPlayerPair(params);
      playerWrapper =
          new CompositeVODVideoPlayer.Builder(
              context, player, playerPair.second, dataSourceProvider,
              playerPairForAd.first, playerPairForAd.second)
              .setVideoView(view)
              .setSurface(params.surface)
              .setStrAdListener(adEventListener)
              .setMonitorAdListener(monitorCollector)
              .build();
    } else if (params.adLibraryType == PlayerParams.AD_LIBRARY_TYPE_DVR) {
      final Pair<a0, c> playerPairForAd =
          createAdPlayerPair(params);
      playerWrapper =
          new CompositeDVRVideoPlayer.Builder(
              context, player, playerPair.second, dataSourceProvider,
              playerPairForAd.first, playerPairForAd.second)
              .setVideoView(view)
              .setSurface(params.surface)
              .setStrAdListener(adEventListener)
              .setMonitorAdListener(monitorCollector)
              .build();
    } else if (params.adLibraryType == PlayerParams.AD_LIBRARY_TYPE_SSAI) {
      final Pair<a0, c> playerPairForAd =
          createAdPlayerPair(params);
      playerWrapper =
          new CompositeSSAIPlayer.Builder(
              context, player, playerPair.second, dataSourceProvider,
              playerPairForAd.first, playerPairForAd.second)
              .setVideoView(view)
              .setSurface(params.surface)
              .setStrAdListener(adEventListener)
              .setMonitorAdListener(monitorCollector)
              .build();
    } else {
      playerWrapper = new SinglePlayer(player, playerPair.second, view, params.surface);
    }

    // Content listeners are attached once the wrapper exists; textOutputListener was attached in
    // createVideoPlayerPair, and releasePlayer removes this whole set.
    player.a(playerEventListener);
    player.a(videoListener);
    player.a(analyticsListener);
    if (monitorCollector != null) {
      monitorCollector.attachPlayer(playerWrapper);
    }

    // 音量の初期値
    volume = 1f;
  }

  /**
   * release=true is a full teardown: monitor first, then listeners, params, ready and EPG
   * callbacks at the end, after TERMINATE has reached them. release=false keeps those for a
   * rebuild; both clear retry state, pendingResume, track and subtitle helpers and playedOffsetMs.
   */
  private void releasePlayer(final boolean release) {
    if (release) {
      releaseMonitor();
    }
    cancelPositionPoll();
    if (playerWrapper != null) {
      // The wrapper is released before its players' listeners are removed; the ad player's
      // listeners are removed only for composites.
      playerWrapper.release();
      final a0 player = playerWrapper.getVideoPlayer();
      player.b(videoListener);
      player.b(playerEventListener);
      player.b(textOutputListener);
      player.b(analyticsListener);
      if (playerWrapper instanceof CompositeVideoPlayer) {
        final a0 adPlayer =
            ((CompositeVideoPlayer) playerWrapper).getAdPlayer();
        adPlayer.b(adPlayerEventListener);
        adPlayer.b(adVideoListener);
        adPlayer.b(adAnalyticsListener);
      }
      playerWrapper = null;
      notifyLifecycleEvent(LifecycleEvent.TERMINATE);
    }
    // The ads loader stays alive but is detached from the player; releaseAdsLoader is what frees
    // it.
    if (adsLoader != null) {
      adsLoader.a((t) null);
    }
    if (epgPoller != null) {
      epgPoller.destroy();
      epgPoller = null;
    }
    if (tracksChecker != null) {
      tracksChecker.destroy();
      tracksChecker = null;
    }
    if (hlsTagSession != null) {
      hlsTagSession.release();
      hlsTagSession = null;
    }

    // Pending reload and buffering-timeout messages are dropped so they cannot act on a later
    // player.
    handler.removeMessages(MSG_RELOAD);
    handler.removeMessages(MSG_BUFFERING_TIMEOUT);

    if (drmSessionManager != null) {
      drmSessionManager = null;
    }

    if (release) {
      playerListeners.clear();
      playerParams = null;
      playbackParams = null;
      adParams = null;
      ready = false;
      epgCallbacks.clear();
    }
    resetReconnectCounter();
    pendingResume = null;
    trackSelectionHolder = null;
    subtitleHelper = null;
    playedOffsetMs = 0L;
  }

  STRSource getCurrentSource() {
    return source;
  }

  /**
   * Overrides the PlayerParams retry budget until the next player build, and fires any pending
   * reload now; retryCount keeps its value.
   */
  void setMaxRetry(final int count, final long delayMs) {
    maxRetries = count;
    retryDelayMs = delayMs;
    reconnectNow();
  }

  long getCurrentPositionUtc() {
    ensureMainThread();
    return playerWrapper != null ? playerWrapper.getCurrentPositionAsUTC() : 0L;
  }

  /**
   * The three outputs exclude each other: a non-null surface clears surfaceView and textureView,
   * while null only clears the surface. Without playerParams the call is ignored.
   */
  public void updateSurface(final Surface surface) {
    ensureMainThread();
    if (playerParams == null) {
      return;
    }
    playerParams.surface(surface);
    if (surface != null) {
      playerParams.surfaceView(null);
      playerParams.textureView(null);
    }
    updatePlayerView(playerParams);
  }

  public void updateSurfaceView(final SurfaceView view) {
    ensureMainThread();
    if (playerParams == null) {
      return;
    }
    playerParams.surfaceView(view);
    if (view != null) {
      playerParams.textureView(null);
      playerParams.surface(null);
    }
    updatePlayerView(playerParams);
  }

  public void updateTextureView(final TextureView view) {
    ensureMainThread();
    if (playerParams == null) {
      return;
    }
    playerParams.textureView(view);
    if (view != null) {
      playerParams.surfaceView(null);
      playerParams.surface(null);
    }
    updatePlayerView(playerParams);
  }

  PlaybackParams getParamsOrDefault() {
    return getPlaybackParams();
  }

  Looper getLooper() {
    return handler.getLooper();
  }

  private void updatePlayerView(final PlayerParams playerParams) {
    if (playerWrapper == null || playerParams == null) {
      return;
    }
    // surfaceView takes precedence over textureView; the surface is passed alongside either.
    playerWrapper.updatePlayerView(
        playerParams.surfaceView != null ? playerParams.surfaceView : playerParams.textureView,
        playerParams.surface);
  }

  /**
   * 生成時に指定したスレッド以外からの呼び出しを検出する
   */
  private void ensureMainThread() {
    // Compares the caller's looper with the handler's; on a mismatch threadWarningShown is set, so
    // the inner branch runs at most once, and the calling method continues either way.
    if (Looper.myLooper() != getLooper()) {
      if (!threadWarningShown) {
        new IllegalStateException();
      }
      threadWarningShown = true;
    }
  }

  private boolean fallbackToNextSource() {
    // After setError marks the failed source, getCurrentSource is read again. A null result or a
    // missing player reports onFallBackExecuted with a null next URL and returns false.
    final String failedUrl = source.getVideoUrl();
    media.setError(source);
    final STRSource fallbackSource = media.getCurrentSource();
    if (fallbackSource == null || playerWrapper == null) {
      notifyFallBackExecuted(failedUrl, null);
      return false;
    }
    source = fallbackSource;
    final boolean playWhenReady = playerWrapper.getPlayWhenReady();
    final long position = getCurrentPosition();

    // releasePlayer clears pendingResume, so the resume pair is set after it; prepareSource then
    // builds a new player on the kept playerParams and resumes at the saved position.
    releasePlayer(false);
    pendingResume = Pair.create(playWhenReady, position);
    notifyFallBackExecuted(failedUrl, source.getVideoUrl());

    prepareSource();
    return true;
  }

  List<STRSource> getFailedSources() {
    return media.getFailedSources();
  }

  private void
  handleLiveBehindError() {
    // Reloads while liveBehindRetries is 0 to 3, so up to four reloads before LIVE_BEHIND_ERROR;
    // STATE_READY resets the count. The player is kept, so played time moves into playedOffsetMs,
    // and -1 makes prepareSource use startPositionMs.
    final boolean needRetry = getPlaybackParams().isLiveBehindRetry;
    if (needRetry && 3 >= liveBehindRetries) {
      playedOffsetMs = getTotalPlayedMs();
      pendingResume = Pair.create(playerWrapper.getPlayWhenReady(), -1L);
      prepareSource();
      liveBehindRetries++;
      return;
    }
    notifyLifecycleEvent(LifecycleEvent.LIVE_BEHIND_ERROR);
  }

  private Pair<a0, c> createVideoPlayerPair(
      final PlayerParams params) {
    ensureMainThread();
    // Each limit applies only when positive, sizes and viewport only when both dimensions are, and
    // codecs only when the list is non-empty, so 0 means no limit.
    final c trackSelector = new c(context,
        new com.google.android.exoplayer2.trackselection.a.d());
    final c.e parametersBuilder = trackSelector.e().c();
    if (params.maxBitrate > 0) {
      parametersBuilder.d(params.maxBitrate);
    }
    if (params.minVideoBitrate > 0) {
      parametersBuilder.e(params.minVideoBitrate);
    }
    if (params.maxVideoWidth > 0 && params.maxVideoHeight > 0) {
      parametersBuilder.a(params.maxVideoWidth, params.maxVideoHeight);
    }
    if (params.minVideoWidth > 0 && params.minVideoHeight > 0) {
      parametersBuilder.b(params.minVideoWidth, params.minVideoHeight);
    }
    if (params.maxAudioBitrate > 0) {
      parametersBuilder.b(params.maxAudioBitrate);
    }
    if (!params.allowAudioCodecs.isEmpty()) {
      parametersBuilder.a(params.allowAudioCodecs);
    }
    if (params.maxAudioChannelCount > 0) {
      parametersBuilder.c(params.maxAudioChannelCount);
    }
    if (params.viewportWidth > 0 && params.viewportHeight > 0) {
      parametersBuilder.a(
          params.viewportWidth, params.viewportHeight, params.isViewportEnabled);
    }

    if (params.isTunnelModeEnabled) {
      // Tunnel mode gets an audio session id from e.a(context) through the parameters builder.
      int audioSessionId = e.a(context);
      parametersBuilder.f(audioSessionId);
    }

    // Unlike the limits above, these flags and language preferences are always applied.
    parametersBuilder
        .c(params.forceHighestSupportedBitrate)
        .d(params.forceLowestBitrate)
        .b(params.allowNoTrack)
        .c(params.preferredAudioLanguage)
        .d(params.preferredTextLanguage);

    parametersBuilder.a();
    trackSelector.a(parametersBuilder);
    final a0.b builder =
        new a0.b(context)
            .a(trackSelector)
            .a(getBandwidthMeter(params));
    // A custom load control is built only when minBufferMs or maxBufferMs is positive; each
    // non-positive field takes its default. Example: minBufferMs 30000 with the rest 0 gives
    // 30000, 50000, 2500, 5000.
    if (0 < params.minBufferMs || 0 < params.maxBufferMs) {
      com.google.android.exoplayer2.f.a loadControlBuilder = new com.google.android.exoplayer2.f.a();
      loadControlBuilder.a(
          0 < params.minBufferMs ? params.minBufferMs : 15000,
          0 < params.maxBufferMs ? params.maxBufferMs : 50000,
          0 < params.bufferForPlaybackMs ? params.bufferForPlaybackMs : 2500,
          0 < params.bufferForPlaybackAfterRebufferMs
              ? params.bufferForPlaybackAfterRebufferMs
              : 5000);
      builder.a(loadControlBuilder.a());
    }
    // The player runs on the session looper, so its callbacks arrive where ensureMainThread
    // expects calls.
    builder.a(getLooper());
    final a0 player = builder.a();
    if (params.subtitleView != null) {
      subtitleView = params.subtitleView;
    }
    // すでに生成されているinstanceを渡す
    player.a(new com.google.android.exoplayer2.util.g(trackSelector));
    // Audio attributes are set only on API level LOLLIPOP and above.
    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
      player.a(
          new com.google.android.exoplayer2.audio.c.b().b(1).a(3).a());
    }

    // Created on the first call after each releasePlayer only. Later players, including the ad
    // player from createAdPlayerPair, keep the helper built on that first track selector.
    if (subtitleHelper == null) {
      subtitleHelper = new SubtitleHelper(trackSelector);
    }
    player.a(textOutputListener);
    return Pair.create(player, trackSelector);
  }

  private Pair<a0, c>
  createAdPlayerPair(final PlayerParams params) {
    // Same build as the content player, plus the ad listeners that releasePlayer removes from
    // getAdPlayer.
    final Pair<a0, c> playerPair = createVideoPlayerPair(params);
    final a0 player = playerPair.first;
    player.a(adPlayerEventListener);
    player.a(adVideoListener);
    player.a(adAnalyticsListener);
    return playerPair;
  }

  private com.google.android.exoplayer2.upstream.j getBandwidthMeter(
      final PlayerParams params) {
    // Built once per session and shared by every player; isSelectInitTrackLower passes 100L to the
    // builder only on that first build, so later params do not change it.
    if (bandwidthMeter == null) {
      final com.google.android.exoplayer2.upstream.j.b builder =
          new com.google.android.exoplayer2.upstream.j.b(context);
      if (params != null && params.isSelectInitTrackLower) {
        builder.a(100L);
      }
      bandwidthMeter = builder.a();
    }
    return bandwidthMeter;
  }

  private m createMediaSource(final Uri url, final DeliveryMethod type) {
    // DRM is set up first so drmSessionManager is ready for the factories below.
    setupDrm();

    final PlaybackParams playbackParams = getPlaybackParams();
    final boolean isReplaceUrlIfLoadFailed = playbackParams.isReplaceUrlIfLoadFailed;
    final boolean forceLoadSegment = playbackParams.isVideoFrameSync;
    final boolean exposeCea608 =
        playbackParams.exposeCea608WhenMissingDeclarationsForHLS;
    final DashSkipOption skipOption = playbackParams.dashSkipOption;
    switch (type) {
      case HLS:
        final List<STRHlsTagSearcher> tagSearchers = new ArrayList<>();
        final com.google.android.exoplayer2.source.hls.j.b factory;
        // Offline HLS reads through the default data source factory for the asset; online HLS uses
        // the HTTP factory, and SSAI adds its date-range tag searcher.
        if (media.isOfflinePlay()) {
          factory =
              new com.google.android.exoplayer2.source.hls.j.b(
                  dataSourceProvider.buildDefaultDataSourceFactory(
                      media.isOfflinePlay(), media.getAssetId()));
        } else {
          factory =
              new com.google.android.exoplayer2.source.hls.j.b(
                  dataSourceProvider.buildHttpDataSourceFactory());
          if (playerWrapper instanceof CompositeSSAIPlayer) {
            final CompositeSSAIPlayer ssaiPlayer =
                (CompositeSSAIPlayer) playerWrapper;
            tagSearchers.add(ssaiPlayer.getDateRangeTagSearcher());
          }
        }
        // Each HLS preparation replaces the tag session and attaches it to the current content
        // player; its searcher joins any SSAI one.
        if (hlsTagSession != null) {
          hlsTagSession.release();
        }
        hlsTagSession = new HlsTagSession(dateRangeListener);
        if (playerWrapper != null) {
          hlsTagSession.attachPlayer(playerWrapper.getVideoPlayer());
        }
        tagSearchers.add(hlsTagSession.getTagSearcher());
        if (!tagSearchers.isEmpty()) {
          factory.b(tagSearchers);
        }

        factory.a(new com.google.android.exoplayer2.source.hls.c(0, exposeCea608));
        factory.a(isReplaceUrlIfLoadFailed);
        if (drmSessionManager != null) {
          factory.setDrmSessionManager(drmSessionManager);
        }
        return factory.createMediaSource(url);
      case MPEG_DASH:
        final com.google.android.exoplayer2.source.dash.c.d dashMediaSourceFactory;
        // The DASH chunk source always reads through the default data source factory; the second
        // factory is the default one offline and the HTTP one online.
        if (media.isOfflinePlay()) {
          dashMediaSourceFactory =
              new com.google.android.exoplayer2.source.dash.c.d(
                  new STRDefaultDashChunkSource.Factory(
                      dataSourceProvider.buildDefaultDataSourceFactory(
                          media.isOfflinePlay(), media.getAssetId()),
                      skipOption),
                  dataSourceProvider.buildDefaultDataSourceFactory(
                      media.isOfflinePlay(), media.getAssetId()));
        } else {
          dashMediaSourceFactory =
              new com.google.android.exoplayer2.source.dash.c.d(
                  new STRDefaultDashChunkSource.Factory(
                      dataSourceProvider.buildDefaultDataSourceFactory(
                          media.isOfflinePlay(), media.getAssetId()),
                      skipOption),
                  dataSourceProvider.buildHttpDataSourceFactory());
        }
        dashMediaSourceFactory.a(isReplaceUrlIfLoadFailed);
        dashMediaSourceFactory.b(forceLoadSegment);
        if (drmSessionManager != null) {
          dashMediaSourceFactory.setDrmSessionManager(drmSessionManager);
        }

        return dashMediaSourceFactory.createMediaSource(url);
      case MP4:
        // MP4 and any other method use the same extractor-based source over HTTP, reporting on the
        // session handler.
        return new h(
            url, dataSourceProvider.buildHttpDataSourceFactory(),
            new com.google.android.exoplayer2.extractor.e(), this.handler,
            null);
      case SMOOTH_STREAMING:
        return new d(
            url,
            dataSourceProvider.buildHttpDataSourceFactory(),
            new com.google.android.exoplayer2.source.smoothstreaming.a.a_2(
                dataSourceProvider.buildHttpDataSourceFactory()),
            this.handler,
            null);
      default:
        return new h(
            url, dataSourceProvider.buildHttpDataSourceFactory(),
            new com.google.android.exoplayer2.extractor.e(), this.handler,
            null);
    }
  }

  private m wrapWithAdMediaSource(final m mediaSource) {
    // Returns null, leaving the source unwrapped, unless the ad library is IMA SDK or custom and
    // AdParams has a non-empty adUri and an adLayout.
    if (playerParams == null) {
      return null;
    }
    final int adLibraryType = playerParams.adLibraryType;
    if ((adLibraryType != PlayerParams.AD_LIBRARY_TYPE_IMA_SDK
        && adLibraryType != PlayerParams.AD_LIBRARY_TYPE_CUSTOM) || mediaSource == null) {
      return null;
    }

    if (adParams == null || TextUtils.isEmpty(adParams.adUri)
        || adParams.adLayout == null) {
      return null;
    }

    // The loader is reused while the ad URI is unchanged; a new URI releases the old loader first.
    if (!adParams.adUri.equals(lastAdTagUrl)) {
      releaseAdsLoader();
      lastAdTagUrl = adParams.adUri;
    }
    if (adsLoader == null) {
      if (playerParams.adLibraryType == PlayerParams.AD_LIBRARY_TYPE_IMA_SDK) {
        final ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
        if (adParams.language != null) {
          settings.setLanguage(adParams.language);
        }
        final com.google.android.exoplayer2.ext.ima.b.c builder =
            new com.google.android.exoplayer2.ext.ima.b.c(context)
                .a(settings)
                .a(adEventListener)
                .c(adParams.vastLoadTimeoutMillis)
                .a((long) adParams.preloadTimeoutMillis)
                .b(adParams.mediaLoadTimeoutMillis)
                .a(adParams.focusSkipButtonWhenAvailable)
                .c(adParams.playAdBeforeStartPosition)
                .b(adParams.needAdEventCallback)
                .a(adParams.getCompanionAdSlots());

        if (0 < adParams.maxBitrateKbps) {
          // maxBitrateKbps is converted to bits per second, so 2500 becomes 2500000; 0 or less
          // leaves the builder's default.
          builder.a(adParams.maxBitrateKbps * 1000);
        }
        final Set<UiElement> adUiElements = adParams.adUiElements;
        if (adUiElements != null) {
          builder.a(adUiElements);
        }
        adsLoader = builder.a(Uri.parse(adParams.adUri));
      } else if (playerParams.adLibraryType == PlayerParams.AD_LIBRARY_TYPE_CUSTOM) {
        final STRAdsLoader.Builder adsLoaderBuilder =
            new STRAdsLoader.Builder(context)
                .setAdMonitor(monitorCollector)
                .setAdsListener(adEventListener)
                .setMidRollLoadTimeout(adParams.vastLoadTimeoutMillis)
                .setPreloadAheadMs(adParams.preloadTimeoutMillis)
                .setLoadVideoTimeout(adParams.mediaLoadTimeoutMillis)
                .setPreRollLoadTimeout(adParams.prerollTimeoutMillis)
                .setPostRollLoadTimeout(adParams.postrollTimeoutMillis)
                .setAdPreloadTimeout(adParams.prefetchMillis)
                .setFocusSkipButton(adParams.focusSkipButtonWhenAvailable)
                .setStrictStartTime(adParams.playAdBeforeStartPosition)
                .setAdMode(adParams.reuseMode)
                .setSkipPreRoll(adParams.skipPreRoll)
                .setReleaseAdsLoaderAfterPostRoll(adParams.resetAfterPostroll)
                .setReportAdEvents(adParams.needAdEventCallback)
                .setCompanionSlots(adParams.getCompanionAdSlots());

        if (0 < adParams.maxBitrateKbps) {
          // Same conversion as the IMA branch, so 2500 kbps becomes 2500000.
          adsLoaderBuilder.setBitrate(adParams.maxBitrateKbps * 1000);
        }
        if (adParams.language != null) {
          final ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
          settings.setLanguage(adParams.language);
          adsLoaderBuilder.setSdkSettings(settings);
        }

        adsLoader = adsLoaderBuilder.build(Uri.parse(adParams.adUri));
      }
    }
    // No loader is built for any other library type, and the source stays unwrapped.
    if (adsLoader == null) {
      return null;
    }
    final o mediaSourceFactory = dataSourceProvider.createAdMediaSourceFactory();

    return new StreaksAdsMediaSource(
        mediaSource,
        mediaSourceFactory,
        adsLoader,
        adParams.adLayout);
  }

  // ================== drm ==================
  private void setupDrm() {
    // Nothing happens unless the source is DRM and its type is WIDE_VINE or PLAY_READY; other
    // types return without a session manager.
    if (source == null || !source.isDrm()) {
      return;
    }

    final DrmType drmType = source.getDrmType();
    final String baseLicenseUrl = source.getLicenseUrl();
    final int securityLevel = source.getSecurityLevel();
    final Map<String, String> licenseRequestProperties =
        source.getLicenseRequestProperties();
    if (drmType == null) {
      return;
    }

    final UUID uuid;
    switch (drmType) {
      case WIDE_VINE:
        uuid = e.d;
        break;
      case PLAY_READY:
        uuid = e.e;
        break;
      default:
        return;
    }

    if (c0.a_4 <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return;
    }

    // The player instance id is appended as the piid query parameter, so a URL with query x=1
    // becomes x=1&piid=<id>.
    final String licenseUrl = Uri.parse(baseLicenseUrl).buildUpon()
        .appendQueryParameter("piid", playerInstanceId).build().toString();
    if (media.isOfflinePlay()) {
      final OfflineLicenseDataSource dataSource =
          new OfflineLicenseDataSource(
              dataSourceProvider.buildDefaultHttpDataSourceFactory(), licenseUrl);
      try {
        drmSessionManager =
            new StreaksDefaultDrmSessionManager.b()
                .a(uuid, com.google.android.exoplayer2.drm.j.a_4)
                .a(getPlaybackParams().isKeyRotation)
                .a(dataSource);
        drmSessionManager.a(handler, drmEventListener);
        drmSessionManager.a(securityLevel);
        final String assetId = media.getAssetId();
        final Map result =
            STRKeyData.getInstance()
                .getOfflineLicenseKeys(this.context, assetId);
        // An empty key map returns with the manager configured but no stored keys applied.
        if (result.size() == 0) {
          return;
        }
        // Stored keys are applied only when checkExpirationOfflineLicenseKey returns true;
        // otherwise LICENSE_ERROR is sent.
        if (STRMediaData.getInstance().checkExpirationOfflineLicenseKey(this.context, assetId)) {
          drmSessionManager.a(1, result);
        } else {
          notifyLifecycleEvent(LifecycleEvent.LICENSE_ERROR);
        }
      } catch (final Exception e) { // NOTICE:UnsupportedDrm
        // A failure while building the session manager tries the next source first and reports
        // DRM_UNSUPPORTED_ERROR only when no fallback happens.
        if (fallbackToNextSource()) {
          return;
        }
        notifyLifecycleEvent(LifecycleEvent.DRM_UNSUPPORTED_ERROR);
      }
    } else {
      final com.google.android.exoplayer2.drm.k drmCallback;
      drmCallback =
          new com.google.android.exoplayer2.drm.k(
              licenseUrl,
              getPlaybackParams().isForceLicenseUrl,
              dataSourceProvider.buildHttpDataSourceFactory());
      if (licenseRequestProperties != null) {
        // Each license request property is added as a header on the callback; entries with an
        // empty key are skipped.
        for (final String key : licenseRequestProperties.keySet()) {
          if (TextUtils.isEmpty(key)) {
            continue;
          }
          drmCallback.a(key, licenseRequestProperties.get(key));
        }
      }
      try {
        drmSessionManager =
            new StreaksDefaultDrmSessionManager.b()
                .a(uuid, com.google.android.exoplayer2.drm.j.a_4)
                .a(getPlaybackParams().isKeyRotation)
                .a(drmCallback);
        drmSessionManager.a(handler, drmEventListener);
        drmSessionManager.a(securityLevel);
      } catch (final Exception e) { // NOTICE:UnsupportedDrm
        if (fallbackToNextSource()) {
          return;
        }
        notifyLifecycleEvent(LifecycleEvent.DRM_UNSUPPORTED_ERROR);
      }
    }
  }

  /**
   * Returns the first renderer whose trackInfo.b(i).b is non-zero and whose type matches, or -1
   * when none matches or no track info exists.
   */
  private int findRendererIndex(final int rendererType) {
    com.google.android.exoplayer2.trackselection.e.a trackInfo = null;
    if (playerWrapper != null && playerWrapper.getTrackSelector() != null) {
      trackInfo = playerWrapper.getTrackSelector().c();
    }
    if (trackInfo == null) {
      return -1;
    }
    int rendererIndex = -1;
    final int rendererCount = trackInfo.a;
    for (int i = 0; i < rendererCount; i++) {
      if (trackInfo.b(i).b != 0 && playerWrapper.getRendererType(i) == rendererType) {
        rendererIndex = i;
        break;
      }
    }
    return rendererIndex;
  }

  // ================== Ad ==================
  // 広告中判定
  boolean isPlayingAd() {
    // False without a player; otherwise the wrapper decides.
    return playerWrapper == null ? false : playerWrapper.isPlayingAd();
  }

  private void notifyCsaiLoadingChanged(final boolean isLoading, final int state) {
    handler.post(
        () -> {
          for (final STRPlayerListener listener : playerListeners) {
            listener.onCSAILoadingChanged(isLoading, state);
          }
        });
  }

  private void notifyFallBackExecuted(final String failedUrl, final String nextUrl) {
    for (final STRPlayerListener listener : playerListeners) {
      listener.onFallBackExecuted(failedUrl, nextUrl);
    }
  }

  private void notifyLifecycleEvent(final LifecycleEvent event) {
    for (final STRPlayerListener listener : playerListeners) {
      listener.onReceiveLifecycleEvent(event);
    }
  }

  private void notifyCurrentMediaSet(final STRSource source) {
    for (final STRPlayerListener listener : playerListeners) {
      listener.onCurrentMediaSet(source);
    }
  }

  /**
   * Also drops a pending reload, so a recovered player does not reload again.
   */
  private void resetReconnectCounter() {
    retryCount = 0;
    if (handler.hasMessages(MSG_RELOAD)) {
      handler.removeMessages(MSG_RELOAD);
    }
  }

  /**
   * Does nothing when a timeout is already queued, so the countdown runs from the first BUFFERING
   * report.
   */
  private void scheduleBufferingTimeout() {
    if (handler.hasMessages(MSG_BUFFERING_TIMEOUT)) {
      return;
    }
    handler.sendMessageDelayed(
        handler.obtainMessage(MSG_BUFFERING_TIMEOUT), bufferingTimeoutMs);
  }

  private void cancelBufferingTimeout() {
    // Removing an absent message is harmless, so this is valid in any state.
    if (handler.hasMessages(MSG_BUFFERING_TIMEOUT)) {
      handler.removeMessages(MSG_BUFFERING_TIMEOUT);
    }
  }

  private void cancelPositionPoll() {
    handler.removeCallbacks(positionPollTask);
  }

  // ================== EPG ==================
  // 登録されたEPGコールバックへ中継する
  private final StreaksApiCallback.EPGCallback epgCallbackProxy =
      new StreaksApiCallback.EPGCallback() {
            @Override
            public void onGetModelFailed(final Exception error) {
              // Iterates a CopyOnWriteArrayList, so callbacks added or removed during delivery do
              // not disturb the loop.
              for (final StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onGetModelFailed(error);
              }
            }

            @Override
            public void onModelUpdated(final STREPG epg) {
              for (final StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onModelUpdated(epg);
              }
            }

            @Override
            public <T extends STREPGEvent> void onProgramChanged(final T newEvent) {
              for (final StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onProgramChanged(newEvent);
              }
            }

            @Override
            public <T extends STREPGEvent> void onProgramUpdated(final T event) {
              for (final StreaksApiCallback.EPGCallback callback : epgCallbacks) {
                callback.onProgramUpdated(event);
              }
            }
          };
}
