/*
 * Supplies BaseFetcher with a MediaRequest built on the handler's looper and a response callback
 * that fans results out to the registered callbacks. A fetched STRMedia goes to each onGetMedia
 * and an exception goes to each onGetModelFailed. Both are called inline without a handler post,
 * and every callback receives the same media object.
 */
package jp.melrovio.streaksplayer.streaks_api;

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.streaks_api.callbacks.StreaksApiCallback;
import jp.melrovio.streaksplayer.streaks_api.request.ApiRequest;
import jp.melrovio.streaksplayer.streaks_api.request.MediaRequest;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;

/**
 * A utility class for media fetching.
 */
public class PlaybackFetcher extends BaseFetcher<PlaybackApiSettings, StreaksApiCallback.PlaybackApiCallback, STRMedia> {
    private final ApiRequest.Callback<STRMedia> callback = new ApiRequest.Callback<STRMedia>() {
        @Override
        public void onSuccess(STRMedia response) {
            for (StreaksApiCallback.PlaybackApiCallback callback : callbacks) {
                callback.onGetMedia(response);
            }
        }

        @Override
        public void onFail(Exception e) {
            // Typed as the base StreaksApiCallback, since onGetModelFailed belongs to that
            // supertype.
            for (StreaksApiCallback callback : callbacks) {
                callback.onGetModelFailed(e);
            }
        }
    };

    @Override
    ApiRequest.Callback<STRMedia> getRequestCallback() {
        return callback;
    }

    @Override
    ApiRequest<PlaybackApiSettings, STRMedia> createRequest() {
        return new MediaRequest(handler.getLooper());
    }
}
