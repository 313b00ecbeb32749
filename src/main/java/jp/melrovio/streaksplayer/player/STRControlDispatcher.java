package jp.melrovio.streaksplayer.player;

/**
 * Carries out the playback commands of a notification or a remote control. Each method returns true
 * when it handled the command.
 */
public interface STRControlDispatcher {

  boolean dispatchPlay(STRPlayBackController controller);

  boolean dispatchPause(STRPlayBackController controller);

  boolean dispatchSeekTo(STRPlayBackController controller, long positionMs);

  boolean dispatchSkipNext();

  boolean dispatchSkipPrevious();

  boolean dispatchStop();
}
