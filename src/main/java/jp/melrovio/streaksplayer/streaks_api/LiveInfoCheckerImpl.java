/*
 * Thin LiveInfoApiCaller facade that sends every call to its own LiveInfoFetcher. getOnce passes
 * interval -1 and getRepeatedly passes the caller's interval to the same fetch method.
 * stopGetModel maps to the fetcher's stop, and callback registration is forwarded unchanged.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;

/**
 * A class for LiveInfoFetcher wrapper.
 */
public class LiveInfoCheckerImpl implements LiveInfoApiCaller {
    private final LiveInfoFetcher fetcher;

    public LiveInfoCheckerImpl() {
        this.fetcher = new LiveInfoFetcher();
    }

    @Override
    public void addCallback(StreaksApiCallback.LiveInfoCallback callback) {
        fetcher.addCallback(callback);
    }

    @Override
    public void removeCallback(StreaksApiCallback.LiveInfoCallback callback) {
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

    @Override
    public void getOnce(LiveInfoSettings settings) {
        fetcher.fetch(settings, -1);
    }

    @Override
    public void getRepeatedly(LiveInfoSettings settings, long interval) {
        fetcher.fetch(settings, interval);
    }
}
