/*
 * Supplies BaseFetcher with a LiveInfoRequest built on the handler's looper and a response
 * callback that fans results out to the registered callbacks. Success delivers the STRLiveInfo to
 * onGetInfo and failure goes to onGetModelFailed. Both are called inline in the loop, with no
 * handler post and no copy of the response.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.LiveInfoRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;

public class LiveInfoFetcher extends BaseFetcher<LiveInfoSettings, StreaksApiCallback.LiveInfoCallback, STRLiveInfo> {
    private final ApiRequest.Callback<STRLiveInfo> callback = new ApiRequest.Callback<STRLiveInfo>() {
        @Override
        public void onSuccess(STRLiveInfo response) {
            for (StreaksApiCallback.LiveInfoCallback callback : callbacks) {
                callback.onGetInfo(response);
            }
        }

        @Override
        public void onFail(Exception e) {
            // The loop variable is typed as the base StreaksApiCallback because onGetModelFailed
            // is reachable through that supertype.
            for (StreaksApiCallback callback : callbacks) {
                callback.onGetModelFailed(e);
            }
        }
    };

    @Override
    ApiRequest.Callback<STRLiveInfo> getRequestCallback() {
        return callback;
    }

    @Override
    ApiRequest<LiveInfoSettings, STRLiveInfo> createRequest() {
        return new LiveInfoRequest(handler.getLooper());
    }
}
