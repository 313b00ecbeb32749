/*
 * Loads one media of a project with a GET request and parses the response into an STRMedia for the
 * platform given in the settings. getModel stores that platform in a field before the load starts,
 * and parse reads it back when the response arrives. Headers add the API key when it is present.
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

import jp.melrovio.streaksplayer.model.STRMedia;
import jp.melrovio.streaksplayer.platform.STRPlatform;
import jp.melrovio.streaksplayer.streaks_api.settings.PlaybackApiSettings;
import jp.melrovio.streaksplayer.util.STRMediaUtil;

/**
 * Media API
 */
public class MediaRequest extends ApiRequest<PlaybackApiSettings, STRMedia> {
    /**
     * Set by getModel from the settings and read in parse; it holds the platform of the most
     * recent getModel call on this instance.
     */
    private STRPlatform platform;

    public MediaRequest(Looper looper) {
        super(looper);
    }

    /**
     * mediaId is appended without encoding, so a value such as "a/b" becomes two path segments
     * after /medias.
     */
    private Uri buildMediaUri(String baseUrl, String projectId, String mediaId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
                .appendPath(projectId)
                .appendPath("medias")
                .appendEncodedPath(mediaId);
        return builder.build();
    }

    @Override
    public r<STRMedia> getLoadable(PlaybackApiSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if (baseUrl == null) {
            baseUrl = "https://playback.api.player-service.example/v1";
        }
        Uri uri = buildMediaUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRMedia parse(Uri uri, InputStream inputStream) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            JsonElement jsonElement = gson.fromJson(new InputStreamReader(inputStream), JsonElement.class);
            return STRMediaUtil.fromJson(jsonElement.toString(), platform);
        } catch (Exception e) {
            throw new IOException("STRMediaのパースに失敗しました。", e);
        }
    }

    @Override
    public LoadHandle getModel(PlaybackApiSettings settings, Callback<STRMedia> callback) {
        this.platform = settings.getPlatform();
        return super.getModel(settings, callback);
    }

    @Override
    protected Map<String, String> makeHeaders(PlaybackApiSettings settings) {
        Map<String, String> headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }
}
