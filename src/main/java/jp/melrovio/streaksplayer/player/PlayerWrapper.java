package jp.melrovio.streaksplayer.player;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.a0;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.source.hls.playlist.b;
import com.google.android.exoplayer2.source.hls.playlist.e;
import com.google.android.exoplayer2.source.m;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.trackselection.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.streaks_api.EPGChecker;

/**
 * PlayerWrapper.<br>
 */
public interface PlayerWrapper extends EPGChecker.CurrentPositionProvider {
	/** TAG. */
	String TAG = "PlayerWrapper";

	/** コンテンツ終了とみなす閾値(MSec). */
	long THRESHOLD_END_OF_CONTENT_MS = 1000L;

	/** 終了位置からこれ以上離れた場合に <br>
	 * Complete フラグをリセットする閾値(MSec). */
	long THRESHOLD_RESET_END_OF_CONTENT_MS = 5000L;

	/**
	 * コンテンツ期間位置を取得します（Msec）.<br>
	 * コンテンツ位置から最初の期間の開始位置を差し引きます.<br>
	 *
	 * @param player ExoPlayer.
	 * @return コンテンツ期間位置.
	 */
	static long getContentPeriodPositionMs(t player, b0 timeline, b0.b period ) {

		// Position minus the start of window 0. For example, 65000 with a start of 5000 gives
		// 60000. A null or empty timeline returns the raw position.
		long contentPositionMs     = player.getContentPosition();
		long currentContentStartMs = 0;

		if (timeline != null && !timeline.c()) {
			currentContentStartMs = timeline.a(0, period ).e();
		}

		return contentPositionMs - currentContentStartMs;
	}

	/**
	 * HlsMediaPlaylistのStart時間の差を考慮したStart時間を返します.
	 *
	 * @param oldPlaylist HlsMediaPlaylist (古い)
	 * @param newPlaylist HlsMediaPlaylist (新しい)
	 * @return 時間差を考慮するStart時間
	 */
	static long getStartTimeUsFromHLSPlaylist(e oldPlaylist, e newPlaylist) {
		// A missing new playlist yields 0 regardless of the old one.
		if (newPlaylist == null) {
			return 0;
		}

		// max with 0 clamps a negative newPlaylist.f to 0.
		long newStartTimeUs = Math.max(0, newPlaylist.f);

		if (oldPlaylist == null) {
			return newStartTimeUs;
		}

		long startTimeUs;
		e. a matchFirstSegment = b.a(oldPlaylist, newPlaylist);

		// Order matters. A segment found by b.a wins, then the size-and-index comparison, and only
		// then the clamped value from the new playlist.
		if (matchFirstSegment != null) {
			startTimeUs = oldPlaylist.f + matchFirstSegment.g;
		}
		else if (oldPlaylist.o.size() == newPlaylist.i - oldPlaylist.i) {
			startTimeUs = oldPlaylist.b();
		}
		else {
			startTimeUs = newStartTimeUs;
		}
		return startTimeUs;
	}

	/**
	 * コンテンツ位置が終了位置から十分に離れている場合に、 Complete フラグをリセットできるかを返します.
	 *
	 * @param timeline Timeline
	 * @param period Period
	 * @return リセットフラグ
	 */
	default boolean canResetCompleteFlag(b0 timeline, b0.b period ) {

		a0 videoPlayer = getVideoPlayer();

		boolean reset = false;

		if (timeline != null && period != null && videoPlayer != null) {
			long contentPositionMs = videoPlayer.getContentPosition();
			long startTimeMs = 0;

			if (!timeline.c()) {
				startTimeMs = timeline.a(0, period).e();
			}

			long contentPeriodPositionMs = contentPositionMs - startTimeMs;
			long duration = videoPlayer.m();

			// Reset needs at least 5000 ms of distance while completion needs 1000 ms or less. For
			// example, with a duration of 60000 and a position of 57000, the difference of 3000 is
			// neither, so the flag is kept. An unset duration never resets.
			reset = duration != C.TIME_UNSET && THRESHOLD_RESET_END_OF_CONTENT_MS <= Math.abs(contentPeriodPositionMs - duration);
		}
		return reset;
	}

	/**
	 * UTC時刻からコンテンツポジションを取得します.
	 *
	 * @param epgStartTimeMs EPG開始時刻（UnixTime）
	 * @return コンテンツポジション. タイムラインが空の場合は -1.
	 */
	default long convertUtcToPosition(long epgStartTimeMs, b0 timeline, b0.c window) {
		long position = -1;

		if (timeline != null && !timeline.c()) {
			a0 videoPlayer = getVideoPlayer();
			int currentIndex = videoPlayer.i();
			timeline.a(currentIndex, window);

			long windowStartTimeMs = window.f;

			// 開始時刻が未設定の場合はそのまま返す
			if (windowStartTimeMs == C.TIME_UNSET) {
				return windowStartTimeMs;
			}
			// For example, a window start of 1000000 and an EPG start of 1060000 give 60000.
			// Callers must handle both -1 for a null or empty timeline and the unset marker
			// returned above.
			position = epgStartTimeMs - windowStartTimeMs;
		}
		return position;
	}

	/**
	 * 現在位置をUTCで取得します。
	 *
	 * @return 現在位置（UnixTime ms）
	 */
	long getCurrentPositionAsUTC();

	@Override
	default long getCurrentPositionAsUtc() {
		// This bridges the provider's getCurrentPositionAsUtc name to getCurrentPositionAsUTC, so
		// implementers define only the latter.
		return getCurrentPositionAsUTC();
	}

	/**
	 * 現在位置を取得します。
	 *
	 * @return 現在位置（ms）
	 */
	long getCurrentPosition();

	/**
	 * 現在のコンテンツのポジション（ms）を取得します。
	 *
	 * @return 再生ポジション（ms）.
	 */
	long getContentPosition();

	STRTrackGroupArray getCurrentTrackGroupArray();

	/**
	 * 長さを取得します。
	 *
	 * @return 長さ（ms）
	 */
	long getDuration();

	float getPitch();

	boolean getPlayWhenReady();

	/**
	 * レンダラーのタイプを取得します.
	 *
	 * @param rendererIndex (0,1, ...)
	 * @return the renderer type
	 */
	int getRendererType(int rendererIndex);

	float getSpeed();

	/**
	 * stream type に応じて、対応する contentType 取得します.
	 *
	 * @param type の対応 contentType を取得する stream type
	 * @return 対応する contentType
	 */
	default List<String> getSupportedContentTypes(int... type) {
		// Code 1 and unknown codes add nothing, repeated codes add duplicates, no arguments give
		// an empty list, and the result is unmodifiable.
		final List<String> supportedTypes = new ArrayList();

		for(int t : type) {
			switch(t) {
				case 0:
					supportedTypes.add("application/dash+xml");
					break;
				case 1:
					break;
				case 2:
					supportedTypes.add("application/x-mpegURL");
					break;
				case 3:
					supportedTypes.addAll(Arrays.asList("video/mp4", "video/webm", "video/3gpp", "audio/mp4", "audio/mpeg"));
					break;
				default:
					break;
			}
		}
		return Collections.unmodifiableList(supportedTypes);
	}

	/**
	 * Gets PlayerWrapper Track Selector.<br>
	 *
	 * @return TrackSelector
	 */
	c getTrackSelector();

	/**
	 * 動画プレイヤーを取得します.
	 * @return the video player
	 */
	a0 getVideoPlayer();

	default boolean isContentComplete(b0 timeline, b0.b period ) {

		a0 videoPlayer = getVideoPlayer();

		if (timeline == null || period == null || videoPlayer == null) {
			return false;
		}

		// Live content is never reported as complete, however close the position is to the
		// duration.
		if (isLive()) {
			return false;
		}

		long contentPositionMs = videoPlayer.getContentPosition();
		long startTimeMs = 0L;

		if (!timeline.c()) {
			startTimeMs = timeline.a(0, period ).e();
		}

		long contentPeriodPositionMs = contentPositionMs - startTimeMs;
		long duration = videoPlayer.m();

		// Completion is accepted within 1000 ms on either side of the duration. For example, 59200
		// against 60000 counts, and so does 60500.
		return duration != C.TIME_UNSET
			 && Math.abs(contentPeriodPositionMs - duration) <= THRESHOLD_END_OF_CONTENT_MS;
	}

	/** ライブの場合 true. */
	boolean isLive();

	boolean isPlaying();

	/**
	 * Returns true if ad playback is in progress.
	 *
	 * @return the boolean
	 */
	boolean isPlayingAd();

	/**
	 * Prepare.
	 *
	 * @param mediaSource メディアソース
	 */
	void prepare(m mediaSource);

	void release();

	/**
	 * シークポジションを設定します.
	 * シークポジションが長さと同じである場合は、1ms後ろの位置へシークします.
	 *
	 * @param positionMs 設定するシークポジション（ミリ秒）
	 */
	default void seekTo(long positionMs) {
		com.google.android.exoplayer2.c player = getVideoPlayer();

		if (player == null) {
			return;
		}

		long currentEndMs = getDuration();
		long adjustPositionMs;

		// Only an exact match with the duration is shifted by 1 ms. An unset duration
		// (Long.MIN_VALUE + 1) passes the position through unchanged.
		if (currentEndMs != C.TIME_UNSET && currentEndMs == positionMs) {
			adjustPositionMs = positionMs + 1;
		}
		else {
			adjustPositionMs = positionMs;
		}
		player.seekTo(adjustPositionMs);
	}

	/**
	 * Seek to the default position.
	 */
	void seekToDefaultPosition();

	/**
	 * Seek to Position as UTC.
	 *
	 * @param epgStartTimeMs EPG StartTime（UnixTime）
	 * @return the boolean
	 */
	boolean seekToUtc(long epgStartTimeMs);

	void setPitch(float pitch);

	/**
	 * Set play when ready.
	 *
	 * @param playWhenReady a boolean for false / true
	 */
	void setPlayWhenReady(boolean playWhenReady);

	void setSpeed(float speed);

	void setSurfaceView();

	void setSurfaceViewClear();

	/**
	 * Set a video view.
	 *
	 * @param player VideoPlayer（ExoPlayer）
	 * @param view the rendering view
	 */
	default void setVideoView(a0 player, View view, Surface surface) {
		if(player == null) {
			return;
		}
		// A View that is neither a SurfaceView nor a TextureView falls through to the Surface
		// argument, which may then be null.
		if (view == null && surface == null) {
			return;
		}
		if (view instanceof SurfaceView) {
			player.a((SurfaceView)view);
		}
		else if (view instanceof TextureView){
			player.a((TextureView)view);
		}
		else {
			player.a(surface);
		}

	}

	void setVolume(float volume);

	void updatePlayerView(View playerView, Surface surface);
}
