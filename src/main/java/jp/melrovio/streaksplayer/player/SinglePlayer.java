/*
 * Adapts a single player object to the PlayerWrapper interface and passes most calls straight
 * through to it. The constructor hands this object to the player and attaches the stored view and
 * surface. Each onTimelineChanged call recomputes utcOffsetMs from the new timeline and keeps that
 * timeline in lastTimeline. getCurrentPositionAsUTC reads that offset, and seekToUtc reads
 * lastTimeline together with the reused window. release resets the offset and the cached HLS
 * playlist, so UTC positions read as 0 until a later timeline change sets a new offset.
 */
package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.analytics.b;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.hls.g;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.trackselection.c;

import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.util.STRPlayerUtil;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * 通常のExoPlayerを管理するPlayerWrapperです。
 */
public class SinglePlayer implements PlayerWrapper, b {

    /**
     * Set once in the constructor; every getter and setter below delegates to it.
     */
    private final a0 player;
    private final c trackSelector;

    /** VideoView および Surface を保持しておく */
    private View videoView;

    /**
     * ExoPlayer が参照する Surface インスタンスです
     */
    private Surface surface;

    /**
     * Positionの算出・シークで参照するウィンドウ
     */
    private final b0.c window;

    /**
     * UTC計算用
     */
    private long utcOffsetMs = 0L;
    /**
     * Playlist from the previous HLS timeline update, passed into the next start-time calculation.
     */
    private e hlsPlaylist = null;

    /**
     * Timeline seen by the most recent onTimelineChanged; seekToUtc converts UTC values against
     * it.
     */
    private b0 lastTimeline;

    /**
     * Finds the stream's start time from the manifest of the current window. If the timeline is
     * null or its c() check is true, startTimeMs stays 0. Either way the result of
     * e.b(startTimeMs) replaces utcOffsetMs.
     */
    private void updateUtcOffset(b0 timeline) {
        long startTimeMs = 0L;
        if (timeline != null && !timeline.c()) {
            timeline.a(player.i(), window);

            // HLS branch: the start time is computed from the previous playlist and the new one.
            // Only a positive result replaces hlsPlaylist.
            if (window.d instanceof g) {
                g manifest = (g) window.d;
                startTimeMs = PlayerWrapper.getStartTimeUsFromHLSPlaylist(hlsPlaylist, manifest.b);
                if (0 < startTimeMs) {
                    hlsPlaylist = manifest.b.a(startTimeMs, manifest.b.h);
                }

            } else if (window.d instanceof com.google.android.exoplayer2.source.dash.manifest.b) {
                // DASH branch: the value starts as the TIME_UNSET sentinel, which is negative, so
                // the window's value is used when the timeline is not the DASH type.
                long startTimeSec = C.TIME_UNSET;

                if (timeline instanceof com.google.android.exoplayer2.source.dash.c.b) {
                    com.google.android.exoplayer2.source.dash.c.b dashTimeline = (com.google.android.exoplayer2.source.dash.c.b) timeline;
                    startTimeSec = dashTimeline.d;
                }

                if (startTimeSec < 0L) {
                    startTimeSec = window.f;
                }

                // Scales seconds to milliseconds, for example 1600000000 becomes 1600000000000. A
                // negative value is passed on unscaled.
                if (0 <= startTimeSec) {
                    startTimeMs = startTimeSec * 1000L;
                } else {
                    startTimeMs = startTimeSec;
                }
            }
        }

        utcOffsetMs = com.google.android.exoplayer2.e.b(startTimeMs);
    }

    /**
     * コンストラクタです。
     *
     * @param player ExoPlayerのインスタンス
     * @param trackSelector ExoPlayer の TrackSelector
     * @param videoView ExoPlayerのVideoViewインスタンス
     * @param surface ExoPlayerのViewがSurfaceだった場合のSurfaceインスタンス
     */
    public SinglePlayer(a0 player, c trackSelector, View videoView, Surface surface) {
        com.google.android.exoplayer2.util.a.a(player);
        this.window = new b0.c();
        this.player = player;
        this.videoView = videoView;
        this.surface = surface;
        this.trackSelector = trackSelector;

        // Passes this object to the player before the view is attached.
        player.a(this);

        setVideoView(player, videoView, surface);
    }

    @Override
    public long getContentPosition() {
        return player.getContentPosition();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionAsUTC() {
        // A non-positive offset means none has been computed yet, or release has cleared it, so 0
        // is returned instead of a content-relative value. For example, an offset of 1600000000000
        // plus a position of 5000 gives 1600000005000.
        if (utcOffsetMs <= 0L) {
            return 0L;
        }

        return utcOffsetMs + player.getContentPosition();
    }

    @Override
    public STRTrackGroupArray getCurrentTrackGroupArray() {
        return STRUtil.convertTrackGroupArray(player.t());
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public float getPitch() {
        return player.u().c;
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public int getRendererType(int index) {
        return player.getRendererType(index);
    }

    @Override
    public float getSpeed() {
        return player.u().b;
    }

    @Override
    public c getTrackSelector() {
        return trackSelector;
    }

    @Override
    public a0 getVideoPlayer() {
        return player;
    }

    @Override
    public boolean isLive() {
        return STRPlayerUtil.isLive(player);
    }

    @Override
    public boolean isPlaying() {
        return player.n();
    }

    @Override
    public boolean isPlayingAd() {
        // Reports an ad only while playback is also requested, so a paused ad reads as false.
        return player.isPlayingAd() && player.getPlayWhenReady();
    }

    /**
     * タイムラインが変更された時に呼ばれます。
     *
     * @param eventTime タイムラインが変更された時刻
     * @param reason タイムラインが変更された理由
     */
    @Override
    public void onTimelineChanged(b.a eventTime, int reason) {
        b0 currentTimeline = player.e();

        // Position計算用にUTCとメディアポジションのオフセットを保持する
        updateUtcOffset(currentTimeline);

        // Stored after the offset update so that seekToUtc converts against the same timeline the
        // offset came from.
        lastTimeline = currentTimeline;
    }

    @Override
    public void prepare(m mediaSource) {
        player.a(mediaSource);
    }

    @Override
    public void release() {
        player.w();

        // 内部変数のお掃除
        utcOffsetMs = 0L;
        // Cleared so the next HLS start-time calculation has no previous playlist.
        hlsPlaylist = null;
    }

    @Override
    public void seekTo(long positionMs) {
        PlayerWrapper.super.seekTo(positionMs);
    }

    @Override
    public void seekToDefaultPosition() {
        player.o();
    }

    @Override
    public boolean seekToUtc(long timeMs) {
        long mediaPosition = convertUtcToPosition(timeMs, lastTimeline, window);

        // Rejects targets before the start or past the duration without seeking. For example, a
        // position of 120000 with a duration of 100000 returns false.
        if (mediaPosition < 0L || getVideoPlayer().getDuration() < mediaPosition) {
            return false;
        }

        seekTo(mediaPosition);
        return true;
    }

    @Override
    public void setPitch(float pitch) {
        s param = player.u();
        // Keeps the current b value, which getSpeed reads, and replaces only the pitch.
        param = new s(param.b, pitch);
        player.a(param);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.a(playWhenReady);
    }

    @Override
    public void setSpeed(float speed) {
        s param = player.u();
        // Keeps the current c value, which getPitch reads, and replaces only the speed.
        param = new s(speed, param.c);
        player.a(param);
    }

    @Override
    public void setSurfaceView() {
        setVideoView(player, videoView, surface);
    }

    @Override
    public void setSurfaceViewClear() {
        player.q();
    }

    @Override
    public void setVolume(float volume) {
        player.a(volume);
    }

    @Override
    public void updatePlayerView(View videoView, Surface surface) {
        // Stored first so that later setSurfaceView calls reattach this view and surface.
        this.videoView = videoView;
        this.surface = surface;
        setSurfaceView();
    }

}
