package jp.melrovio.streaksplayer.widget.controller_view;

/**
 * Taps on the controller bar of STRPlayerView. The view asks the dispatcher first; true means the
 * app has handled the tap. Apps override only what they need.
 */
public interface STRControllerViewEventDispatcher {

    /**
     * The close part was tapped.
     *
     * @return true when handled
     */
    default boolean onClickClose() {
        return false;
    }
}
