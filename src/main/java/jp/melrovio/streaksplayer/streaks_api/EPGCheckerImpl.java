/*
 * Thin EPGChecker facade that sends every call to its own EPGFetcher. getOnce passes interval -1
 * and getRepeatedly passes the caller's interval to the same fetch method, and stopGetModel maps
 * to stop. Callbacks and the position provider are handed straight to the fetcher.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;

/**
 * A wrapper class for {@link EPGFetcher}.
 */
public class EPGCheckerImpl implements EPGChecker {
    private final EPGFetcher fetcher;

    public EPGCheckerImpl() {
        this.fetcher = new EPGFetcher();
    }

    private void startFetching(EPGSettings epgSettings, long interval) {
        fetcher.fetch(epgSettings, interval);
    }

    public void setPositionProvider(CurrentPositionProvider provider) {
        fetcher.setPositionProvider(provider);
    }

    @Override
    public void addCallback(StreaksApiCallback.EPGCallback callback) {
        fetcher.addCallback(callback);
    }

    @Override
    public void getOnce(EPGSettings epgSettings) {
        startFetching(epgSettings, -1);
    }

    @Override
    public void removeCallback(StreaksApiCallback.EPGCallback callback) {
        fetcher.removeCallback(callback);
    }

    @Override
    public void getRepeatedly(EPGSettings epgSettings, long intervalMs) {
        startFetching(epgSettings, intervalMs);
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
