/*
 * Implements TracksChecker by passing each call to one private TracksFetcher. That fetcher runs
 * TracksRequest loads through BaseFetcher and fans each result or failure out to the registered
 * TracksCallbacks. getOnce and getRepeatedly both go through fetch, which first stops any running
 * load and pending refetch, so a new call replaces the old one instead of running beside it.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.TracksRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

/**
 * A wrapper class for the tracks fetcher.
 */
public class TracksCheckerImpl implements TracksChecker {
    private final TracksFetcher fetcher;

    public TracksCheckerImpl() {
        // Created in the constructor, so the fetcher's handler binds to the looper of the thread
        // that creates this checker, or to the main looper if that thread has none.
        this.fetcher = new TracksFetcher();
    }

    @Override
    public void addCallback(StreaksApiCallback.TracksCallback callback) {
        fetcher.addCallback(callback);
    }

    @Override
    public void removeCallback(StreaksApiCallback.TracksCallback callback) {
        fetcher.removeCallback(callback);
    }

    @Override
    public void getOnce(TracksSettings settings) {
        // -1 is not above 0, so scheduleNext never posts a refetch.
        fetcher.fetch(settings, -1);
    }

    @Override
    public void getRepeatedly(TracksSettings settings, long interval) {
        // An interval of 0 or below also fetches only once.
        fetcher.fetch(settings, interval);
    }

    @Override
    public void destroy() {
        fetcher.destroy();
    }

    @Override
    public void stopGetModel() {
        // Unlike destroy, this keeps the callbacks, so a later getOnce or getRepeatedly reports to
        // them again.
        fetcher.stop();
    }

    /**
     * Fetches the text tracks of a media, like LiveInfoFetcher does the live info.
     */
    static class TracksFetcher extends BaseFetcher<TracksSettings, StreaksApiCallback.TracksCallback, STRTracks> {
        private final ApiRequest.Callback<STRTracks> callback = new ApiRequest.Callback<STRTracks>() {
            @Override
            public void onSuccess(STRTracks response) {
                for (StreaksApiCallback.TracksCallback callback : callbacks) {
                    callback.onGetTracks(response);
                }
            }

            @Override
            public void onFail(Exception e) {
                for (StreaksApiCallback callback : callbacks) {
                    callback.onGetModelFailed(e);
                }
            }
        };

        @Override
        ApiRequest.Callback<STRTracks> getRequestCallback() {
            return callback;
        }

        @Override
        ApiRequest<TracksSettings, STRTracks> createRequest() {
            return new TracksRequest(handler.getLooper());
        }
    }
}
