/*
 * Loads the track list of a media in a project with a GET request and parses it into an STRTracks.
 * Headers add the API key to the base headers when it is set.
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

import jp.melrovio.streaksplayer.model.STRTracks;
import jp.melrovio.streaksplayer.streaks_api.settings.TracksSettings;

public class TracksRequest extends ApiRequest<TracksSettings, STRTracks> {

    public TracksRequest(Looper looper) {
        super(looper);
    }

    /**
     * mediaId is appended as already encoded and then "tracks" is added, e.g. projectId "p",
     * mediaId "m" give <base>/projects/p/medias/m/tracks.
     */
    private Uri buildTracksUri(String baseUrl, String projectId, String mediaId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
                .appendPath(projectId)
                .appendPath("medias")
                .appendEncodedPath(mediaId)
                .appendPath("tracks");
        return builder.build();
    }

    @Override
    public r<STRTracks> getLoadable(TracksSettings settings) {
        String baseUrl = settings.getBaseUrl();
        if (baseUrl == null) {
            baseUrl = "https://data.api.player-service.example/v1";
        }
        Uri uri = buildTracksUri(baseUrl, settings.getProjectId(), settings.getMediaId());
        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STRTracks parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonElement json = gson.fromJson(new InputStreamReader(inputStream), JsonElement.class);
            return STRTracks.parse(json);
        } catch (Exception e) {
            throw new IOException("STRTracksのパースに失敗しました。", e);
        }
    }

    @Override
    protected Map<String, String> makeHeaders(TracksSettings settings) {
        Map<String, String> headers = super.makeHeaders(settings);
        if (settings.getApiKey() != null) {
            headers.put("X-Streaks-Api-Key", settings.getApiKey());
        }
        return headers;
    }
}
