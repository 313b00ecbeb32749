/*
 * Loads the programme guide for one EPG of a project with a GET request and parses the JSON into
 * an STREPG.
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

import jp.melrovio.streaksplayer.model.STREPG;
import jp.melrovio.streaksplayer.streaks_api.settings.EPGSettings;

public class EpgRequest extends ApiRequest<EPGSettings, STREPG> {

    public EpgRequest(Looper looper) {
        super(looper);
    }

    /**
     * appendPath encodes each segment, e.g. projectId "p" and epgId "e" give
     * <base>/projects/p/epgs/e/3days_events.
     */
    private Uri buildEpgUri(String baseUrl, String projectId, String epgId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("projects")
                .appendPath(projectId)
                .appendPath("epgs")
                .appendPath(epgId)
                .appendPath("3days_events");
        return builder.build();
    }

    @Override
    public r<STREPG> getLoadable(EPGSettings settings) {
        String baseUrl = settings.getBaseUrl();
        // Only null is replaced by the built-in default; an empty base URL is used as given.
        if (baseUrl == null) {
            baseUrl = "https://epg.api.player-service.example/v1";
        }
        Uri uri = buildEpgUri(baseUrl, settings.getProjectId(), settings.getEpgId());
        return makeGetLoadable(uri.toString(), settings);
    }

    @Override
    public STREPG parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonElement json = gson.fromJson(new InputStreamReader(inputStream), JsonElement.class);
            return STREPG.parse(json);
        } catch (Exception e) {
            throw new IOException("STREPGのパースに失敗しました。", e);
        }
    }
}
