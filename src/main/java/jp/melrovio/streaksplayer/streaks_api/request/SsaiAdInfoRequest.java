/*
 * Fetches SSAI ad information with a GET to the URL given as the settings' base URL and maps the
 * JSON straight onto AdAvailsResponse with Gson.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.r;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.melrovio.streaksplayer.ssai.api.ad.AdAvailsResponse;
import jp.melrovio.streaksplayer.streaks_api.settings.StreaksApiSettings;

public class SsaiAdInfoRequest extends ApiRequest<StreaksApiSettings, AdAvailsResponse> {

    public SsaiAdInfoRequest(Looper looper) {
        super(looper);
    }

    @Override
    public AdAvailsResponse parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            return new Gson().fromJson(new InputStreamReader(inputStream), AdAvailsResponse.class);
        } catch (Exception e) {
            throw new IOException("SSAI向けadInfoのパースに失敗しました。", e);
        }
    }

    @Override
    public r<AdAvailsResponse> getLoadable(StreaksApiSettings settings) {
        return makeGetLoadable(settings.getBaseUrl(), settings);
    }
}
