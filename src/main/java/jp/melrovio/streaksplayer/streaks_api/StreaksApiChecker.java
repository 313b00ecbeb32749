package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

/**
 * Fetches one STREAKS API model, once or repeatedly, and reports it to the registered callbacks.
 */
public interface StreaksApiChecker<S extends StreaksApiSettings, C extends StreaksApiCallback> {
    void addCallback(C callback);

    void removeCallback(C callback);

    void getOnce(S settings);

    /**
     * Fetches again intervalMs after each result until stopGetModel or destroy.
     */
    void getRepeatedly(S settings, long intervalMs);

    /**
     * Stops fetching and drops the callbacks.
     */
    void destroy();

    void stopGetModel();
}
