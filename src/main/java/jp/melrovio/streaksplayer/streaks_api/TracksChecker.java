/*
 * Narrows StreaksApiChecker to the tracks API: it takes TracksSettings and reports each STRTracks
 * to TracksCallback.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

public interface TracksChecker extends StreaksApiChecker<TracksSettings, StreaksApiCallback.TracksCallback> {
}
