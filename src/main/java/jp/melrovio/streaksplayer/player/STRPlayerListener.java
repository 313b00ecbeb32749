/*
 * Declares the callbacks through which a playback session reports player, ad, load, track,
 * metadata and lifecycle events; a listener is attached with
 * STRPlayBackController.addPlayerListener and detached with removePlayerListener. Because every
 * method has an empty default body, a new callback can be added here without breaking existing
 * implementations, such as the anonymous listener in BackgroundPlayNotificationManager that
 * overrides only onPlayerStateChanged.
 */
package jp.melrovio.streaksplayer.player;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import jp.melrovio.streaksplayer.enums.LifecycleEvent;
import jp.melrovio.streaksplayer.model.STRAd;
import jp.melrovio.streaksplayer.model.STRMeta;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.vast.STRAdLoadException;

/**
 * Receives the player, ad and lifecycle events of an {@link STRPlayBackController}. Every callback is
 * empty by default, so a listener overrides only what it needs. Called on the controller's looper.
 */
public interface STRPlayerListener {

  default void onRenderedFirstFrame() {}

  default void onSurfaceSizeChanged(int width, int height) {}

  default void onVideoSizeChanged(
      int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

  default void onLoadingChanged(boolean isLoading) {}

  default void onPlayerError(StreaksExoPlaybackException error) {}

  /**
   * BackgroundPlayNotificationManager compares playbackState with ExoPlayer's
   * Player.STATE_BUFFERING and Player.STATE_READY. It counts playWhenReady with either of them as
   * playing, so values passed here must follow those Player constants.
   */
  default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

  default void onPositionDiscontinuity(int reason) {}

  default void onSeekProcessed() {}

  default void onTracksChanged(STRTrackGroupArray trackGroups) {}

  default void onAdPlayerError(StreaksExoPlaybackException error) {}

  /**
   * Counterpart of onPlayerStateChanged for the ad player. The notification manager overrides only
   * the content callback, so its play/pause button does not follow ad state.
   */
  default void onAdPlayerStateChanged(boolean playWhenReady, int playbackState) {}

  default void onAdPositionDiscontinuity(int reason) {}

  default void onLoadFailed(String url, Throwable error) {}

  default void onLoadSucceed(String url) {}

  default void onAdModeChanged(boolean inAdGroup, int groupIndex, int adIndex) {}

  default void onAdError(STRAdLoadException error) {}

  default void onAdEvent(STRAd ad) {}

  default void onDetectMetadata(STRMeta meta) {}

  default void onVideoInputFormatChanged(StreaksFormat format) {}

  default void onAudioInputFormatChanged(StreaksFormat format) {}

  default void notifyLiveAdStatus(long[][] adGroupTimesMs) {}

  default void notifyAdStatus(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {}

  default void onReachToLiveEdge(long remainingMs) {}

  default void onCSAILoadingChanged(boolean loading, int position) {}

  default void onFallBackExecuted(String failedUrl, String nextUrl) {}

  default void onReceiveLifecycleEvent(LifecycleEvent event) {}

  default void onCurrentMediaSet(STRSource source) {}
}
