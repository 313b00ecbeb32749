package jp.melrovio.streaksplayer.widget.sample_player_setting;

/**
 * A screen that consumes back presses itself. The host calls it first.
 */
public interface STRHandleBackPressedDispatcher {

    /**
     * @return true when the back press was consumed
     */
    boolean handleBackPressed();
}
