package jp.melrovio.streaksplayer.player;

import android.content.Context;
import android.os.Looper;
import java.util.UUID;
import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.model.STRSource;
import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;
import jp.melrovio.streaksplayer.model.STRTrackGroupArray;
import jp.melrovio.streaksplayer.monitor.MonitorLoader;
import jp.melrovio.streaksplayer.util.STRUtil;

/**
 * The public face of one playback session: each call hands on to the {@link STRPlayBackSession}
 * that does the work. Build it with {@link Builder} on the looper that will drive it.
 */
public class STRPlayBackController {

  private final STRPlayBackSession session;

  private STRPlayBackController(final STRPlayBackSession session) {
    this.session = session;
  }

  public static class Builder {
    private final Context context;
    private boolean useMonitor;
    private MonitorLoader.MonitorInfoAdapter infoAdapter;

    public Builder(final Context context) {
      this.context = context;
    }

    /** Turns the monitor on or off; with a null adapter the session uses its default adapter. */
    public Builder setUseMonitor(
        final boolean useMonitor, final MonitorLoader.MonitorInfoAdapter infoAdapter) {
      this.useMonitor = useMonitor;
      this.infoAdapter = infoAdapter;
      return this;
    }

    public STRPlayBackController build() {
      final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      return new STRPlayBackController(
          new STRPlayBackSession(
              context,
              looper,
              STRUtil.getDefaultUserAgent(context),
              UUID.randomUUID().toString(),
              useMonitor,
              infoAdapter));
    }
  }

  public void addPlayerListener(final STRPlayerListener listener) {
    session.addPlayerListener(listener);
  }

  public void removePlayerListener(final STRPlayerListener listener) {
    session.removePlayerListener(listener);
  }

  /** The live parameters of the next prepare; changes to the returned object take effect. */
  public PlaybackParams getCurrentPlaybackParams() {
    return session.getPlaybackParams();
  }

  public void createPlayer(final PlayerParams params) {
    session.initializePlayer(params);
  }

  public void setSource(final STRSource source) {
    session.setSource(source);
  }

  public void setMedia(final STRMedia media) {
    session.setMedia(media);
  }

  /** Ad settings for the next prepare (client-side ads). */
  public void setAdParams(final AdParams adParams) {
    session.setAdParams(adParams);
  }

  public void prepare() {
    session.prepareSource();
  }

  public void play() {
    session.play();
  }

  public void pause() {
    session.pause();
  }

  public boolean isPlaying() {
    return session.isPlaying();
  }

  public void seekTo(final long positionMs) {
    session.seekTo(positionMs);
  }

  /** The ad's position while an ad plays, the content's otherwise. */
  public long getCurrentMsPosition() {
    return session.isPlayingAd() ? session.getAdOrContentPosition() : session.getCurrentPosition();
  }

  /** The ad's duration while an ad plays, the content's otherwise. */
  public long getMsDuration() {
    return session.isPlayingAd() ? session.getAdOrContentDuration() : session.getDuration();
  }

  public STRTrackGroupArray getCurrentTrackGroupArray() {
    return session.getCurrentTrackGroupArray();
  }

  public boolean isLive() {
    return session.isLive();
  }

  public boolean isPlayingAd() {
    return session.isPlayingAd();
  }

  public void skipAd() {
    session.skipAd();
  }

  public void finishAd() {
    session.finishAd();
  }

  public void release() {
    session.releaseAll();
  }

  public Looper getMyLooper() {
    return session.getLooper();
  }

  public STRSource getCurrentSource() {
    return session.getCurrentSource();
  }

  public float getSpeed() {
    return session.getSpeed();
  }

  public void setSpeed(final float speed) {
    session.setSpeed(speed);
  }

  /** Sets playerParams.allowNoTrack. */
  public void setAllowNoTrack(final boolean allowNoTrack) {
    session.setAllowNoTrack(allowNoTrack);
  }

  /** Sets playerParams.maxBitrate. */
  public void setMaxBitrate(final int maxBitrate) {
    session.setMaxBitrate(maxBitrate);
  }

  public void setMaxVideoSize(final int maxVideoWidth, final int maxVideoHeight) {
    session.setVideoSizeLimit(maxVideoWidth, maxVideoHeight);
  }

  public void setSurfaceView() {
    session.setSurfaceView();
  }

  public void surfaceViewClear() {
    session.setSurfaceViewClear();
  }

  // Used by the player view's settings (widget.STRPlayerView).

  public void selectTrackGroups(final STRSwitchableTrackGroup[] trackGroups) {
    session.selectTrackGroups(trackGroups);
  }

  public STRSwitchableTrackGroup[] getSelectedTrackGroups() {
    return session.getSelectedTrackGroups();
  }

  public void setPitch(final float pitch) {
    session.setPitch(pitch);
  }

  public float getPitch() {
    return session.getPitch();
  }
}
