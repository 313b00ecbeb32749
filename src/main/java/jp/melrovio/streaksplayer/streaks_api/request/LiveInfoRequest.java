/*
 * Loads the live information for a media of a project with a GET request and parses it into an
 * STRLiveInfo. Requests carry an API key header when settings provide one, on top of the base
 * headers.
 */
package jp.melrovio.streaksplayer.streaks_api.request;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.r;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import jp.melrovio.streaksplayer.model.STRLiveInfo;
import jp.melrovio.streaksplayer.streaks_api.settings.LiveInfoSettings;

/**
 * Live Info API
 */
public class LiveInfoRequest extends ApiRequest<LiveInfoSettings, STRLiveInfo> {

    public LiveInfoRequest(Looper looper) {
        super(looper);
    }

    /**
     * projectId goes through appendPath and is encoded, but mediaId is appended as already
     * encoded: mediaId "a/b" gives <base>/projects/p/lives/a/b with two segments, while appendPath
     * would have given "a%2Fb".
     */
    private Uri buildLiveInfoUri(String baseUrl, String projectId, String mediaId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
                .appendPath(projectId)
                .appendPath("lives")
                .appendEncodedPath(mediaId);
        return builder.build();
    }

    @Override
    public r<STRLiveInfo> getLoadable(LiveInfoSettings settings) {
        String baseUrl = settings.getBaseUrl();
        // A null base URL is replaced by a fixed default; any other value, even empty, is kept.
        if (baseUrl == null) {
            baseUrl = "https://data.api.player-service.example/v1";
        }
        Uri uri = buildLiveInfoUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRLiveInfo parse(Uri uri, InputStream inputStream) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            JsonElement json = gson.fromJson(new InputStreamReader(inputStream), JsonElement.class);
            return STRLiveInfo.parse(json);
        } catch (Exception e) {
            String message = "STRLiveInfoのパースに失敗 " + e;
            throw new IOException("STRLiveInfoのパースに失敗しました。", e);
        }
    }

    @Override
    protected Map<String, String> makeHeaders(LiveInfoSettings settings) {
        Map<String, String> headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }
}
