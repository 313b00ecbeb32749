/*
 * Specializes BaseFetcher for SSAI sessions. Each load gets a fresh SsaiSessionRequest from
 * createRequest. One shared callback passes the result list, or the failure, to every registered
 * SsaiSessionCallback. Refetching and dropping stale results stay with BaseFetcher.
 */
package jp.melrovio.streaksplayer.streaks_api;

import java.util.ArrayList;
import java.util.List;

import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.SsaiSessionRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.SsaiSessionSettings;

/**
 * Posts the SSAI session request and hands the sessions the server answered to the callbacks.
 */
public class SsaiSessionFetcher extends BaseFetcher<SsaiSessionSettings, StreaksApiCallback.SsaiSessionCallback, List<SsaiSessionResponse>> {
    /**
     * A single instance serves every load. BaseFetcher wraps it, so results of stopped or replaced
     * loads never reach it.
     */
    private final ApiRequest.Callback<List<SsaiSessionResponse>> callback = new ApiRequest.Callback<List<SsaiSessionResponse>>() {
        @Override
        public void onSuccess(List<SsaiSessionResponse> response) {
            // An empty body parses to null; callers read the list, so they get an empty one.
            List<SsaiSessionResponse> sessions = response != null ? response : new ArrayList<>();
            // callbacks is a CopyOnWriteArrayList, so the loop runs over a snapshot, and a
            // callback that removes itself here does not disturb it.
            for (StreaksApiCallback.SsaiSessionCallback callback : callbacks) {
                callback.onSessionsReceived(sessions);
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
    ApiRequest.Callback<List<SsaiSessionResponse>> getRequestCallback() {
        return callback;
    }

    @Override
    ApiRequest<SsaiSessionSettings, List<SsaiSessionResponse>> createRequest() {
        // Built with the looper that BaseFetcher's handler took when the fetcher was constructed.
        return new SsaiSessionRequest(handler.getLooper());
    }
}
