/*
 * Narrows StreaksApiChecker to the playback API: it takes PlaybackApiSettings and reports each
 * STRMedia to PlaybackApiCallback.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;

public interface PlaybackApiCaller extends StreaksApiChecker<PlaybackApiSettings, StreaksApiCallback.PlaybackApiCallback> {
}
