/*
 * Collects monitoring values for a CompositeVideoPlayer, which pairs a content video player with a
 * separate ad player. setPlayer stores the composite player and hands contentListener to the video
 * player and adListener to the ad player. Both listeners forward errors and seeks, but each keeps
 * format and playback-parameter updates only from the side that isPlayingAd() marks as active.
 * State changes go to handlePlaybackState or handleAdPlaybackState, which stamp event times into
 * the inherited values map, start or stop contentTimer and adTimer, and fire play or resume
 * events. reportPlayhead and reportDuration read both players and write positions, durations,
 * volume and the live flag into the same map.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.analytics.b;
import com.google.android.exoplayer2.s;

import jp.melrovio.streaksplayer.player.CompositeVideoPlayer;
import jp.melrovio.streaksplayer.player.PlayerWrapper;

public class CompositeVideoPlayerMonitor extends Monitor<CompositeVideoPlayer> {

    /**
     * Set only by setPlayer, and only when both inner players exist; isPlaying, attachListeners,
     * the report methods and refreshState return early while it is null.
     */
    public CompositeVideoPlayer compositePlayer;

    /** 直前のイベント */
    private int lastPlaybackState;

    /**
     * モニタリングループ内の判定用のイベントリスナ
     * コンテンツ再生状態を設定するためのリスナー
     */
    private final b contentListener = new b() {
        @Override
        public void onDecoderInputFormatChanged(a eventTime, int trackType, StreaksFormat format) {
            // While an ad is playing, format changes are left to adListener, so here only the
            // content side's format reaches updateFormat and reportRendition.
            if (compositePlayer.isPlayingAd()) {
                return;
            }
            updateFormat(trackType, format);
            reportRendition();
        }
        @Override
        public void onPlaybackParametersChanged(a eventTime, s playbackParameters) {
            if (compositePlayer.isPlayingAd()) {
                return;
            }
            updatePlaybackParameters(playbackParameters);
        }
        @Override
        public void onPlayerError(a eventTime, StreaksExoPlaybackException error) {
            reportPlayerError(error);
        }
        @Override
        public void onPlayerStateChanged(a eventTime, boolean playWhenReady, int playbackState) {
            handlePlaybackState(playWhenReady, playbackState);
        }

        @Override
        public void onSeekProcessed(a eventTime) {
            handleSeekProcessed();
        }

        @Override
        public void onSeekStarted(a eventTime) {
            handleSeekStarted();
        }

        @Override
        public void onTimelineChanged(a eventTime, int reason) {
            if (compositePlayer == null) {
                return;
            }
            // Only this listener refreshes the inherited timeline, and getPlayheadSeconds reads
            // the ad player's position against that same timeline.
            timeline = compositePlayer.getVideoPlayer().e();
        }
    };

    /**
     * モニタリングループ内の判定用のイベントリスナ
     * 広告再生状態を設定するためのリスナー
     */
    private final b adListener = new b() {
        @Override
        public void onDecoderInputFormatChanged(a eventTime, int trackType, StreaksFormat format) {
            // This is the mirror of the content listener: format changes are applied only while
            // isPlayingAd() is true.
            if (!compositePlayer.isPlayingAd()) {
                return;
            }
            updateFormat(trackType, format);
            reportRendition();
        }
        @Override
        public void onPlaybackParametersChanged(a eventTime, s playbackParameters) {
            if (!compositePlayer.isPlayingAd()) {
                return;
            }
            updatePlaybackParameters(playbackParameters);
        }
        @Override
        public void onPlayerError(a eventTime, StreaksExoPlaybackException error) {
            reportPlayerError(error);
        }
        @Override
        public void onPlayerStateChanged(a eventTime, boolean playWhenReady, int playbackState) {
            // Ad state changes go to handleAdPlaybackState, which reacts only to ready with
            // play-when-ready; seeks and errors take the same paths as on the content side.
            handleAdPlaybackState(playWhenReady, playbackState);
        }

        @Override
        public void onSeekProcessed(a eventTime) {
            handleSeekProcessed();
        }

        @Override
        public void onSeekStarted(a eventTime) {
            handleSeekStarted();
        }
    };

    public CompositeVideoPlayerMonitor(Context ctx, MonitorLoader.MonitorInfoAdapter adapter, String userAgent) {
        super(ctx, adapter, userAgent);
    }

    /**
     * プレイヤーが再生状態か判定する。
     */
    private boolean isPlayingState(a0 player) {
        if (player == null) {
            return false;
        }

        // A paused player never counts as playing: with playWhenReady false the result is false
        // for every state, and with it true only buffering and ready give true.
        int state = player.f();
        // バッファリング中(2)または再生準備完了(3)
        return player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    private float getPlayheadSeconds(a0 player) {
        if (player == null) {
            return 0.0f;
        }

        // The inherited timeline and period are used for whichever player is passed in.
        long position = PlayerWrapper.getContentPeriodPositionMs(player, timeline, period);

        // position / 1000 is long division before the float conversion, so 2500 ms gives 2.0
        // seconds, and a negative position gives 0.
        return (0 <= position) ? (position / 1000) : 0;
    }

    /**
     * プレイヤーがアクティブな再生中か取得する。
     */
    @Override
    boolean isPlaying() {
        if (compositePlayer == null) {
            return false;
        }

        // True when either player is playing, so an ad that plays while the content player waits
        // still counts as playing.
        return isPlayingState(compositePlayer.getVideoPlayer())
                || isPlayingState(compositePlayer.getAdPlayer());
    }

    /**
     * 広告再生中かどうかを取得する。
     * @return 広告再生中の場合true、広告以外の再生中の場合false
     */
    @Override
    boolean isAdPlaying() {
        if (compositePlayer == null) {
            return false;
        }

        return compositePlayer.isPlayingAd();
    }

    /**
     * コンテンツと広告のプレイヤーに、それぞれのモニタリング用リスナーを渡す。
     */
    @Override
    void attachListeners() {
        if (compositePlayer == null) {
            return;
        }

        // Unlike setPlayer, a missing inner player is skipped on its own instead of stopping the
        // whole call.
        a0 videoPlayer = compositePlayer.getVideoPlayer();
        a0 adPlayer = compositePlayer.getAdPlayer();
        if (videoPlayer != null) {
            videoPlayer.b(contentListener);
        }
        if (adPlayer != null) {
            adPlayer.b(adListener);
        }
    }

    /**
     * プレイヘッドを送信する。
     */
    @Override
    void reportPlayhead() {
        if (compositePlayer == null) {
            return;
        }

        a0 videoPlayer = compositePlayer.getVideoPlayer();
        if (videoPlayer != null) {
            float playhead = getPlayheadSeconds(videoPlayer);
            // playhead and adPlayhead are both written whenever their players exist, whichever
            // side is active.
            values.put("playhead", playhead);
        }

        a0 adPlayer = compositePlayer.getAdPlayer();
        if (adPlayer != null) {
            float adPlayhead = getPlayheadSeconds(adPlayer);
            values.put("adPlayhead", adPlayhead);
        }

        // UTCでの再生時間を設定する
        long playheadAsUTC = compositePlayer.getCurrentPositionAsUTC();
        // A UTC position of zero or below is not written.
        if (0 < playheadAsUTC) {
            values.put("playheadAsUTC", playheadAsUTC);
        }
    }

    /**
     * 動画の総合時間と各種設定値を送信する。
     */
    @Override
    void reportDuration() {
        if (compositePlayer == null) {
            return;
        }

        a0 videoPlayer = compositePlayer.getVideoPlayer();
        if (videoPlayer != null) {
            // コンテンツ再生時間
            long duration = videoPlayer.getDuration();
            // Duration is stored in whole seconds, so 90500 ms becomes 90, and durationchange is
            // stamped only when update returns true; a zero or negative duration writes nothing.
            if (0 < duration && values.update("duration", duration/1000)) {
                values.put("durationchange", System.currentTimeMillis());
            }
        } else {
            // The live value written here is replaced below by isLive(), which runs on every call
            // that gets this far.
            values.put("duration", null);
            values.put("live", false);
        }

        a0 adPlayer = compositePlayer.getAdPlayer();
        if (adPlayer != null) {
            long adDuration = adPlayer.getDuration();
            if (0 < adDuration) {
                // The ad duration uses the same whole-second division but stamps no change time.
                values.update("adDuration", (adDuration / 1000));
            }
        } else {
            values.put("adDuration", null);
        }

        boolean isLive = isLive();
        values.put("live", isLive);
        if (isLive) {
            // For a live stream the duration is cleared after any update above, even if
            // durationchange was just stamped.
            values.put("duration", null);
        }

        if (videoPlayer != null) {
            s playbackParameters = videoPlayer.u();
            // playrate is taken only from the video player, even while an ad plays.
            values.put("playrate", playbackParameters.b);
        }
        int volume = getVolume();
        // A negative volume from getVolume is skipped, and volumechange is stamped only when
        // update returns true.
        if (0 <= volume && values.update("volume", volume)) {
            values.put("volumechange", System.currentTimeMillis());
        }
    }

    /**
     * プレイヤーをセットする。
     */
    @Override
    void setPlayer(CompositeVideoPlayer player) {
        // All three must be non-null; otherwise the call is ignored and any earlier player stays
        // in place.
        if (player == null || player.getVideoPlayer() == null || player.getAdPlayer() == null) {
            return;
        }

        this.compositePlayer = player;
        this.compositePlayer.getVideoPlayer().a(contentListener);
        this.compositePlayer.getAdPlayer().a(adListener);
    }

    /**
     *広告プレイヤーのステートを受け取る
     */
    void handleAdPlaybackState(boolean playWhenReady, int playbackState) {
        if (compositePlayer == null || compositePlayer.getAdPlayer() == null) {
            return;
        }

        a0 adPlayer = compositePlayer.getAdPlayer();
        // Only ready with play-when-ready is handled, so pauses or buffering on the ad player
        // change no flag or timer here.
        if (playbackState == Player.STATE_READY && playWhenReady) {

            // 広告再生中フラグをtrueにする
            playState.setAdPlaying(true);

            // 広告再生初期化イベントを発火する。
            if (!playState.adSession.isStarted()) {
                // firePlay is skipped once the ad session reports started, so it fires at most
                // once per session from this path.
                firePlay();
            }

            updatePlaybackParameters(adPlayer.u());
            updateFormat(2, adPlayer.v());
            updateFormat(1, adPlayer.r());
            startTimer(adTimer);
        }
    }

    /**
     * プレイヤーのステートを受け取る
     */
    void handlePlaybackState(boolean playWhenReady, int playbackState) {
        if (compositePlayer == null || compositePlayer.getVideoPlayer() == null) {
            return;
        }

        a0 videoPlayer = compositePlayer.getVideoPlayer();
        // waiting is stamped and bufferingMonitor started only on the first buffering report;
        // repeats are ignored until a non-buffering state calls finishBuffering.
        if (playbackState == Player.STATE_BUFFERING) {
            // バッファリングイベントを発生させる。
            if (!playState.isBuffering()) {
                values.put("waiting", System.currentTimeMillis());
                playState.setBuffering(true);

                bufferingMonitor.onBufferingStarted();
            }
        } else {
            finishBuffering();
        }

        // The ended stamp stops only contentTimer; adTimer is left as it is.
        if (playbackState == 4) {
            // 再生完了イベントを発生させる。
            values.put("ended", System.currentTimeMillis());
            playState.setEnded(true);
            stopTimer(contentTimer);
        }

        // Every ready report, whether paused or playing, stamps canplay and ends with
        // reportDuration.
        if (playbackState == Player.STATE_READY) {
            // 広告再生中フラグをセットする。
            playState.setAdPlaying(this.compositePlayer.isPlayingAd());

            // 再生準備完了イベントを発生させる。
            values.put("canplay", System.currentTimeMillis());

            // lastPlaybackState starts at 0 and is set at the end of every call, so canplaythrough
            // needs a buffering report directly before this ready one: 2 then 3 stamps it, 3 then
            // 3 does not.
            if (this.lastPlaybackState == Player.STATE_BUFFERING) {
                values.put("canplaythrough", System.currentTimeMillis());
            }

            // 再生ボタンONの時
            if (playWhenReady) {

                updatePlaybackParameters(videoPlayer.u());
                updateFormat(2, videoPlayer.v());
                updateFormat(1, videoPlayer.r());

                // Both timers start here, so adTimer also starts on the content path.
                startTimer(contentTimer);
                startTimer(adTimer);

                // 再生開始イベントを発生させる。
                values.put("playing", System.currentTimeMillis());

                // ポーズ中か非ポーズ中か
                if (playState.isPaused()) {
                    // A pause recorded earlier turns this ready-and-playing report into a resume;
                    // without one it fires play.
                    fireResume();
                } else {
                    firePlay();
                }

                // 再生まち状態なら、解除
                if (playState.isWaitingPlay()) {
                    playState.setPausing(false);
                }

            } else {
                // 再生をポーズさせる。
                playState.setPausing(true);
                playState.setWaitingPlay(false);

                // contentTimer always stops on pause; adTimer stops only when playState does not
                // mark an ad as playing.
                stopTimer(contentTimer);

                if (!playState.isAdPlaying()) {
                    stopTimer(adTimer);
                }
                // On pause, rendition is reported only if none has been recorded yet and the
                // content side is active.
                if (rendition == null) {
                    if (!compositePlayer.isPlayingAd()) {
                        reportRendition();
                    }
                }
            }

            reportDuration();
        }

        // 直前の再生状態を保持する
        this.lastPlaybackState = playbackState;
    }

    /**
     * プレイヤーステートを更新する。
     */
    @Override
    void refreshState() {
        if (compositePlayer == null) return;
        a0 videoPlayer = compositePlayer.getVideoPlayer();
        if (videoPlayer == null) return;

        // Re-runs handlePlaybackState with the video player's current values, but only outside
        // ads; each refresh while ready stamps canplay again and fires play or resume again when
        // play-when-ready is set.
        if (!compositePlayer.isPlayingAd()) {
            handlePlaybackState(videoPlayer.getPlayWhenReady(), videoPlayer.f());
        }
    }

    /**
     * 動画がライブ動画か
     * @return true:ライブ、false:VOD
     */
    @Override
    boolean isLive() {
        if (compositePlayer == null) {
            return false;
        }
        return compositePlayer.isLive();
    }

}
