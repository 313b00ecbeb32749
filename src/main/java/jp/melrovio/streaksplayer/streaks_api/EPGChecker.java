package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;

public interface EPGChecker extends StreaksApiChecker<EPGSettings, StreaksApiCallback.EPGCallback> {
    /**
     * Supplies the position that EPGFetcher compares against event start times to detect program
     * changes. Values of zero or below are treated as unknown.
     */
    interface CurrentPositionProvider {
        /**
         * Get current playback position.
         *
         * @return Current playback position in millisecond since epoch.
         */
        long getCurrentPositionAsUtc();
    }
}
