/*
 * Narrows StreaksApiChecker to the Live Info API: it takes LiveInfoSettings and reports to
 * LiveInfoCallback.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;

public interface LiveInfoApiCaller extends StreaksApiChecker<LiveInfoSettings, StreaksApiCallback.LiveInfoCallback> {
}
