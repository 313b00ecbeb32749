/*
 * Thin PlaybackApiCaller facade that sends every call to its own PlaybackFetcher. getOnce passes
 * interval -1 and getRepeatedly passes the caller's interval to the same fetch method.
 * stopGetModel maps to the fetcher's stop, and callback registration is forwarded unchanged.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;

/**
 * A wrapper class for {@link PlaybackFetcher}.
 */
public class PlaybackCheckerImpl implements PlaybackApiCaller {
    private final PlaybackFetcher fetcher;

    public PlaybackCheckerImpl() {
        this.fetcher = new PlaybackFetcher();
    }

    @Override
    public void addCallback(StreaksApiCallback.PlaybackApiCallback callback) {
        fetcher.addCallback(callback);
    }

    @Override
    public void getOnce(PlaybackApiSettings settings) {
        fetcher.fetch(settings, -1);
    }

    @Override
    public void getRepeatedly(PlaybackApiSettings settings, long interval) {
        fetcher.fetch(settings, interval);
    }

    @Override
    public void removeCallback(StreaksApiCallback.PlaybackApiCallback callback) {
        fetcher.removeCallback(callback);
    }

    @Override
    public void destroy() {
        fetcher.destroy();
    }

    @Override
    public void stopGetModel() {
        fetcher.stop();
    }
}
