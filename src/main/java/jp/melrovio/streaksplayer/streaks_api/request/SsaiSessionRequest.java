/*
 * Opens an SSAI session for a media with a POST request. The JSON body is built from the settings'
 * id, token and ads parameters, and the response is parsed as a JSON array of SsaiSessionResponse.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.r;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.melrovio.streaksplayer.ssai.api.session.SsaiSessionResponse;
import jp.melrovio.streaksplayer.streaks_api.settings.SsaiSessionSettings;

/**
 * SSAI Session API
 */
public class SsaiSessionRequest extends ApiRequest<SsaiSessionSettings, List<SsaiSessionResponse>> {

    public SsaiSessionRequest(Looper looper) {
        super(looper);
    }

    /**
     * Body shape: id, token and an ads_params object that is added even when empty; a null value
     * becomes "", e.g. {"k": null} gives "ads_params":{"k":""}.
     */
    private JsonObject buildSessionBody(String id, String token, Map<String, String> adsParams) {
        JsonObject json = new JsonObject();
        JsonObject adsParamsJson = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("token", token);
        if (adsParams != null) {
            for (String key : adsParams.keySet()) {
                String value = adsParams.get(key);
                if (value == null) {
                    value = "";
                }
                adsParamsJson.addProperty(key, value);
            }
        }
        json.add("ads_params", adsParamsJson);
        return json;
    }

    /**
     * StreaksAPISessionのURIを取得する
     */
    public Uri buildSessionUri(String baseUrl, String projectId, String mediaId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
                .appendEncodedPath(projectId)
                .appendPath("medias")
                .appendEncodedPath(mediaId)
                .appendPath("ssai")
                .appendPath("session");
        return builder.build();
    }

    @Override
    public r<List<SsaiSessionResponse>> getLoadable(SsaiSessionSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if (baseUrl == null) {
            baseUrl = "https://ssai.api.player-service.example/v1";
        }
        Uri uri = buildSessionUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        JsonObject body = buildSessionBody(settings.getId(), settings.getToken(), settings.getAdsParams());
        return makePostLoadable(uri.toString(), settings, body);
    }

    @Override
    public List<SsaiSessionResponse> parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            return new Gson().fromJson(new InputStreamReader(inputStream),
                    new TypeToken<Collection<SsaiSessionResponse>>(){}.getType());
        } catch (Exception e) {
            throw new IOException("SsaiSessionのパースに失敗しました。", e);
        }
    }
}
