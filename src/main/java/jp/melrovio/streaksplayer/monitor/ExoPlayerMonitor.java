/*
 * Feeds playback analytics from a SinglePlayer's video player into the Monitor base class's shared
 * params, state, timers and session calls. setPlayer must run first: it stores the player and
 * hands the inner analyticsListener to the video player, and every callback and update method
 * returns early while no player is set. Player state callbacks flow into updatePlaybackState,
 * which on the ready state starts or stops timers, decides whether content is suspended or
 * resumed, starts or resumes a session, and then refreshes duration, rate and volume through
 * updateDuration. The last seen playback state is kept in a field so the next ready event can tell
 * whether it followed buffering.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

import jp.melrovio.streaksplayer.player.PlayerWrapper;
import jp.melrovio.streaksplayer.player.SinglePlayer;

public class ExoPlayerMonitor extends Monitor<SinglePlayer> {
    /**
     * Assigned only by setPlayer, and only with a player whose getVideoPlayer() is non-null; while
     * it is null, every callback and update method does nothing.
     */
    private SinglePlayer player;
    /**
     * Playback state from the previous onPlayerStateChanged call, read by updatePlaybackState to
     * detect a buffering-to-ready transition.
     */
    private int playbackState;

    /**
     * Receives the video player's analytics callbacks once setPlayer has handed it over; callbacks
     * with empty bodies are deliberately ignored.
     */
    private final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason) {
            if (null == player || null == player.getVideoPlayer()) {
                return;
            }
            a0 exoPlayer = player.getVideoPlayer();
            if (null == exoPlayer) {
                return;
            }
            // Caches the timeline in the base class field so updatePlayhead can resolve the
            // content position against it.
            timeline = exoPlayer.e();
            state.setPlayingAd(exoPlayer.isPlayingAd());
        }

        @Override
        public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
            if (null == player || null == player.getVideoPlayer()) {
                return;
            }
            a0 exoPlayer = player.getVideoPlayer();
            if (null == exoPlayer) {
                return;
            }

            // While content events are ignored, only discontinuities during an ad still update
            // state.
            if (ignoreContentEvents && !exoPlayer.isPlayingAd()) {
                return;
            }

            state.setPlayingAd(exoPlayer.isPlayingAd());
            updatePlaybackState(exoPlayer.getPlayWhenReady(), exoPlayer.f());
        }

        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        }

        @Override
        public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
            if (null == player || null == player.getVideoPlayer()) {
                return;
            }
            a0 exoPlayer = player.getVideoPlayer();
            if (null == exoPlayer) {
                return;
            }

            boolean isPlayingAd = exoPlayer.isPlayingAd();

            if (ignoreContentEvents && !isPlayingAd) {
                return;
            }

            state.setPlayingAd(exoPlayer.isPlayingAd());

            // 2: buffering
            if (playbackState == Player.STATE_BUFFERING) {
                // A stall is recorded once: repeated buffering reports keep the first waiting
                // timestamp and leave the running tracker alone.
                if (!state.isWaiting()) {
                    params.put("waiting", System.currentTimeMillis());
                    state.setWaiting(true);
                    waitingTracker.start();
                }
            } else {

                // Any non-buffering state ends a pending wait, routed to the ad or content handler
                // according to what is playing now.
                if (isPlayingAd) {
                    onAdWaitingEnd();
                } else {
                    onContentWaitingEnd();
                }

            }

            // 4: ended
            if (playbackState == 4) {
                params.put("ended", System.currentTimeMillis());
                state.setEnded(true);
                stopTimer(contentTimer);
            }

            updatePlaybackState(playWhenReady, playbackState);
            // Stored only after updatePlaybackState, so that call still sees the previous state
            // when checking for buffering.
            ExoPlayerMonitor.this.playbackState = playbackState;
        }

        @Override
        public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
            updatePlaybackParameters(playbackParameters);
        }

        @Override
        public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
            onSeekBegin();
        }

        @Override
        public void onSeekProcessed(AnalyticsListener.EventTime eventTime) {
            onSeekEnd();
        }

        @Override
        public void onPlayerError(AnalyticsListener.EventTime eventTime, StreaksExoPlaybackException error) {
            handlePlayerError(error);
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        }

        @Override
        public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType, StreaksFormat inputFormat) {
            updateFormat(trackType, inputFormat);
            reportMediaInfo();
        }
    };

    public ExoPlayerMonitor(Context context, MonitorLoader.MonitorInfoAdapter infoAdapter, String userAgent) {
        super(context, infoAdapter, userAgent);
    }

    @Override
    void unregisterListener() {
        if (null == player || null == player.getVideoPlayer()) {
            return;
        }
        // Passes the same listener instance that setPlayer handed over to the video player.
        player.getVideoPlayer().b(analyticsListener);
    }

    @Override
    void updatePlayhead() {
        if (null == player || null == player.getVideoPlayer()) {
            return;
        }
        a0 exoPlayer = player.getVideoPlayer();
        if (exoPlayer == null) {
            return;
        }
        // The millisecond position is reported in whole seconds, e.g. 12345 ms becomes 12; a
        // negative result is reported as 0.
        long playhead = PlayerWrapper.getContentPeriodPositionMs(exoPlayer, timeline, period);
        long playheadValue = 0;
        if (0 <= playhead) {
            playheadValue = playhead / 1000;
        }

        // Ad and content positions use separate keys, so the content playhead keeps its last value
        // while an ad plays.
        if (exoPlayer.isPlayingAd()) {
            params.put("adPlayhead", playheadValue);
        } else {
            params.put("playhead", playheadValue);
        }

        long playheadAsUTC = player.getCurrentPositionAsUTC();
        // Written only when positive, so a zero or negative value leaves any earlier UTC playhead
        // in place.
        if (0 < playheadAsUTC) {
            params.put("playheadAsUTC", playheadAsUTC);
        }
    }

    @Override
    void updateDuration() {
        long newDuration;
        boolean isDurationChanged;

        if (null == player || null == player.getVideoPlayer()) {
            return;
        }
        a0 exoPlayer = player.getVideoPlayer();
        if (exoPlayer == null) {
            params.put("duration", null);
            params.put("live", false);
            return;
        }

        isDurationChanged = false;

        // Non-positive durations are skipped; otherwise, e.g., 90500 ms is stored as 90 seconds
        // under adDuration or duration.
        newDuration = exoPlayer.getDuration();
        if (exoPlayer.isPlayingAd()) {
            if (0 < newDuration) {
                isDurationChanged = params.putIfChanged("adDuration", newDuration / 1000);
            }
        } else {
            if (0 < newDuration) {
                isDurationChanged = params.putIfChanged("duration", newDuration / 1000);
            }
        }
        // durationchange is stamped only when putIfChanged reports a new value, so repeated calls
        // with an unchanged duration add no event.
        if (isDurationChanged) {
            params.put("durationchange", System.currentTimeMillis());
        }

        boolean isLiveContent = isLive();
        params.put("live", isLiveContent);
        // For live content this overrides any duration just written with null.
        if (isLiveContent) {
            params.put("duration", null);
        }

        PlaybackParameters playbackParameters = exoPlayer.u();
        params.put("playrate", playbackParameters.b);

        int newVolume = getVolume();
        // A negative volume is skipped entirely; volumechange is stamped only when the stored
        // volume actually changes.
        if (0 <= newVolume && params.putIfChanged("volume", newVolume)) {
            params.put("volumechange", System.currentTimeMillis());
        }
    }

    @Override
    public void setPlayer(SinglePlayer player) {
        // A null player, or one without a video player, is ignored and any previously set player
        // stays in place.
        if (null == player || null == player.getVideoPlayer()) {
            return;
        }
        this.player = player;
        this.player.getVideoPlayer().a(analyticsListener);
    }

    /**
     * Acts only on the ready state; for every other state it returns without changes. Callers pass
     * the play-when-ready flag as isPlaying.
     */
    void updatePlaybackState(boolean isPlaying, int playbackState) {
        if (null == player || null == player.getVideoPlayer()) {
            return;
        }
        boolean isPlayingAd = player.getVideoPlayer().isPlayingAd();
        // 3: ready
        if (playbackState == Player.STATE_READY) {
            params.put("canplay", System.currentTimeMillis());

            // 2: buffering
            if (this.playbackState == Player.STATE_BUFFERING) {
                params.put("canplaythrough", System.currentTimeMillis());
            }

            boolean shouldSuspendContent = false;
            boolean shouldResumeContent = false;
            // Content playing after a suspension resumes it, an ad playing while content is not
            // suspended suspends content, and a pause suspends content unless it already is; the
            // flags are applied only after session handling below.
            if (isPlaying) {
                if (state.isContentSuspended()) {
                    if (!isPlayingAd) {
                        startTimer(contentTimer);
                        shouldResumeContent = true;
                    }
                } else {
                    if (isPlayingAd) {
                        shouldSuspendContent = true;
                    } else {
                        startTimer(contentTimer);
                    }
                }

                startTimer(playingTimer);

                params.put("playing", System.currentTimeMillis());
            } else {
                if (!state.isContentSuspended()) {
                    shouldSuspendContent = true;
                }
                stopTimer(playingTimer);
            }

            // An ad starts a session only if the ad state has not started; content resumes an
            // existing session or else starts a new one.
            if (isPlayingAd) {
                if (!state.adState.isStarted()) {
                    startSession();
                }
            } else {
                if (state.isSessionStarted()) {
                    resumeSession();
                } else {
                    startSession();
                }
            }

            // Suspending clears the content-playing flag and stops the content timer.
            if (shouldSuspendContent) {
                state.setContentSuspended(true);
                state.setContentPlaying(false);
                stopTimer(contentTimer);
            }

            if (shouldResumeContent) {
                state.setContentSuspended(false);
            }

            // Duration, rate and volume refresh on every ready event, while media info is reported
            // only when content was suspended in this call.
            updateDuration();

            if (shouldSuspendContent) {
                reportMediaInfo();
            }
        }
    }

    @Override
    void syncPlaybackState() {
        a0 exoPlayer = null;
        if (null == player || null == player.getVideoPlayer()) {
            return;
        } else {
            exoPlayer = player.getVideoPlayer();
            // Returns while an ad plays, so this resync only ever covers content playback.
            if (exoPlayer == null || exoPlayer.isPlayingAd()) {
                return;
            }
        }
        state.setPlayingAd(exoPlayer.isPlayingAd());
        updatePlaybackState(exoPlayer.getPlayWhenReady(), exoPlayer.f());
    }

    @Override
    boolean isPlaybackActive() {
        if (null == player) {
            return false;
        }
        a0 exoPlayer = player.getVideoPlayer();
        int playbackState = exoPlayer.f();
        // 2: buffering, 3: ready
        return exoPlayer.getPlayWhenReady() &&
                (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY);
    }

    @Override
    boolean isLive() {
        if (null == player) {
            return false;
        }
        return player.isLive();
    }

    @Override
    boolean isPlayingAd2() {
        if (null == player) {
            return false;
        }
        return player.isPlayingAd();
    }
}
